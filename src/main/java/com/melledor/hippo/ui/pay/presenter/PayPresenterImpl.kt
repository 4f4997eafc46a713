package com.melledor.hippo.ui.pay.presenter

import app.ui.contract.PayContract.IPayPresenter
import app.ui.contract.PayContract.IPayView
import com.melledor.mvx.mvp.BasePresenterImpl

/**
 * The pay screen's presenter: the screen only switches the pay choice and opens the address form,
 * so it asks nothing of the presenter yet.
 */
class PayPresenterImpl(view: IPayView) : BasePresenterImpl<IPayView>(view), IPayPresenter
