/*
 * Shows a notice dialog with the default dialog animation, and its single tvBtn button only
 * dismisses it.
 */
package com.melledor.common.dialog

import android.view.View
import android.widget.TextView
import app.base.common.R
import com.melledor.mvx.BaseDialogFragment

class CoinLimitDialog : BaseDialogFragment() {

    companion object {
        fun newInstance() = CoinLimitDialog()
    }

    override fun initView(view: View) {
        setAnimStyle(R.style.default_dialog_animation_style)
        view.findViewById<TextView>(R.id.tvBtn).setOnClickListener {
            dismissDialog()
        }
    }

    override fun bindLayout(): Int {
        return R.layout.dialog_coin_limit
    }
}
