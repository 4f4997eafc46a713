/*
 * Screen that WeChat opens to deliver its answer. It registers the API, passes the launching
 * intent to handleIntent with itself as handler, then closes at once.
 */
package com.melledor.hippo.wxapi

import android.app.Activity
import android.os.Bundle
import app.constant.LiveDataKey
import app.download.LiveEventBus2
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import wechat.api.Wechat

//微信回调：分享成功时通知报告页
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // WeChat starts this screen with its answer; there is nothing to show
        Wechat.registerWechat()
        Wechat.api.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // Only a successful send-message reply reaches the bus. A cancelled or failed share, or
        // any other response type, is dropped without notice.
        if (resp is SendMessageToWX.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            LiveEventBus2.get().with(LiveDataKey.shareSuccess).postValue(true)
        }
    }
}
