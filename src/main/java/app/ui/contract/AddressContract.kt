package app.ui.contract

import app.listener.CompletionListener
import app.listener.ErrorListener

/**
 * Contract between the address view and its presenter.
 */
interface AddressContract {

    /**
     * Views receive completion callbacks through CompletionListener.
     */
    interface AddressView : CompletionListener {

        fun submitAddress(line1: String,
                          line2: String,
                          city: String,
                          postal: String)
    }

    /**
     * Presenters declare no members beyond ErrorListener's.
     */
    interface AddressPresenter : ErrorListener
}
