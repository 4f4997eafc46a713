/*
 * Payment screen. ivSelectZFB and ivSelectWeixin act as a mutually exclusive pair of payment
 * choices through their isSelected flags, with ivSelectZFB selected when the view is set up.
 * Tapping rlAddress opens AddressEditActivity for a result tagged with
 * REQUEST_CODE_SELECT_ADDRESS. The presenter is a PayPresenterImpl built with this activity as its
 * view.
 */
package com.melledor.hippo.ui.pay.view

import android.content.Intent

import app.utils2.setDebouncedClickListener

import com.melledor.common.base.ACZBaseMvpActivity
import com.melledor.hippo.R
import app.ui.contract.PayContract as IPayContract
import com.melledor.hippo.ui.pay.presenter.PayPresenterImpl
import kotlinx.android.synthetic.main.activity_pay.*

class PayActivity : ACZBaseMvpActivity<IPayContract.IPayPresenter>(), IPayContract.IPayView {

    // Tags the AddressEditActivity launch so its result can be told apart by requestCode in
    // onActivityResult.
    val REQUEST_CODE_SELECT_ADDRESS = 1001


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun bindLayout(): Int {
        return R.layout.activity_pay
    }




    override fun initView() {
        // 默认选中调起支付宝
        ivSelectZFB.isSelected = true
        // 选择收货地址
        rlAddress.setOnClickListener {
            startActivityForResult(Intent(this@PayActivity, AddressEditActivity::class.java), REQUEST_CODE_SELECT_ADDRESS)
        }
        // 选择调起支付宝
        llPayZFB.setOnClickListener {
            // Each option handler sets its own indicator and clears the other, so exactly one of
            // the two stays selected.
            ivSelectZFB.isSelected = true
            ivSelectWeixin.isSelected = false
        }
        // 选择调起微信
        llPayWeixin.setOnClickListener {
            ivSelectWeixin.isSelected = true
            ivSelectZFB.isSelected = false
        }
        tvPayConfirm.setDebouncedClickListener { }
    }

    override fun createPresenter(): IPayContract.IPayPresenter {
        return PayPresenterImpl(this)
    }

    override fun initData() {
    }
}
