/*
 * Base view model. mException is public and mutable, so any holder of the view model can post to
 * it, not only subclasses.
 */
package com.melledor.mvx.mvvm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * ViewModel基类: failures are posted to mException, which the base screens observe.
 */
open class BaseViewModel : ViewModel() {

    val mException: MutableLiveData<Exception> = MutableLiveData()
}
