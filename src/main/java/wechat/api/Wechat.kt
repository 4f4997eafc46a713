/*
 * Keeps one shared WeChat API handle: checkWXInstalled creates it only if unset and reports
 * whether WeChat is installed, while registerWechat always rebuilds it before registering APP_ID.
 */
package wechat.api

import app.download.ToastUtil
import com.melledor.common.ACZApplication
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/*
 * desc:微信分享
 */
class Wechat {
    companion object {
        const val APP_ID = "YOUR_WECHAT_APP_ID"
        /**
         * Reading this before either method has run throws UninitializedPropertyAccessException.
         */
        lateinit var api: IWXAPI

        fun checkWXInstalled(): Boolean {
            if (!::api.isInitialized) {
                api = WXAPIFactory.createWXAPI(ACZApplication.application, APP_ID, true)
            }
            val isInstalled = api.isWXAppInstalled
            if (!isInstalled) {
                ToastUtil.showIconToast("未安装微信")
            }
            return isInstalled
        }

        /**
         * 注册到微信
         */
        fun registerWechat() : Boolean{
            // This replaces any handle made by checkWXInstalled, so callers should send through
            // api only after this returns true.
            api = WXAPIFactory.createWXAPI(ACZApplication.application, APP_ID, true)
            val isRegister = api.registerApp(APP_ID)
            return isRegister
        }
    }
}
