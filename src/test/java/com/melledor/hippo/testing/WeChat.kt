/*
 * Plays WeChat's side of a share. It sends a response through the SDK's message channel from a
 * context that claims WeChat's package, then takes the resulting start off Robolectric's queues
 * and runs WXEntryActivity with it.
 */
package com.melledor.hippo.testing

import android.content.ContextWrapper
import android.os.Bundle
import com.melledor.hippo.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wechat.api.Wechat

/**
 * WeChat's part after a share: it answers [errCode] by starting the app's WXEntryActivity through the
 * SDK's MMessage channel (sender com.tencent.mm, checksum, token, the Resp's bundle).
 */
fun wechatAnswersTheShare(errCode: Int) {
    val app = RuntimeEnvironment.getApplication()
    // Reports WeChat's package name, so the SDK treats this context as the sender.
    val wechat = object : ContextWrapper(app) { override fun getPackageName() = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME }
    // The Resp with the given errCode is written into the bundle that travels with the message.
    val resp = Bundle().also { SendMessageToWX.Resp().apply { this.errCode = errCode }.toBundle(it) }
    // The token entry marks the bundle as a message from WeChat.
    resp.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    // send returns whether it started the target; the assertion fails the test if it did not.
    assertTrue(MMessageActV2.send(wechat, MMessageActV2.Args().apply {
        targetPkgName = app.packageName // the default class: <package>.wxapi.WXEntryActivity
        // The content names the app's WeChat app id.
        content = "weixin://sendresp?appid=" + Wechat.APP_ID
        bundle = resp
    }))
    // Robolectric logs a start in two lists (with and without its request code): it is taken off both
    val intent = shadowOf(app).nextStartedActivityForResult.intent.also { shadowOf(app).nextStartedActivity }
    // WXEntryActivity handles the response and finishes itself, which the assertion checks.
    assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get().isFinishing)
}
