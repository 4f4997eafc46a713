/*
 * Contract for views told of a failed network call through an error code and a message that may be
 * null.
 */
package com.melledor.mvx.mvp

interface IBaseView {

    fun onNetworkError(errorCode: Int, errorMsg: String?)
}
