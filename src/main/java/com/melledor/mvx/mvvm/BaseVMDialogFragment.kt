/*
 * Gives a dialog fragment a ViewModel of the type a subclass names, and forwards each value posted
 * to mException to onError while the fragment's view exists.
 */
package com.melledor.mvx.mvvm

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melledor.mvx.BaseDialogFragment

/**
 * BaseDialogFragment with ViewModel support class
 */
abstract class BaseVMDialogFragment<VM : BaseViewModel> : BaseDialogFragment() {
    lateinit var viewModel: VM

    abstract fun provideViewModel(): Class<VM>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProviders.of(this).get(provideViewModel())
        startObserver()
        super.onViewCreated(view, savedInstanceState)
    }

    open fun startObserver() {
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so a
        // recreated view does not stack observers.
        viewModel.mException.observe(viewLifecycleOwner, Observer {
            onError(it)
        })
    }

    open fun onError(e: Exception) {

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
