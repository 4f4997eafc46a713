/*
 * Shows a bottom-anchored choice between camera and album. Each of the two choices first dismisses
 * the dialog and then calls the listener given through setOnViewClick, while the cancel entry only
 * dismisses it.
 */
package com.melledor.hippo.ui.mine.dialog

import android.view.Gravity
import android.view.View

import com.melledor.hippo.R
import com.melledor.mvx.BaseDialogFragment

import kotlinx.android.synthetic.main.dialog_select_photo.*

class SelectPhotoDialogFragment : BaseDialogFragment() {

    companion object {
        @JvmStatic
        fun create( ): SelectPhotoDialogFragment {
            return SelectPhotoDialogFragment()
        }
    }

    // Stays null until setOnViewClick is called, and in that case both choices just close the
    // dialog.
    private var mClick: OnViewClick? = null

    interface OnViewClick {
        fun onCameraSelected()

        fun onAlbumSelected()
    }

    override fun bindLayout(): Int {
        return R.layout.dialog_select_photo
    }

    override fun initView(view: View) {
        setGravity(Gravity.BOTTOM)
        setOutCancelable(true)

        tvCancel.setOnClickListener {
            dismissDialog()
        }

        tvCamera.setOnClickListener {
            dismissDialog()
            mClick?.onCameraSelected()
        }

        tvAlbum.setOnClickListener {
            dismissDialog()
            mClick?.onAlbumSelected()
        }
    }

    fun setOnViewClick(click: OnViewClick) {
        mClick = click
    }

}
