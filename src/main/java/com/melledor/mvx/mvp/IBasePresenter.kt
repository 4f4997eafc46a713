/*
 * Contract for presenters: addSubscription takes an RxJava Disposable and dispose is the single
 * closing call.
 */
package com.melledor.mvx.mvp

import io.reactivex.disposables.Disposable

interface IBasePresenter {

    fun addSubscription(disposable: Disposable)

    fun dispose()
}
