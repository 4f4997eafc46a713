/*
 * Base fragment that forwards loading show and hide calls to its host when the host is an
 * ACZBaseActivity. It also reports page start and end to MobclickAgent across resume, pause and
 * hide or show, keyed by the subclass's simple name.
 */
package com.melledor.common.base

import com.melledor.mvx.BaseFragment
import com.umeng.analytics.MobclickAgent

abstract class ACZBaseFragment : BaseFragment() {

    /**
     * If the host is not an ACZBaseActivity, this call does nothing.
     */
    fun showLoading() {
        if (mActivity is ACZBaseActivity) {
            (mActivity as ACZBaseActivity).showLoading()
        }
    }

    fun dismissLoading() {
        if (mActivity is ACZBaseActivity) {
            (mActivity as ACZBaseActivity).dismissLoading()
        }
    }

    /**==当前页面是否是隐藏状态 */
    private var isFragmentHidden = false

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isFragmentHidden = hidden
        umPage(if (hidden) false else true)
    }

    override fun onPause() {
        super.onPause()
        // A hidden fragment already ended its page in onHiddenChanged, so pause does not report
        // again.
        if (!isFragmentHidden) {
            umPage(false)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isFragmentHidden) {
            umPage(true)
        }
    }

    /**==统计页面 */
    private var isPageStart: Boolean = false

    /**
     * isPageStart keeps start and end paired. For example, onHiddenChanged(false) followed by
     * onResume both ask to start, but only the first calls onPageStart.
     */
    private fun umPage(needStart: Boolean) {
        when {
            needStart && !isPageStart -> {/**===开启统计 */
                MobclickAgent.onPageStart(this.javaClass.simpleName.intern())
                isPageStart = true
            }
            !needStart && isPageStart -> {/**===结束统计 */
                MobclickAgent.onPageEnd(this.javaClass.simpleName.intern())
                isPageStart = false
            }
        }
    }
}
