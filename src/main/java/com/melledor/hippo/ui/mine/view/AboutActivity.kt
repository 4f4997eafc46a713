/*
 * Shows the app's version name in the about screen's version text, using an empty name when
 * PackageUtils returns null.
 */
package com.melledor.hippo.ui.mine.view

import android.widget.TextView
import app.utils2.PackageUtils
import com.melledor.common.base.ACZBaseActivity
import com.melledor.hippo.R

//关于我们
class AboutActivity : ACZBaseActivity() {

    override fun bindLayout(): Int = R.layout.activity_about

    override fun initView() {}

    override fun initData() {
        findViewById<TextView>(R.id.tvVersion).text = getString(R.string.about_version, PackageUtils.getVersionName() ?: "")
    }
}
