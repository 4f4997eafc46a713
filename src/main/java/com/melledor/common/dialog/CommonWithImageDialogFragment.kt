package com.melledor.common.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.core.common.R
import app.utils2.ScreenUtils
import app.utils2.setDebouncedClickListener
import com.melledor.mvx.BaseDialogFragment

/**
 * Values are held in constructor fields rather than arguments; instances are built through
 * create().
 */
class CommonWithImageDialogFragment private constructor(private val topPicId : Int, private val title: String
                                    , private val content : String, private val btnText : String) : BaseDialogFragment(){

    /**
     * Defaults to a no-op, so tapping the button before a listener is set still just dismisses.
     */
    private var mBtnClickEvent: () -> Unit = {}

    companion object{
        fun create(@DrawableRes topPicRes : Int , title: String
                   ,content : String, btnText : String) : CommonWithImageDialogFragment{
            return CommonWithImageDialogFragment(topPicRes, title, content, btnText)
        }
    }

    override fun bindLayout() = R.layout.dialog_common_with_image

    override fun initView(view: View) {
        // Fixed width of 285dp converted to pixels; height follows the content.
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
            // The callback runs before dismissal, while the fragment is still attached.
            mBtnClickEvent.invoke()
            dismissDialog()
        }
    }

    /**
     * Returns this so the call can be chained onto create().
     */
    fun setOnButtonClickListener(btnClickEvent: () -> Unit): CommonWithImageDialogFragment{
        mBtnClickEvent = btnClickEvent
        return this
    }

}
