package com.melledor.common.base

import android.view.KeyEvent
import com.melledor.common.dialog.LoadingDialogFragment
import com.melledor.mvx.BaseActivity

abstract class ACZBaseActivity : BaseActivity() {

    private var mLoadingDialog: LoadingDialogFragment? = null

    /**
     * Shows the loading dialog unless it is already up. With needFinish, back while loading closes
     * the dialog and this screen; otherwise back is ignored until dismissLoading.
     */
    fun showLoading(needFinish: Boolean = true) {
        if (mLoadingDialog?.isShowing() == true || isFinishing) {
            return
        }
        val dialog = LoadingDialogFragment.newInstance()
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
        mLoadingDialog = null
    }
}
