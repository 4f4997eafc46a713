/*
 * Its initialize hook does one thing: it passes the Application to PushHelper.initPush.
 */
package com.melledor.hippo

import android.app.Application
import app.common.ModuleInitializer
import app.config.push.PushHelper

/**
 * The app module's initializer, loaded by name from ModuleApplicationConfig at app start: it starts
 * the push service, which nothing else in the app starts.
 */
class MainApplicationImpl : ModuleInitializer {
    override fun initialize(app: Application) {
        PushHelper.initPush(app)
    }
}
