/*
 * Turns an RxJava Observer into onSuccess/onFailed callbacks: each item goes straight to
 * onSuccess, and onError maps any throwable to a code and message for onFailed.
 */
package app.net

import app.download.ToastUtil
import app.utils2.NetworkUtils
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import retrofit2.HttpException

abstract class NetworkObserver<T> : Observer<T> {

    override fun onSubscribe(d: Disposable) {}

    abstract fun onSuccess(data: T)
    abstract fun onFailed(errorCode: Int, errorMsg: String)

    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onError(e: Throwable) {
        // Connectivity is checked before the exception type, so while offline every error,
        // ApiException included, reports the fixed offline code.
        if (!NetworkUtils.isConnected()) {
            ToastUtil.showIconToast("无法连接网络，请检查网络设置")
            onFailed(10001, "当前网络不佳，请检查网络后再试。")
        } else if (e is ApiException) {
            ApiErrorHandleUtils.preHandle(e) {
                onFailed(e.errorCode, e.errorMessage)
            }
        } else if (e is HttpException) {
            onFailed(e.code(), e.message())
        } else {
            ToastUtil.showIconToast("未知错误")
            onFailed(101, e.message.toString())
        }
    }

    override fun onComplete() {

    }
}
