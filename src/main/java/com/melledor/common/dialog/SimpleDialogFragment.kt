/*
 * Dialog whose layout resource ID comes from its arguments, so one class can show different
 * layouts. Each such layout needs an ivClose view, which closes the dialog.
 */
package com.melledor.common.dialog

import android.view.View
import androidx.core.os.bundleOf
import app.common.R
import com.melledor.mvx.BaseDialogFragment
import kotlin.jvm.JvmStatic

class SimpleDialogFragment : BaseDialogFragment() {
    /**
     * Read on each access, so arguments must be set, as newInstance does, or requireArguments
     * throws.
     */
    private val viewId: Int get() = requireArguments().getInt("viewId")

    override fun initView(view: View) {
        setAnimStyle(R.style.default_dialog_animation_style)
        view.findViewById<View>(R.id.ivClose).setOnClickListener {
            dismissDialog()
        }
    }

    override fun bindLayout(): Int = viewId

    companion object {
        @JvmStatic
        fun newInstance(viewId: Int) = SimpleDialogFragment().apply { arguments = bundleOf("viewId" to viewId) }
    }
}
