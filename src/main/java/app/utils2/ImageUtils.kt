/*
 * Wraps Glide to load a URL into a Bitmap through a callback. It also shrinks a Bitmap to a JPEG
 * under 32 KB and renders a scrollable layout into one tall Bitmap. Compression lowers JPEG
 * quality first and only then halves the dimensions, freeing each intermediate copy.
 */
package app.utils2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.ByteArrayOutputStream

/**
 * 图片工具：网络图片转 Bitmap、分享缩略图压缩、整页截图
 */
object ImageUtils {

    /**
     * 微信分享缩略图 thumbData 的上限为 32KB
     */
    private const val THUMB_MAX_BYTES = 32 * 1024

    interface BitmapCallback {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }

    /**
     * 加载网络图片，成功回调 Bitmap，失败回调 null
     */
    @JvmStatic
    fun loadBitmap(url: String?, callback: BitmapCallback) {
        // Loads with the application context, so the request is not tied to any screen's lifecycle
        // and is not cancelled when that screen closes.
        Glide.with(AppUtils.getApplication())
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    callback.onBitmapLoaded(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    callback.onBitmapLoaded(null)
                }

                // Nothing to release, since the Bitmap is handed to the callback and not held
                // here.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * 压缩为 JPEG 字节数组，质量逐步降低直到不超过 32KB
     */
    @JvmStatic
    fun compressThumb(bitmap: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        // Quality steps 100, 90 and so on down to 10; the loop stops at 10 even if the output is
        // still too large.
        while (output.size() > THUMB_MAX_BYTES && quality > 10) {
            quality -= 10
            output.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        }
        var source = bitmap
        // Then width and height are halved at the last quality: a 400x300 source becomes 200x150,
        // then 100x75, until it fits or a side reaches 1.
        while (output.size() > THUMB_MAX_BYTES && source.width > 1 && source.height > 1) {
            val scaled = Bitmap.createScaledBitmap(source, source.width / 2, source.height / 2, true)
            // Only intermediate copies are recycled here. The caller's bitmap is recycled below,
            // and only when needRecycle is set.
            if (source !== bitmap) {
                source.recycle()
            }
            source = scaled
            output.reset()
            source.compress(Bitmap.CompressFormat.JPEG, quality, output)
        }
        if (source !== bitmap) {
            source.recycle()
        }
        if (needRecycle) {
            bitmap.recycle()
        }
        return output.toByteArray()
    }

    /**
     * 截取可滚动布局的全部内容(包括未显示在屏幕上的部分)
     */
    @JvmStatic
    fun captureScrollView(scrollView: ViewGroup): Bitmap {
        var height = 0
        for (i in 0 until scrollView.childCount) {
            // Uses the children's laid-out heights; before layout they are 0, and the bitmap falls
            // back to 1 pixel high.
            height += scrollView.getChildAt(i).height
        }
        // coerceAtLeast(1) keeps createBitmap from failing on a zero width or height.
        val bitmap = Bitmap.createBitmap(
            scrollView.width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Filled with white first, so transparent areas come out white instead of clear.
        canvas.drawColor(Color.WHITE)
        scrollView.draw(canvas)
        return bitmap
    }
}
