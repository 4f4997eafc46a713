/*
 * Calls lazyLoadData once, on the first onResume, and leaves initData empty.
 */
package com.melledor.common.base

abstract class ACZBaseLazyFragment : ACZBaseFragment() {

    protected var mIsFirstLoad = true

    abstract fun lazyLoadData()

    override fun onResume() {
        super.onResume()
        // The flag is protected, so a subclass can set it back to true to load again on the next
        // resume.
        if (mIsFirstLoad) {
            lazyLoadData()
            mIsFirstLoad = false
        }
    }

    override fun initData() {}
}
