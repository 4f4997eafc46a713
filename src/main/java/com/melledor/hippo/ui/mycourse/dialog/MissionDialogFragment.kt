/*
 * Shows a dialog with a title and a single action button, both taken from the arguments that
 * newInstance stores. Tapping the close icon only dismisses the dialog. Tapping the action button
 * dismisses it and then notifies the listener set through the chainable setOnViewClick.
 */
package com.melledor.hippo.ui.mycourse.dialog

import android.view.View
import androidx.core.os.bundleOf
import com.melledor.hippo.R
import com.melledor.mvx.BaseDialogFragment
import kotlinx.android.synthetic.main.dialog_mission_renew.view.*

class MissionDialogFragment : BaseDialogFragment() {
    // The value is read from the arguments on every access, and a missing key gives an empty
    // string.
    private val title: String get() = requireArguments().getString("title").orEmpty()
    private val button: String get() = requireArguments().getString("button").orEmpty()
    private var mClick: OnViewClick? = null

    companion object {
        @JvmStatic
        fun newInstance(title: String, button: String) : MissionDialogFragment {
            return MissionDialogFragment().apply { arguments = bundleOf("title" to title, "button" to button) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the listener here releases the caller's object. If the view is created again
        // without a new setOnViewClick call, the action button dismisses the dialog without
        // notifying anyone.
        mClick = null
    }

    override fun initView(view: View) {
        setAnimStyle(R.style.default_dialog_animation_style)
        view.tvTitle.text = title
        view.ivClose.setOnClickListener {
            dismissDialog()
        }
        view.tvRenew.text = button
        view.tvRenew.setOnClickListener {
            dismissDialog()
            mClick?.onClick2()
        }
    }

    override fun bindLayout(): Int = R.layout.dialog_mission_renew

    fun setOnViewClick(click: OnViewClick): MissionDialogFragment {
        this.mClick = click
        return this
    }

    interface OnViewClick {
        fun onClick2()
    }
}
