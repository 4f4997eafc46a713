/*
 * Prompt dialog with three buttons: close and no only dismiss, while yes runs the caller's
 * callback and then dismisses. The callback is attached through a chainable setter after
 * initDialog().
 */
package com.melledor.hippo.ui.h5.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melledor.hippo.R
import com.melledor.mvx.BaseDialogFragment
import kotlin.jvm.JvmStatic

/**
显示提示添加老师微信的弹框
 */

class AddTeacherWXDialog : BaseDialogFragment() {

    /**
     * The default no-op lets yes simply dismiss when no listener was set.
     */
    private var mBtnClickEvent: () -> Unit = {}

    override fun bindLayout(): Int {
        return R.layout.dialog_add_teacher_tip
    }

    override fun initView(view: View) {
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismissDialog()
        }

        requireView().findViewById<TextView>(R.id.tvNo).setOnClickListener {
            dismissDialog()
        }

        requireView().findViewById<TextView>(R.id.tvYes).setOnClickListener {
            // The callback runs while the dialog is still showing.
            mBtnClickEvent()
            dismissDialog()
        }
    }

    /**
     * Returns this, allowing calls like initDialog().setOnButtonClickListener { ... }; only one
     * handler is kept, so a later call replaces the earlier one.
     */
    fun setOnButtonClickListener(btnClickEvent: () -> Unit): AddTeacherWXDialog {
        this.mBtnClickEvent = btnClickEvent
        return this
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
        @JvmStatic 注解意味着该方法为静态方法，可以直接用 AddTeacherWXDialog.initDialog() 来调用
         */
        @JvmStatic fun initDialog() = AddTeacherWXDialog()
    }

}
