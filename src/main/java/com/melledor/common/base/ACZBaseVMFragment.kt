/*
 * Builds a fragment's ViewModel from the class a subclass supplies, then watches that ViewModel's
 * exception stream and sends each error to onError. onCreate fixes the order: the ViewModel is
 * created first, then the base fragment's own setup runs, then the observer starts. By default,
 * onError only hides the loading indicator.
 */
package com.melledor.common.base

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.net.ApiErrorHandleUtils
import app.net.ApiException
import com.melledor.mvx.mvvm.BaseViewModel

/**
 * ● Fragment的基类，集成MVVM组件
 */
abstract class ACZBaseVMFragment<VM : BaseViewModel> : ACZBaseFragment() {
    lateinit var mViewModel: VM

    abstract fun provideViewModel(): Class<VM>

    open fun startObserver() {
        // ApiException goes through preHandle, and onError runs only if that handler
        // calls the block.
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
        // This must run before startObserver, which reads the lateinit mViewModel and would throw
        // if it were unset. The provider is scoped to this fragment, so the same ViewModel
        // instance comes back after a configuration change.
        mViewModel = ViewModelProviders.of(this).get(provideViewModel())
        super.onCreate(savedInstanceState)
        startObserver()
    }

    //错误消息处理
    open fun onError(e: Throwable) {
        // Overrides should call super, or the loading indicator stays on screen after an error.
        dismissLoading()
    }
}
