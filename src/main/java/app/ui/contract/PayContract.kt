package app.ui.contract

import com.melledor.mvx.mvp.IBasePresenter
import com.melledor.mvx.mvp.IBaseView

/**
 * Contract between the pay view and its presenter.
 */
interface PayContract {

    /**
     * Declares nothing beyond IBaseView.
     */
    interface IPayView : IBaseView

    /**
     * Declares nothing beyond IBasePresenter.
     */
    interface IPayPresenter : IBasePresenter
}
