/*
 * Builds an intent for the system app-details page of the given package and starts it from the
 * given context.
 */
package com.melledor.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * 打开本应用在系统设置中的详情页，用户可在其中打开被拒绝的权限。
 */
class PermissionPageUtils(private val context: Context?, private val packageName: String) {

    fun open() {
        // A null context makes open do nothing.
        val ctx = context ?: return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        if (ctx !is Activity) {
            // Starting an activity from a context that is not an activity requires a new task, so
            // the flag is added only in that case.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }
}
