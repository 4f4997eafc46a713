/*
 * Reads screen and display sizes from the application's WindowManager and DisplayMetrics, and
 * converts between px, dp and sp. The screen values use the display's real size, while the display
 * values come from DisplayMetrics, which can be smaller when system bars are excluded. Each
 * conversion reads the current metrics on every call.
 */
package app.utils2

import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import android.view.WindowManager
import app.utils2.AppUtils as Utils

class ScreenUtils private constructor() {
    companion object {
        @JvmStatic
        val screenHeight: Int
            get() {
                val manager =
                    Utils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
                if (manager != null) {
                    val point = Point()
                    // getRealSize fills in the full physical size in pixels, and y is the height
                    // in the current orientation.
                    manager.defaultDisplay.getRealSize(point)
                    return point.y
                }
                return Utils.getApplication().resources.displayMetrics.heightPixels
            }


        @JvmStatic
        val screenWidth: Int
            get() {
                val manager =
                    Utils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
                if (manager != null) {
                    val point = Point()
                    manager.defaultDisplay.getRealSize(point)
                    return point.x
                }
                return Utils.getApplication().resources.displayMetrics.widthPixels
            }

        @JvmStatic
        fun getScreenWidthPixels(): Int = screenWidth

        @JvmStatic
        fun getScreenHeightPixels(): Int = screenHeight

        @JvmStatic
        val displayHeight: Int
            get() = Utils.getApplication().resources.displayMetrics.heightPixels

        @JvmStatic
        val displayWidth: Int
            get() = Utils.getApplication().resources.displayMetrics.widthPixels

        /**
         * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
         */
        @JvmStatic
        fun px2sp(pxValue: Float): Int {
            // scaledDensity includes the user's font scale, and the quotient is truncated: 42px at
            // scale 3.0 gives 14, and 44px also gives 14.
            val fontScale = Utils.getApplication().resources.displayMetrics.scaledDensity
            return (pxValue / fontScale).toInt()
        }

        /**
         * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
         */
        @JvmStatic
        fun sp2px(spValue: Float): Int {
            // For sp, applyDimension multiplies by scaledDensity, and toInt truncates the Float
            // result toward zero.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spValue,
                Utils.getApplication().resources.displayMetrics
            ).toInt()
        }

        /**
         * 将dp转换为与之相等的px
         */
        @JvmStatic
        fun dp2px(dpValue: Float): Int {
            // For dip, applyDimension multiplies by density: 10dp at density 2.75 is 27.5,
            // truncated to 27.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                Utils.getApplication().resources.displayMetrics
            ).toInt()
        }

        /**
         * 将px转换为dp
         */
        @JvmStatic
        fun px2dp(pxValue: Float): Int {
            val scale = Utils.getApplication().resources.displayMetrics.density
            // Adding 0.5 before truncating rounds positive values to the nearest whole number:
            // 100px at density 3.0 is 33.33 and gives 33, while 50px is 16.67 and gives 17.
            return (pxValue / scale + 0.5).toInt()
        }
    }
}
