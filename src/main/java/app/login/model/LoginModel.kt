/*
 * Builds JSON request bodies for SMS login and SMS-code sending, then awaits each parsed response
 * from the shared Retrofit service inside a coroutine.
 */
package app.login.model

import android.os.Build
import app.config.ServerConfig
import app.download.AppUtils
import app.download.toJsonRequestBody
import app.module.base.ACZBaseModel
import app.net.ACZRetrofitClient
import app.net.awaitData
import app.utils2.DeviceUtil
import com.melledor.common.entity.LoginBean

class LoginModel : ACZBaseModel() {
    /**
     * The password argument is sent as "smsCode", and the channel name and device code both depend
     * on AppUtils.isPad().
     */
    suspend fun login(mobile: String, password: String): LoginBean {
        val map = mutableMapOf<String, Any>().apply {
            put("phone", mobile)
            put("smsCode", password)
            put(
                "channel",
                if (AppUtils.isPad()) "HIPPO_ANDROID_PAD" else "HIPPO_ANDROID_MOBILE"
            )//客户端渠道
            put("channelId", ServerConfig.getChannelCode())//渠道Id
            // Device code 4 means pad and 2 means anything else.
            put("device", if (AppUtils.isPad()) 4 else 2)//用户设备
            put("appVersion", "1.3.1")//APP版本号
            // Combines the release name and SDK level, for example "13_33".
            put("osVersion", "${Build.VERSION.RELEASE}_${Build.VERSION.SDK_INT}")//系统版本号
            put("attach", DeviceUtil.getDeviceInfo())
        }
        return ACZRetrofitClient.apiService
                .loginBySms(map.toJsonRequestBody()).awaitData()
    }

    /**
     * mode and type are passed through unchanged; the result is returned untyped.
     */
    suspend fun getCode(mobile: String, mode: Int, type: Int): Any {
        val map = mutableMapOf<String, Any>().apply {
            put("phone", mobile)
            put("mode", mode)
            put("type", type)
        }
        return ACZRetrofitClient.apiService
                .sendSmsCode(map.toJsonRequestBody()).awaitData()
    }
}
