/*
 * Base fragment that keeps the context and host activity from onAttach. It inflates the layout
 * and, once the view exists, calls initView with that view and then initData.
 */
package com.melledor.mvx

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Fragment基类: inflates bindLayout, then runs initView and initData once the view exists.
 */
abstract class BaseFragment : Fragment() {

    protected lateinit var mContext: Context

    protected lateinit var mActivity: Activity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // requireActivity throws when there is no host. At onAttach there is one, so mActivity is
        // set before any view callback.
        mActivity = requireActivity()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        return inflater.inflate(bindLayout(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initData()
    }

    /**
     * 布局文件
     */
    @LayoutRes
    abstract fun bindLayout(): Int

    abstract fun initView(view: View)

    abstract fun initData()
}
