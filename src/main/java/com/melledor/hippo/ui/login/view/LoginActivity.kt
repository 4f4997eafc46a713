/*
 * Handles sign-in with a code sent to the phone. Input is passed to LoginViewModel, and the screen
 * reacts to its LiveData. A true code-sent result disables the get-code button and starts a 60
 * second countdown that re-enables it. A login result sends a new user (isNewUser == 1) to
 * InfoEditActivity with type 0 and the bean, without saving a session. For any other user it saves
 * the session, posts "login_success" and opens MainActivity unless the screen came from H5. Both
 * branches finish this screen.
 */
package com.melledor.hippo.ui.login.view

import android.content.Intent
import android.os.CountDownTimer
import androidx.lifecycle.Observer
import app.config.UserSession
import app.download.LiveEventBus2
import app.download.ToastUtil
import app.net.ApiException
import app.utils2.setDebouncedClickListener
import app.utils2.toJson
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.entity.LoginBean
import com.melledor.hippo.R
import com.melledor.hippo.ui.login.viewmodel.LoginViewModel
import com.melledor.hippo.ui.main.view.MainActivity
import com.melledor.hippo.ui.mine.view.InfoEditActivity
import kotlinx.android.synthetic.main.activity_login.*

/**
 * 手机号验证码登录。新用户先去填写资料（资料保存后才记录登录），老用户保存会话后进入首页；
 * 从 H5 页面来的（is_from_h5）登录后回到该页面。
 */
class LoginActivity : ACZBaseVMActivity<LoginViewModel>() {

    private var mIsFromH5 = false

    // Counts down 60 seconds in 1 second ticks. For example, 59,000 ms left shows "59s". The
    // button stays disabled until onFinish.
    private val mCountDownTimer = object : CountDownTimer(60_000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            tvGetCode.text = "${millisUntilFinished / 1000}s"
        }

        override fun onFinish() {
            tvGetCode.isEnabled = true
            tvGetCode.text = getString(R.string.login_get_code)
        }
    }

    override fun bindLayout(): Int = R.layout.activity_login

    override fun provideViewModel(): Class<LoginViewModel> = LoginViewModel::class.java

    override fun initView() {
        tvGetCode.setDebouncedClickListener {
            // The trimmed phone is passed on as typed. Only the code field is checked on this
            // screen.
            mViewModel.getSmsCode(etPhone.text.toString().trim())
        }
        tvLogin.setDebouncedClickListener {
            val code = etCode.text.toString().trim()
            if (code.isEmpty()) {
                ToastUtil.showIconToast(getString(R.string.login_code_empty))
            } else {
                mViewModel.login(etPhone.text.toString().trim(), code)
            }
        }
    }

    override fun initData() {
        mIsFromH5 = intent.getBooleanExtra("is_from_h5", false)
        // The phone field is pre-filled with the phone stored in the session.
        etPhone.setText(UserSession.getPhone())
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.mutableLiveData.observe(this, Observer { sent ->
            if (sent) {
                ToastUtil.showIconToast(getString(R.string.login_code_sent))
                tvGetCode.isEnabled = false
                mCountDownTimer.start()
            }
        })
        mViewModel.mLoginTimeOutException.observe(this, Observer {
            ToastUtil.showIconToast(getString(R.string.login_time_out))
        })
        mViewModel.mUserInfoLiveData.observe(this, Observer { userInfo ->
            userInfo ?: return@Observer
            if (userInfo.isNewUser == 1) {
                startActivity(
                    Intent(this, InfoEditActivity::class.java)
                        .putExtra("edit_info_type", 0)
                        .putExtra("user_info", userInfo)
                )
            } else {
                // The session is saved before "login_success" is posted, so anything reacting to
                // the event already finds the new token stored.
                saveSession(userInfo)
                LiveEventBus2.get().with("login_success").postValue(true)
                if (!mIsFromH5) {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
            // This runs in both branches, so going back from the next screen does not return here.
            finish()
        })
    }

    override fun onError(e: Exception) {
        super.onError(e)
        if (e is ApiException) {
            ToastUtil.showIconToast(e.errorMessage)
        }
    }

    override fun onDestroy() {
        // The timer is cancelled first so that no tick writes to the button after the activity is
        // gone.
        mCountDownTimer.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * 保存登录会话：token、用户 id、手机号、登录方式（1 手机号）与资料
         */
        @JvmStatic
        fun saveSession(userInfo: LoginBean) {
            UserSession.CoinManager.setAccessToken(userInfo.accessToken)
            UserSession.CoinManager.setUserId(userInfo.id)
            UserSession.CoinManager.setPhone(userInfo.phone)
            UserSession.CoinManager.setUserType(1)
            UserSession.CoinManager.setEnglishName(userInfo.enName)
            UserSession.CoinManager.setSex(userInfo.sex)
            UserSession.CoinManager.setBirthdayDate(userInfo.birDate)
            UserSession.CoinManager.setPortrait(userInfo.portrait)
            // The whole bean is also stored as JSON, alongside the separate fields set above.
            UserSession.CoinManager.setUserInfo(userInfo.toJson())
            UserSession.CoinManager.setLoginTime(System.currentTimeMillis())
        }
    }
}
