/*
 * Declares the login contracts: the presenter starts login and code requests, and the view reports
 * errors and start/stop.
 */
package app.login.contract

import app.listener.CompletionListener
import app.listener.ErrorListener

interface ILoginContract {

    interface ILoginPresenter : CompletionListener {
        fun showLogin(mobile: String, password: String)

        fun showCode(mobile: String)
    }

    interface ILoginView : ErrorListener {
        fun start()

        fun stop()
    }
}
