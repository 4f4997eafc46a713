/*
 * Activity base that builds its presenter through createPresenter and hides the loading indicator
 * on any network error.
 */
package com.melledor.common.base

import com.melledor.mvx.mvp.IBasePresenter
import com.melledor.mvx.mvp.IBaseView

abstract class ACZBaseMvpActivity<T : IBasePresenter> : ACZBaseActivity(), IBaseView {

    abstract fun createPresenter(): T

    override fun onNetworkError(errorCode: Int, errorMsg: String?) {
        dismissLoading()
    }

    /**
     * createPresenter runs once, on the first read of mPresenter, not during construction.
     */
    protected val mPresenter: T by lazy { createPresenter() }
}
