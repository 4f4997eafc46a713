/*
 * Bottom-aligned share dialog, inset 20dp on each side and cancelable by tapping outside. Each of
 * the two share targets calls the listener set through setOnViewClick and then closes the dialog;
 * the cancel button only closes it.
 */
package com.melledor.common.dialog

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.common.R
import app.utils2.ScreenUtils
import com.melledor.mvx.BaseDialogFragment
import kotlin.jvm.JvmStatic

class ShareDialogFragment : BaseDialogFragment() {

    /**
     * Null until setOnViewClick is called; while it is null, tapping a target still closes the
     * dialog.
     */
    private var mClick: OnViewClick? = null

    override fun bindLayout(): Int = R.layout.dialog_share

    override fun initView(view: View) {
        setMarginLeftAndRight(ScreenUtils.dp2px(20f))
        setGravity(Gravity.BOTTOM)
        setOutCancelable(true)
        view.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismissDialog()
        }
        view.findViewById<LinearLayout>(R.id.llPyq).setOnClickListener {
            mClick?.onPyqClick()
            dismissDialog()
        }
        view.findViewById<LinearLayout>(R.id.llChat).setOnClickListener {
            mClick?.onChatClick()
            dismissDialog()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ShareDialogFragment()
    }

    /**
     * The listener lives only in this instance's field, not in the arguments bundle.
     */
    fun setOnViewClick(click: OnViewClick) {
        this.mClick = click
    }

    interface OnViewClick {
        fun onPyqClick()
        fun onChatClick()
    }
}
