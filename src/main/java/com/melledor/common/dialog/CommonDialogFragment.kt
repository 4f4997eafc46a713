/*
 * Shows a general-purpose dialog with an optional title, body and two buttons, all configured
 * through arguments built by newInstance. initView copies the arguments into fields and hides each
 * view whose text is empty. Both buttons notify the optional OnViewClick listener and then
 * dismiss. The listener is attached with the chainable setOnViewClick and cleared in
 * onDestroyView, so a recreated view only dismisses until a new listener is set.
 */
package com.melledor.common.dialog

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import app.base.common.R
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.melledor.mvx.BaseDialogFragment
import kotlin.jvm.JvmStatic

class CommonDialogFragment : BaseDialogFragment() {

    private var title = ""
    private var content = ""
    private var leftBtnText = ""
    private var rightBtnText = ""
    private var hideStatus = false
    private var click: OnViewClick? = null
    override fun bindLayout(): Int {
        return R.layout.dialog_common
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, button clicks on a recreated view only dismiss until setOnViewClick is
        // called again.
        click = null
    }

    override fun initView(view: View) {
        setSizeByDp(
            mContext, 285, 0
        )
        setAnimStyle(R.style.default_dialog_animation_style)
        // Without arguments every field keeps its empty default, so all four views end up hidden.
        arguments?.let {
            title = it.getString("title") ?: ""
            content = it.getString("content") ?: ""
            leftBtnText = it.getString("leftBtnText") ?: ""
            rightBtnText = it.getString("rightBtnText") ?: ""
            hideStatus = it.getBoolean("hideStatus", false)
        }

        if (TextUtils.isEmpty(title)) view.findViewById<TextView>(R.id.tvTitle).visibility =
            View.GONE
        else {
            view.findViewById<TextView>(R.id.tvTitle).visibility =
                View.VISIBLE
            view.findViewById<TextView>(R.id.tvTitle).text = title
        }

        if (TextUtils.isEmpty(content)) view.findViewById<TextView>(R.id.tvContent).visibility =
            View.GONE
        else {
            view.findViewById<TextView>(R.id.tvContent).visibility =
                View.VISIBLE
            view.findViewById<TextView>(R.id.tvContent).text = content
        }

        // An empty label hides that button. For example, newInstance(t, c, left = "") gives a
        // dialog with only the right button.
        if (TextUtils.isEmpty(leftBtnText)) view.findViewById<TextView>(R.id.tvLeft).visibility =
            View.GONE
        else {
            view.findViewById<TextView>(R.id.tvLeft).visibility =
                View.VISIBLE
            view.findViewById<TextView>(R.id.tvLeft).text = leftBtnText
        }

        if (TextUtils.isEmpty(rightBtnText)) view.findViewById<TextView>(R.id.tvRight).visibility =
            View.GONE
        else {
            view.findViewById<TextView>(R.id.tvRight).visibility =
                View.VISIBLE
            view.findViewById<TextView>(R.id.tvRight).text = rightBtnText
        }


        // The listener runs before dismissal, and a null listener means the click only dismisses.
        view.findViewById<TextView>(R.id.tvLeft).setOnClickListener {
            click?.leftClick()
            dismissDialog()
        }
        view.findViewById<TextView>(R.id.tvRight).setOnClickListener {
            click?.rightClick()
            dismissDialog()
        }

        // Only on request, the status bar is hidden for this dialog, with ImmersionBar's
        // navigation bar handling turned off.
        if (hideStatus) {
            ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .navigationBarEnable(false).init()
        }
    }

    interface OnViewClick {
        fun leftClick()
        fun rightClick()
    }

    /**
     * The listener is read at click time, so it can be set before or after the view is built, and
     * returning this allows chaining after newInstance.
     */
    fun setOnViewClick(click: OnViewClick): CommonDialogFragment {
        this.click = click
        return this
    }

    companion object {
        @JvmStatic
        fun newInstance(
            title: String, content: String,
            left: String = "取消",
            right: String = "确定",
            hideStatus: Boolean = false
        ): CommonDialogFragment {
            val fragment = CommonDialogFragment()
            fragment.arguments = bundleOf(
                "title" to title,
                "content" to content,
                "leftBtnText" to left,
                "rightBtnText" to right,
                "hideStatus" to hideStatus
            )
            return fragment
        }
    }
}
