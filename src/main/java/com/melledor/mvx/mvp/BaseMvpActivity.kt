/*
 * Activity base for MVP screens that builds its presenter once, on first use, and ignores network
 * errors.
 */
package com.melledor.mvx.mvp

import com.melledor.mvx.BaseActivity

abstract class BaseMvpActivity<T : IBasePresenter> : BaseActivity(),IBaseView{
    protected val mPresenter: T by lazy { createPresenter() }

    abstract fun createPresenter(): T

    override fun onNetworkError(errorCode: Int, errorMsg: String?) {

    }
}
