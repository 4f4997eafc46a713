/*
 * Shows a fixed-width dialog with a top image, a title, a body text and one button, all taken from
 * the fragment arguments that create() fills. initView reads those arguments through getters and
 * writes them into the layout's views, then wires up the close icon and the button. The button
 * runs the callback stored by setOnButtonClickListener and then dismisses; the close icon only
 * dismisses.
 */
package com.melledor.common.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import app.core.common.R
import app.utils2.ScreenUtils
import app.utils2.setDebouncedClickListener
import com.melledor.mvx.BaseDialogFragment

/**
 * Values are held in the arguments, so they survive a recreate; instances are built through
 * create().
 */
class CommonWithImageDialogFragment : BaseDialogFragment(){
    /**
     * Each getter reads the arguments again on every access; requireArguments throws when the
     * fragment has no arguments, and the string getters turn a missing key into an empty string.
     */
    private val topPicId : Int get() = requireArguments().getInt("topPicId")
    private val title: String get() = requireArguments().getString("title").orEmpty()
    private val content : String get() = requireArguments().getString("content").orEmpty()
    private val btnText : String get() = requireArguments().getString("btnText").orEmpty()

    /**
     * This callback lives only in this field, not in the arguments; the no-op default means a tap
     * with no listener set just dismisses the dialog.
     */
    private var mBtnClickEvent: () -> Unit = {}

    companion object{
        fun create(@DrawableRes topPicRes : Int , title: String
                   ,content : String, btnText : String) : CommonWithImageDialogFragment{
            return CommonWithImageDialogFragment().apply {
                arguments = bundleOf("topPicId" to topPicRes, "title" to title, "content" to content, "btnText" to btnText)
            }
        }
    }

    override fun bindLayout() = R.layout.dialog_common_with_image

    override fun initView(view: View) {
        this.setSize(width = ScreenUtils.dp2px(285f), height = ViewGroup.LayoutParams.WRAP_CONTENT)
        this.setAnimStyle(R.style.default_dialog_animation_style)
        requireView().findViewById<ImageView>(R.id.ivTopPic).apply{
            setImageResource(topPicId)
        }
        requireView().findViewById<TextView>(R.id.tvTitle).apply{
            text = title
        }
        requireView().findViewById<TextView>(R.id.tvContent).apply{
            text = content
        }
        requireView().findViewById<TextView>(R.id.tvButton).apply{
            text = btnText
        }
        requireView().findViewById<ImageView>(R.id.ivClose).setDebouncedClickListener {
            dismissDialog()
        }
        requireView().findViewById<TextView>(R.id.tvButton).setDebouncedClickListener {
            mBtnClickEvent.invoke()
            dismissDialog()
        }
    }

    /**
     * Returns this so the call can be chained right after create().
     */
    fun setOnButtonClickListener(btnClickEvent: () -> Unit): CommonWithImageDialogFragment{
        mBtnClickEvent = btnClickEvent
        return this
    }

}
