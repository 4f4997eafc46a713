/*
 * Fragment base for MVP screens: the presenter comes from createPresenter on first read of
 * mPresenter, and network errors are ignored by default.
 */
package com.melledor.mvx.mvp

import com.melledor.mvx.BaseFragment

abstract class BaseMvpFragment<T : IBasePresenter> : BaseFragment(), IBaseView {

    protected val mPresenter: T by lazy { createPresenter() }

    abstract fun createPresenter(): T

    override fun onNetworkError(errorCode: Int, errorMsg: String?) {

    }

    /**
     * View removed
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
