/*
 * Guide dialog that shows the view_new_guide layout and hands arrow placement to
 * GuideLayoutListener after layout. It closes when the rlGuide area is tapped.
 */
package com.melledor.common.dialog

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.common.R
import com.melledor.mvx.BaseDialogFragment
import kotlin.jvm.JvmStatic

class NewGuideDialogFragment : BaseDialogFragment() {


    override fun initView(view: View) {
        val tvMyCourse = view.findViewById<TextView>(R.id.tvMyCourse)
        val ivGuide = view.findViewById<ImageView>(R.id.ivGuide)
        // Positioning waits for the layout pass because tvMyCourse has no screen position or width
        // before it.
        tvMyCourse.viewTreeObserver.addOnGlobalLayoutListener(GuideLayoutListener(tvMyCourse, ivGuide))
        view.findViewById<RelativeLayout>(R.id.rlGuide).setOnClickListener {
            dismissDialog()
        }
    }

    override fun bindLayout(): Int = R.layout.view_new_guide

    companion object {
        @JvmStatic
        fun newInstance() = NewGuideDialogFragment()
    }
}
