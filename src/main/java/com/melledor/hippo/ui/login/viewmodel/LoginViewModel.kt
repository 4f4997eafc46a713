/*
 * Runs the phone login flow. getSmsCode validates the number, requests a code on the IO
 * dispatcher, then signals mutableLiveData. login runs the login request on IO, posts the returned
 * user to mUserInfoLiveData and records the login. Failures are written to the error log with
 * fixed codes, and socket timeouts are also posted to mLoginTimeOutException.
 */
package com.melledor.hippo.ui.login.viewmodel

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import app.config.ServerConfig
import app.config.UserSession
import app.download.ToastUtil
import app.log.ErrorLogUtil
import app.login.model.LoginModel
import app.net.ApiException
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.LoginBean
import java.net.SocketTimeoutException

class LoginViewModel : ACZBaseViewModel() {
    private val mLoginModel = LoginModel()

    val mUserInfoLiveData = MutableLiveData<LoginBean?>()

    val mLoginTimeOutException = MutableLiveData<Exception?>()

    // 用于通知 View 层验证码是否已发送
    val mutableLiveData = MutableLiveData<Boolean>()

    /**
     * An empty input is always rejected. Debug mode accepts any non-empty input. Otherwise the
     * input must be exactly 11 digits starting with 1: "13800000000" passes, while "23800000000"
     * or a 10-digit number fails.
     */
    private fun checkPhone(phone: String): Boolean {
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showIconToast("请输入手机号")
            saveLoginErrorLog("请输入手机号")
            return false
        }
        if (ServerConfig.isDebugMode()) return true
        return phone.matches(Regex("^1[0-9]{10}$")).also {
            if (!it) {
                ToastUtil.showIconToast("手机号格式不正确")
                saveLoginErrorLog("手机号格式不正确")
            }
        }
    }

    fun login(mobile: String, code: String) {
        launchOnMainTryCatch({
            // The phone is saved before the request, so it stays recorded even when the login
            // fails.
            UserSession.setLoginPhone(mobile )

            val userInfo = launchOnIO { mLoginModel.login(mobile, code) }
            // Posting and tracking run only if the IO call returned without throwing.
            mUserInfoLiveData.postValue(userInfo)
            UserSession.trackLogin("phone")
        }, { error ->
            when (error) {
                is ApiException -> saveLoginErrorLog(error.errorMessage)
                else -> {
                    // A timeout is both posted to the view and logged, while an ApiException is
                    // only logged.
                    if (error is SocketTimeoutException){
                        mLoginTimeOutException.postValue(error)
                    }
                    saveLoginErrorLog(error.message.orEmpty())
                }
            }
        })
    }

    fun saveLoginErrorLog(errorMessage: String) {
        ErrorLogUtil.saveErrorLog(1, 10001, errorMessage, "")
    }

    fun getSmsCode(mobile: String) {
        if (!checkPhone(mobile)) return
        launchOnMain {
            launchOnIO { mLoginModel.getCode(mobile, 0, 1) }
            // Posted only after getCode has returned.
            mutableLiveData.postValue(true) // 通知已发送
        }
    }
}
