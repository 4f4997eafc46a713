/*
 * Gives a fragment a ViewModel of the type a subclass names; onViewCreated fetches it and starts
 * observing before super.onViewCreated, forwarding each mException value to onError.
 */
package com.melledor.mvx.mvvm

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melledor.mvx.BaseFragment

/**
 * BaseFragment with ViewModel support class
 */
abstract class BaseVMFragment<VM : BaseViewModel> : BaseFragment() {
    lateinit var mViewModel: VM

    abstract fun provideViewModel(): Class<VM>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to this fragment, so views recreated within the same fragment instance get the
        // same ViewModel.
        mViewModel = ViewModelProviders.of(this).get(provideViewModel())
        startObserver()
        super.onViewCreated(view, savedInstanceState)
    }

    open fun startObserver() {
        mViewModel.mException.observe(viewLifecycleOwner, Observer {
            onError(it)
        })
    }

    open fun onError(e: Exception) {

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
