/*
 * Coupon dialog: newInstance() stores the given CouponData as a serializable argument, initView
 * copies each coupon's amount, name and description into the layout's text views, and the close
 * icon dismisses the dialog.
 */
package com.melledor.common.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import app.core.common.R
import com.melledor.common.entity.CouponData
import com.melledor.mvx.BaseDialogFragment

/**
 * 优惠券弹窗
 */
class CouponDialogFragment : BaseDialogFragment() {
    /**
     * Deserialized from the arguments on every access; the cast throws if the key is missing or
     * holds another type.
     */
    private val data: CouponData get() = requireArguments().getSerializable("data") as CouponData

    companion object{
        @JvmStatic
        fun newInstance(data: CouponData): CouponDialogFragment = CouponDialogFragment().apply { arguments = bundleOf("data" to data) }
    }

    override fun initView(view: View) {
        data.coupons.forEach{ coupon ->
            requireView().findViewById<TextView>(R.id.tvCouponAmount).run{
                setText(coupon.couponAmount)
            }
            requireView().findViewById<TextView>(R.id.tvCouponName).run{
                text = coupon.couponName
            }
            requireView().findViewById<TextView>(R.id.tvCouponDesc).run {
                text = coupon.couponDescription
            }
        }

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismissDialog()
        }
    }

    override fun bindLayout() = R.layout.dialog_coupon
}
