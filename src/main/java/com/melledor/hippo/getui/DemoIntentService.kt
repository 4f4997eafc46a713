/*
 * Turns each pass-through message into a string and passes it straight to
 * PushDialogManager.sendMessage.
 */
package com.melledor.hippo.getui

import android.content.Context
import app.config.push.PushDialogManager
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTTransmitMessage

/**
 * Receives the push SDK's pass-through messages and hands each payload (a PushBean JSON) to
 * PushDialogManager.
 */
class DemoIntentService : GTIntentService() {
    override fun onReceiveMessageData(context: Context, message: GTTransmitMessage) {
        // Kotlin's String(ByteArray) decodes the payload bytes as UTF-8.
        PushDialogManager.sendMessage(String(message.payload))
    }
}
