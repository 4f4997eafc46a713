package com.melledor.common.dialog

import android.view.View
import app.common.R
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.opensource.svgaplayer.SVGAImageView
import com.melledor.mvx.BaseDialogFragment
import kotlin.jvm.JvmStatic

class LoadingDialogFragment @JvmOverloads constructor(
    private var statusBarHide: Boolean = false
) :
    BaseDialogFragment() {
    override fun initView(view: View) {
        setSizeByDp(mContext, 120, 120)
        setDimAmount(0.0f)
        if (statusBarHide) {
            ImmersionBar.with(this)
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .navigationBarEnable(false)
                .init()
        } else {
            ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .navigationBarEnable(false)
                .init()
        }
    }

    override fun bindLayout(): Int {
        return R.layout.view_loading
    }

    override fun dismissDialog() {
        if (dialog != null && dialog!!.isShowing) {
            // Dismissal waits 500 ms, posted on the svgaLoading view, and is deferred to onResume
            // if the fragment is no longer resumed by then.
            requireView().findViewById<SVGAImageView>(R.id.svgaLoading).postDelayed({
                // Dismissing after state is saved would throw; onResume retries instead.
                if (isResumed) {
                    dismiss()
                } else {
                    mDismissPending = true
                }
            }, 500)
        } else {
            // Not created yet, or hidden while the screen is stopped: onResume dismisses it.
            mDismissPending = true
        }
    }

    override fun onDestroyView() {
        requireView().findViewById<SVGAImageView>(R.id.svgaLoading).stopAnimation()
        super.onDestroyView()
    }

    // 状态已保存时推迟到onResume再关闭
    private var mDismissPending = false

    override fun onResume() {
        super.onResume()
        // A dismissal that arrived while the fragment was not resumed is retried on return to
        // the foreground.
        if (mDismissPending) {
            mDismissPending = false
            dismissDialog()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(statusBarHide: Boolean = false) = LoadingDialogFragment(statusBarHide)
    }
}
