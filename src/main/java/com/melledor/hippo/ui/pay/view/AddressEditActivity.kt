/*
 * Address entry screen. On start it gives focus to etName, and when tvSave is tapped it reads the
 * name, mobile, area and address fields as strings and passes them by name to the presenter's
 * submitAddress. The presenter is an AddressPresenterImpl built with this activity as its view.
 */
package com.melledor.hippo.ui.pay.view

import com.melledor.common.base.ACZBaseMvpActivity
import com.melledor.hippo.R
import app.ui.contract.AddressContract as IAddressContract
import com.melledor.hippo.ui.pay.presenter.AddressPresenterImpl
import kotlinx.android.synthetic.main.activity_address_edit.*

class AddressEditActivity: ACZBaseMvpActivity<IAddressContract.IAddressPresenter>(), IAddressContract.IAddressView {

    override fun bindLayout(): Int {
        return R.layout.activity_address_edit
    }

    override fun initView() {
        etName.isFocusable = true
        etName.isFocusableInTouchMode = true
        etName.requestFocus()
        tvArea.setOnClickListener { }
        tvSave.setOnClickListener {
            val name = etName.text.toString()
            val phone = etMobile.text.toString()
            val area = tvArea.text.toString()
            val address = etAddress.text.toString()

            // Values are sent exactly as typed, without trimming or checks here, so empty fields
            // arrive as empty strings.
            mPresenter.submitAddress(name = name, phone = phone, area = area, address = address)
        }
    }

    override fun createPresenter(): IAddressContract.IAddressPresenter {
        return AddressPresenterImpl(this)
    }

    override fun initData() {
    }

    data class Address(
        val name: String,
        val mobile: String,
        val address: String
    )
}
