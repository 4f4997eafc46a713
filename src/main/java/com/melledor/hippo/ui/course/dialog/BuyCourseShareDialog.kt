/*
 * Shows a share card whose picture is loaded from a localized URL when the view is set up. The two
 * share buttons each render the llSharePic area to a bitmap and pass it to WechatShare.shareImage,
 * differing only in the boolean flag. The save button renders the same area and writes it to
 * storage on a background thread.
 */
package com.melledor.hippo.ui.course.dialog

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import wechat.api.WechatShare
import core.common.utils.BitmapUtil
import app.utils2.ImageLoader
import app.config.ServerConfig
import com.melledor.hippo.R
import com.melledor.mvx.BaseDialogFragment
import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic

/**
购买课程分享弹框
 */

class BuyCourseShareDialog : BaseDialogFragment() {

    override fun bindLayout(): Int {
        return R.layout.dialog_buy_course_share
    }

    override fun initView(view: View) {
        setOutCancelable(true)

        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismissDialog()
        }

        requireView().findViewById<LinearLayout>(R.id.llPyq).setOnClickListener {
            // The bitmap is captured at click time, so it shows the remote picture only if loading
            // has finished by then.
            val bitmap = BitmapUtil.convertViewToBitmap(requireView().findViewById<LinearLayout>(R.id.llSharePic))

            WechatShare.shareImage(bitmap,true,"")

        }


        requireView().findViewById<LinearLayout>(R.id.llChat).setOnClickListener {
            val bitmap = BitmapUtil.convertViewToBitmap(requireView().findViewById<LinearLayout>(R.id.llSharePic))

            WechatShare.shareImage(bitmap,false,"")
        }

        requireView().findViewById<LinearLayout>(R.id.llSavePic).setOnClickListener {
            val bitmap = BitmapUtil.convertViewToBitmap(requireView().findViewById<LinearLayout>(R.id.llSharePic))

            // 在后台线程中保存图片
            thread {
                // Rendering happened on the main thread above, so only the file write runs on this
                // thread; the millisecond suffix gives saves made at different milliseconds
                // distinct names.
                BitmapUtil.saveBitmap(
                    mContext,
                    bitmap,
                    "sharepic${System.currentTimeMillis()}"
                )
            }
        }

        // Loading is asynchronous and starts as soon as the view is set up, before any button can
        // be tapped.
        ImageLoader.loadUrl(mContext, requireView().findViewById<ImageView>(R.id.ivSharePic), ServerConfig.localize("https://static.example/qa/pic/s1.jpg"))

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
        @JvmStatic 注解意味着该方法为静态方法，可以直接用 BuyCourseShareDialog.initDialog() 来调用
         */
        @JvmStatic fun initDialog() = BuyCourseShareDialog()
    }
}
