/*
 * Supplies an activity with a ViewModel of the type a subclass names, and passes each value the
 * ViewModel posts to mException on to onError.
 */
package com.melledor.mvx.mvvm

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melledor.mvx.BaseActivity

/**
 * BaseActivity with ViewModel support class
 */
abstract class BaseVMActivity<VM : BaseViewModel> : BaseActivity() {
    lateinit var mViewModel: VM

    abstract fun provideViewModel(): Class<VM>

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate, so code reached from it can already read mViewModel.
        mViewModel = ViewModelProviders.of(this).get(provideViewModel())
        super.onCreate(savedInstanceState)
        startObserver()
    }

    open fun startObserver() {
        mViewModel.mException.observe(this, Observer {
            onError(it)
        })
    }

    open fun onError(e: Throwable) {

    }

}
