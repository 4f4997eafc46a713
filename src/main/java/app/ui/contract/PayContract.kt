package app.ui.contract

import app.listener.CompletionListener
import app.listener.ErrorListener

/**
 * Contract between the pay view and its presenter.
 */
interface PayContract {

    /**
     * Declares nothing beyond CompletionListener.
     */
    interface PayView : CompletionListener

    /**
     * Declares nothing beyond ErrorListener.
     */
    interface PayPresenter : ErrorListener
}
