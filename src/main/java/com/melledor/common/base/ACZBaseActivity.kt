/*
 * Adds to every screen a loading dialog, a full-screen no-network view, status-bar styling and an
 * orientation reset. The dialog and the error view are each tracked in one field. Repeated show
 * calls therefore do nothing until the matching dismiss or tap clears that field.
 */
package com.melledor.common.base

import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common.R
import com.gyf.immersionbar.ImmersionBar
import com.melledor.common.dialog.LoadingDialogFragment
import com.melledor.mvx.BaseActivity

abstract class ACZBaseActivity : BaseActivity() {

    private var mLoadingDialog: LoadingDialogFragment? = null

    /**
     * Shows the loading dialog unless it is already up. With needFinish, back while loading closes
     * the dialog and this screen; otherwise back is ignored until dismissLoading.
     */
    fun showLoading(needFinish: Boolean = true) {
        // The isFinishing check avoids showing a dialog on a screen that is already closing.
        if (mLoadingDialog?.isShowing() == true || isFinishing) {
            return
        }
        val dialog = LoadingDialogFragment.newInstance()
        // Returning true for every back event consumes it, so back never dismisses the dialog on
        // its own. Finishing only on ACTION_UP acts once per press.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (needFinish && keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismissLoading()
                finish()
            }
            keyCode == KeyEvent.KEYCODE_BACK
        }
        mLoadingDialog = dialog
        dialog.show(supportFragmentManager)
    }

    fun dismissLoading() {
        mLoadingDialog?.dismissDialog()
        // Cleared so the next showLoading builds a new dialog.
        mLoadingDialog = null
    }

    private var mNoNetworkView: View? = null

    /**
     * Covers the content with a "no network" view; a tap on it puts the content back and calls
     * listener (the retry).
     */
    fun initNoNetworkView(listener: View.OnClickListener) {
        if (mNoNetworkView != null) return
        val view = TextView(this)
        view.gravity = Gravity.CENTER
        view.text = getString(R.string.network_error_none)
        view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.network_icon_error, 0, 0)
        // Opaque white, so the content underneath does not show through.
        view.setBackgroundColor(0xFFFFFFFF.toInt())
        view.setOnClickListener {
            // The view is removed before the retry runs, so the listener may call
            // initNoNetworkView again.
            showContentView()
            listener.onClick(it)
        }
        // Added last to the content frame at match-parent size (-1, -1), so it draws over the
        // existing layout.
        findViewById<ViewGroup>(android.R.id.content).addView(view, ViewGroup.LayoutParams(-1, -1))
        mNoNetworkView = view
    }

    fun showContentView() {
        mNoNetworkView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        mNoNetworkView = null
    }

    /** The same as dismissLoading. */
    fun hideProgressDialog() = dismissLoading()

    /** Transparent status bar with dark icons over a light page. */
    fun immersiveStatus() {
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarEnable(false).init()
    }

    /** Puts back the orientation this screen asks for, e.g. after a landscape screen on top of it. */
    fun applyScreenSettings() {
        // SCREEN_ORIENTATION_UNSPECIFIED leaves the current orientation request untouched.
        if (getScreenOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            requestedOrientation = getScreenOrientation()
        }
    }
}
