/*
 * Activity base that gets a ViewModel of the class given by provideViewModel and then observes its
 * mException. An ApiException goes through ApiErrorHandleUtils.preHandle with onError as the
 * callback. Any other exception goes straight to onError.
 */
package com.melledor.common.base

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.net.ApiErrorHandleUtils
import app.net.ApiException
import com.melledor.mvx.mvvm.BaseViewModel

abstract class ACZBaseVMActivity<VM : BaseViewModel> : ACZBaseActivity() {

    abstract fun provideViewModel(): Class<VM>

    override fun onCreate(savedInstanceState: Bundle?) {
        // mViewModel is assigned before super.onCreate, so anything the base onCreate calls can
        // already read it.
        mViewModel = ViewModelProviders.of(this).get(provideViewModel())
        super.onCreate(savedInstanceState)
        startObserver()
    }

    lateinit var mViewModel: VM

    /**===开始监听数据 */
    open fun startObserver() {
        mViewModel.mException.observe(this, Observer { exception ->
            run {
                when (exception) {
                    is ApiException -> ApiErrorHandleUtils.preHandle(exception, { onError(it) })
                    else -> onError(exception)
                }
            }
        })
    }

    /**
     * The default only hides the loading indicator, so an override should call super to keep that
     * behaviour.
     */
    open fun onError(e: Exception) {
        dismissLoading()
    }
}
