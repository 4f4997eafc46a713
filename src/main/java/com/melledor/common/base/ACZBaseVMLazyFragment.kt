/*
 * Lazy-loading counterpart of the plain VM fragment base class. It builds the ViewModel in
 * onCreate, then observes its exception stream. ApiException errors go through
 * ApiErrorHandleUtils.preHandle first, and every error can end up in an overridable onError.
 */
package com.melledor.common.base

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.net.ApiErrorHandleUtils
import app.net.ApiException
import com.melledor.mvx.mvvm.BaseViewModel

abstract class ACZBaseVMLazyFragment<VM : BaseViewModel> : ACZBaseLazyFragment() {
    lateinit var mViewModel: VM

    abstract fun provideViewModel(): Class<VM>

    open fun startObserver() {
        mViewModel.mException.observe(this, Observer<Exception> {
            if (it is ApiException) {
                ApiErrorHandleUtils.preHandle(it) {
                    onError(it)
                }
            } else {
                onError(it)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The assignment has to come before startObserver, because that method reads mViewModel
        // and the lateinit field would throw if unset.
        mViewModel = ViewModelProviders.of(this).get(provideViewModel())
        super.onCreate(savedInstanceState)
        startObserver()
    }

    //子类可拦截异常
    open fun onError(e: Exception) {
        // This onError takes Exception rather than Throwable. Overrides should call super to keep
        // the loading indicator dismissed.
        dismissLoading()
    }
}
