/*
 * Renders a view into a new bitmap of its current size, and inserts bitmaps into the shared image
 * store.
 */
package core.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import android.view.View

/**
 * 把 View 画成 Bitmap，以及把 Bitmap 存入系统相册
 */
object BitmapUtil {

    /**
     * 按 View 当前的宽高和内容绘制
     */
    @JvmStatic
    fun convertViewToBitmap(view: View): Bitmap {
        // Sizes below 1 are raised to 1 because createBitmap rejects zero; a view not yet laid out
        // gives a 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * 存入系统相册，返回图片的 content Uri 字符串，失败为 null
     */
    @JvmStatic
    fun saveBitmap(context: Context, bitmap: Bitmap, name: String): String? {
        return try {
            // name is used as both title and description. insertImage also returns null when
            // storing fails, so the failure paths all give null.
            MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, name, name)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
