/*
 * Settings screen that shows the combined cache and download size, offers a logout button, an
 * about link and a confirmed cache clear, and passes the logout and clear actions to
 * InfoViewModel. Results come back as booleans through the view model's LiveData, which
 * startObserver watches. Failures come back through onError. The loading indicator that a logout
 * click shows is hidden either in logoutSucc, on a true logout result, or in onError.
 */
package com.melledor.hippo.ui.mine.view

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.igexin.sdk.PushManager
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.hippo.R
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.mine.viewmodel.InfoViewModel
import app.config.UserSession
import app.download.FileUtils
import app.download.ToastUtil
import app.net.ApiException
import app.utils2.AppUtils
import app.utils2.setDebouncedClickListener

//设置
class SettingActivity : ACZBaseVMActivity<InfoViewModel>() {

    override fun bindLayout(): Int {
        return R.layout.activity_setting
    }

    override fun initData() {
        val tvSize = findViewById<TextView>(R.id.tvSize)
        // Both sizes are added before formatting, so the label shows a single total for cache and
        // downloads.
        val size = FileUtils.getCacheSize() + FileUtils.getDownloadSize()
        tvSize.text = AppUtils.formatSize(size).toString()
    }

    override fun initView() {

        val btnLoginOut: TextView = findViewById(R.id.btnLoginOut)
        // The button shows only when a token is stored and the login type equals 1. With an empty
        // token or any other type, it is removed from layout with GONE.
        btnLoginOut.visibility =
            if (!TextUtils.isEmpty(UserSession.CoinManager.getToken()) && UserSession.CoinManager.getLoginType() == 1) {
                View.VISIBLE
            } else {
                View.GONE
            }
        
        btnLoginOut.setDebouncedClickListener { 
            // The loading shown here stays up until logoutSucc or onError dismisses it.
            showLoading()
            mViewModel.logout()
        }

        findViewById<LinearLayout>(R.id.llAbout).setDebouncedClickListener {
            startActivity(
                Intent(
                    this@SettingActivity,
                    AboutActivity::class.java
                )
            )
        }

        findViewById<LinearLayout>(R.id.llClean).setDebouncedClickListener {

            val title = resources.getString(R.string.setting_clean_title)
            val content = resources.getString(R.string.setting_clean_content)

            val dialog = CommonDialogFragment.newInstance(title, content)
            dialog.setOnViewClick(object : CommonDialogFragment.OnViewClick {
                // Only the right-hand button clears the cache. The left-hand callback is empty, so
                // it changes nothing.
                override fun rightClick() {
                    mViewModel.clearCache()
                }

                override fun leftClick() {}
            })

            val fragmentManager = supportFragmentManager
            dialog.show(fragmentManager)
        }

        //上传日志暂无操作
        findViewById<LinearLayout>(R.id.llUploadLog).setOnClickListener {

        }
    
    }

    override fun provideViewModel(): Class<InfoViewModel> {
        return InfoViewModel::class.java
    }

    override fun startObserver() {
        super.startObserver()

        mViewModel.cleanCacheResult().observe(this) { state ->
            if (state) {
                ToastUtil.showIconToast(
                    getString(R.string.setting_clean_success)
                )
                val tvSize = findViewById<TextView>(R.id.tvSize)
                // The label is set to the literal "0M" and is not recomputed from FileUtils, so it
                // can differ from what formatSize would print.
                tvSize.text = "0M"
            }

        }

        // Only a true result is acted on. A false value leaves the screen and the loading state
        // unchanged.
        mViewModel.logoutResult().observe(this) { state ->
            if (state) {
                logoutSucc()
            }
        }


    }

    private fun logoutSucc() {
        dismissLoading()
        // The push alias is unbound while the session still holds it. Then the token, user info
        // and login time are reset and the sign-in screen replaces the whole task.
        PushManager.getInstance().unBindAlias(this, UserSession.CoinManager.getAlias(), true)
        UserSession.CoinManager.setToken("")
        UserSession.CoinManager.setUserInfo("")
        UserSession.CoinManager.setLoginTime(0L)
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun onError(e: Exception) {
        super.onError(e)
        dismissLoading()
        // Only an ApiException shows its message to the user. Any other exception is handled by
        // the base class and just clears the loading indicator.
        if (e is ApiException) {
            ToastUtil.showIconToast(e.errorMessage)
        }
    }
}
