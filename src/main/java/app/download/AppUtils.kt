/*
 * Reports whether the app runs on a tablet by reading the isTablet boolean resource. Any exception
 * is printed and the answer falls back to false.
 */
package app.download

import app.common.R
import com.melledor.common.ACZApplication

class AppUtils {

    companion object {
        fun isTablet(): Boolean {
            try {
                if (ACZApplication.application.resources != null) {
                    return ACZApplication.application.resources.getBoolean(R.bool.isTablet)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        fun isPad(): Boolean = isTablet()

        val isTablet: Boolean
            /**
             * The JvmName keeps this getter from clashing with the isTablet() function, since both
             * would otherwise compile to isTablet().
             */
            @JvmName("isTabletValue") get() = isTablet()
    }
}
