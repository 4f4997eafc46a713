/*
 * Callback contract that reports a failure as an integer code plus an optional message.
 */
package app.listener

interface ErrorListener {
    fun onError(code: Int, errorMsg: String?)
}
