/*
 * Base screen that sets a fixed setup order: context, optional orientation, layout, network
 * listener, then the subclass hooks. The network listener is registered in onCreate and removed in
 * onDestroy, so it lives exactly as long as the activity.
 */
package com.melledor.mvx

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import app.utils2.NetworkReceiver
import app.utils2.NetworkType

/**
 * Activity基类: sets the layout from bindLayout, then runs initView and initData. Network changes
 * arrive in onNetworkChanged, on the main thread, while the activity exists.
 */
abstract class BaseActivity : AppCompatActivity() {

    protected lateinit var mContext: Context

    private val mNetworkReceiver = NetworkReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so initView and initData can use it.
        mContext = this
        // UNSPECIFIED keeps the orientation the manifest gives.
        if (getScreenOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            // Applied before setContentView, so the layout is set up for the requested
            // orientation.
            requestedOrientation = getScreenOrientation()
        }
        setContentView(bindLayout())
        // The receiver may report from a binder thread, so the change is handed over to the main
        // thread.
        mNetworkReceiver.register(this, object : NetworkReceiver.StateListener {
            override fun onNetworkChanged(networkType: NetworkType) {
                runOnUiThread { this@BaseActivity.onNetworkChanged(networkType) }
            }
        })
        initView()
        initData()
    }

    /**
     * 布局文件
     */
    @LayoutRes
    abstract fun bindLayout(): Int

    abstract fun initView()

    abstract fun initData()

    open fun getScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    open fun onNetworkChanged(networkType: NetworkType) {}

    override fun onDestroy() {
        // Removed before super.onDestroy, the counterpart of the register call in onCreate. This
        // stops the listener from calling into a destroyed activity.
        mNetworkReceiver.unregister(this)
        super.onDestroy()
    }
}
