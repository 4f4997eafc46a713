package app.ui.contract

import com.melledor.mvx.mvp.IBasePresenter
import com.melledor.mvx.mvp.IBaseView

/**
 * Contract between the address view and its presenter.
 */
interface AddressContract {

    /**
     * Views receive network errors through IBaseView.
     */
    interface IAddressView : IBaseView

    /**
     * Presenters take the address the view submits.
     */
    interface IAddressPresenter : IBasePresenter {

        fun submitAddress(name: String,
                          phone: String,
                          area: String,
                          address: String)
    }
}
