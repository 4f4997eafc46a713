/*
 * Ties a presenter to its view's lifecycle: construction registers it as an observer of the view,
 * and ON_DESTROY disposes all collected RxJava subscriptions and drops the view reference.
 */
package com.melledor.mvx.mvp

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

open class BasePresenterImpl<V : IBaseView>(view: V) : IBasePresenter,LifecycleObserver {

    private var mViewRef: WeakReference<V>? = null
    protected var mView: V? = null
        get() {
            // Reading mView after ON_DESTROY throws instead of returning null.
            field ?: throw NullPointerException("view is null, you must attachView first")
            return field
        }
        private set
    private var mCompositeDisposable: CompositeDisposable? = null

    init {
        attachView(view)
    }

    private fun attachView(view: V) {
        (view as LifecycleOwner).lifecycle.addObserver(this)
        mViewRef = WeakReference(view)
        mView = mViewRef?.get()
    }

    private fun detachView() {
        dispose()
        mViewRef?.clear()
        mView = null
    }

    override fun addSubscription(disposable: Disposable) {
        // The container is created lazily and again after dispose, so subscriptions added later
        // are still tracked.
        if (mCompositeDisposable == null)
            mCompositeDisposable = CompositeDisposable()
        mCompositeDisposable?.add(disposable)
    }

    override fun dispose() {
        mCompositeDisposable?.dispose()
        mCompositeDisposable = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate(lifecycleOwner: LifecycleOwner){

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(lifecycleOwner: LifecycleOwner) {
        // Clears the weak reference too, so the presenter no longer holds the view.
        detachView()
    }
}
