/*
 * submitAddress builds a JSON body from the four fields and runs the blocking Retrofit call inside
 * Observable.fromCallable on the IO scheduler. The result is delivered on the main thread to a
 * NetworkObserver. A missing body and an unsuccessful result are both thrown, so either one ends
 * in onFailed. The subscription is passed to the base presenter through addSubscription.
 */
package com.melledor.hippo.ui.pay.presenter

import app.download.ToastUtil
import app.download.toJsonRequestBody
import app.net.ACZRetrofitClient
import app.net.ApiException
import app.net.NetworkObserver
import app.ui.contract.AddressContract.IAddressPresenter
import app.ui.contract.AddressContract.IAddressView
import com.melledor.common.network.BaseResult
import com.melledor.mvx.mvp.BasePresenterImpl
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/**
 * Saves the shipping address (PUT hp-client/user-address); a failure reaches the view through
 * onNetworkError.
 */
class AddressPresenterImpl(view: IAddressView) : BasePresenterImpl<IAddressView>(view), IAddressPresenter {

    override fun submitAddress(name: String, phone: String, area: String, address: String) {
        val body = mapOf("name" to name, "phone" to phone, "area" to area, "address" to address).toJsonRequestBody()
        Observable.fromCallable {
            val response = ACZRetrofitClient.iApiService.saveUserAddress(body).execute()
            // A response without a body becomes an HttpException built from that response.
            val result = response.body() ?: throw HttpException(response)
            // A body with success false becomes an ApiException that carries the server's code,
            // message and timestamp.
            if (!result.success) throw ApiException(result.errorCode, result.errorMessage, result.currentTimestamp)
            result
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<BaseResult<Any>>() {
                override fun onSubscribe(d: Disposable) {
                    addSubscription(d)
                }

                override fun onSuccess(data: BaseResult<Any>) {
                    ToastUtil.showIconToast("收货地址已保存")
                }

                override fun onFailed(errorCode: Int, errorMsg: String) {
                    ToastUtil.showIconToast(errorMsg)
                    // The user sees the toast, and the view is also told.
                    mView?.onNetworkError(errorCode, errorMsg)
                }
            })
    }
}
