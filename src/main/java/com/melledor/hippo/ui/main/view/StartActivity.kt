/*
 * Launch screen that runs two requests at start. It always asks for update info and refreshes the
 * token only when a session exists. Navigation hangs on the update result. A forced update (type
 * 2) shows a panel and waits for the user to download, with progress, install and retry on
 * failure. Any other type calls goNext. An error also calls goNext unless the update panel is
 * showing. goNext opens MainActivity or LoginActivity depending on a stored token.
 */
package com.melledor.hippo.ui.main.view

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import app.config.UserSession
import app.utils2.PackageUtils
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.hippo.R
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.main.viewmodel.StartViewModel

/**
 * The launcher screen: checks for an update and refreshes a stored session's token, then goes on to
 * MainActivity when a session is stored, else to the sign-in screen. A forced update (type 2) stays
 * here until its package is downloaded.
 */
class StartActivity : ACZBaseVMActivity<StartViewModel>() {

    override fun bindLayout(): Int = R.layout.activity_start

    override fun provideViewModel(): Class<StartViewModel> = StartViewModel::class.java

    override fun initView() {}

    override fun initData() {
        if (hasSession()) {
            // The token refresh and the update check are started together. Neither waits for the
            // other, and only the update result or an error moves the screen on.
            mViewModel.refreshToken()
        }
        mViewModel.getUpdateInfo()
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.mUpdateLiveData.observe(this, Observer { updateInfo ->
            if (updateInfo.updateType == 2) {
                findViewById<TextView>(R.id.tvUpdateRemark).text = updateInfo.versionInfo.remark
                findViewById<View>(R.id.llUpdate).visibility = View.VISIBLE
                findViewById<View>(R.id.tvUpdate).setOnClickListener {
                    // The button is hidden while downloading. The failure observer shows it again
                    // so the user can retry.
                    it.visibility = View.GONE
                    mViewModel.downloadUpdate(updateInfo.versionInfo.url)
                }
            } else {
                goNext()
            }
        })
        mViewModel.mDownloadProgressLiveData.observe(this, Observer { progress ->
            findViewById<ProgressBar>(R.id.pbUpdate).progress = progress
            findViewById<TextView>(R.id.tvProgress).text = "$progress%"
        })
        mViewModel.mDownloadCompleteLiveData.observe(this, Observer { apk ->
            PackageUtils.installApk(this, apk)
        })
        mViewModel.mDownloadFailureLiveData.observe(this, Observer {
            findViewById<View>(R.id.tvUpdate).visibility = View.VISIBLE
        })
    }

    override fun onError(e: Exception) {
        super.onError(e)
        // While the forced-update panel is visible, an error keeps the user on this screen.
        // Otherwise a failed request still lets the app go on.
        if (findViewById<View>(R.id.llUpdate).visibility == View.VISIBLE) return
        goNext()
    }

    /**
     * A session counts as present whenever the stored token is non-empty.
     */
    private fun hasSession(): Boolean = UserSession.CoinManager.getToken().isNotEmpty()

    private fun goNext() {
        // Both the update result and an error can call goNext. After the first call has finished
        // the activity, later calls do nothing.
        if (isFinishing) return
        if (hasSession()) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        finish()
    }
}
