/*
 * A bare service with no behaviour of its own; onBind answers null, so binding clients get no
 * interface.
 */
package com.melledor.hippo.getui

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service the push SDK runs in, registered with PushManager.initialize.
 */
class DemoPushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
