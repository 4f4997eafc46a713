/*
 * Copies a string to the system clipboard through the Application held by AppUtils, returning
 * whether it succeeded.
 */
package app.utils2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.utils2.AppUtils.AppUtilsCompanion

/**
 * 粘贴板的工具类
 * @constructor Create empty Clipboard util
 */
class ClipboardUtil {
    companion object ClipboardUtilCompanion{
        /**
         * 将字符串复制到剪贴板中
         * @param copyStr String 要复制的的字符串
         * @return Boolean
         */
        fun copyToClipboard(copyStr: String): Boolean {
           // Any exception yields false. That includes AppUtils not yet being initialised.
           return try {
                val clipboard = AppUtilsCompanion.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // "Label" is the clip's description, not its content.
                val clip = ClipData.newPlainText("Label", copyStr)
                clipboard.setPrimaryClip(clip)
                true
                } catch (e: Exception) {
                false
        }
    }
}
}
