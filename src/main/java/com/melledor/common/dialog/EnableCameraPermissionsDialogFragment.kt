/*
 * Shows a notice dialog about camera permissions, with an optional top image, a title, a body and
 * one button. create() packs the texts and the image id into the arguments. initView unpacks them
 * into fields, hides the title or body when it is blank, and loads the image through ImageLoader.
 * Tapping the button runs the optional listener and then dismisses the dialog.
 */
package com.melledor.common.dialog

import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import app.core.common.R
import app.utils2.ImageLoader
import app.utils2.ScreenUtils
import app.utils2.setDebouncedClickListener
import com.melledor.mvx.BaseDialogFragment

class EnableCameraPermissionsDialogFragment : BaseDialogFragment() {

    companion object{
        /**
         * topPicRes may be null, and buttonText falls back to the default label when it is
         * omitted; both values go into the bundle as given.
         */
        fun create(title: String
                   , content : String
                   , @DrawableRes topPicRes : Int? = null
                   , buttonText : String = "知道了"
        ) : EnableCameraPermissionsDialogFragment {
            return EnableCameraPermissionsDialogFragment().apply {
                arguments = bundleOf(
                    "title" to title,
                    "content" to content,
                    "topPicRes" to topPicRes,
                    "buttonText" to buttonText
                )
            }
        }
    }

    @DrawableRes
    private var mTopPicRes : Int? = null
    private var mTitle: String = ""
    private var mContent : String = ""
    private var mNeedPermissions : Array<String>? = null
    private var mButtonText : String = ""
    /**
     * This listener is optional and is not stored in the arguments, so it must be set with
     * setOnButtonClickListener before the button is tapped.
     */
    private var mOnButtonClickListener: (() -> Unit)? = null

    override fun bindLayout() = R.layout.dialog_enable_camera_permissions

    override fun initView(view: View) {
        setMarginLeftAndRight(margin = ScreenUtils.dp2px(28f))
        this.setAnimStyle(R.style.default_dialog_animation_style)
        // The fields are filled before any view is touched, so the steps below read the argument
        // values, not the empty defaults.
        arguments?.run {
            mTitle = getString("title", "")
            mContent = getString("content", "")
            mTopPicRes = getInt("topPicRes")
            mButtonText = getString("buttonText", "")
            mNeedPermissions = getStringArray("needPermissions")
        }
        mTopPicRes?.let { ImageLoader.loadResourceId(mContext, requireView().findViewById(R.id.ivTopPic), it) }
        // A blank text hides its view with GONE, so the layout closes up instead of leaving an
        // empty line.
        if (mTitle.isNotBlank()) {
            requireView().findViewById<TextView>(R.id.tvTitle).text = mTitle
        } else {requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE }
        if (mContent.isNotBlank()) {
            requireView().findViewById<TextView>(R.id.tvContent).text = mContent
        } else {requireView().findViewById<TextView>(R.id.tvContent).visibility = View.GONE }
        requireView().findViewById<TextView>(R.id.tvConfirm).run {
            text = mButtonText
            setDebouncedClickListener {
                mOnButtonClickListener?.invoke()
                dismiss()
            }
        }
    }

    fun setOnButtonClickListener(callback : () -> Unit) {
        this.mOnButtonClickListener = callback
    }

}
