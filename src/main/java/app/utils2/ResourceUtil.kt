/*
 * Looks up drawable ids by resource name through Resources.getIdentifier. The one-argument form
 * uses the application context.
 */
package app.utils2

import android.content.Context

/**
 * 按名字查找资源 id，找不到时为 0
 */
object ResourceUtil {

    @JvmStatic
    fun getDrawableId(name: String): Int {
        return getDrawableId(AppUtils.getApplication(), name)
    }

    @JvmStatic
    fun getDrawableId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }
}
