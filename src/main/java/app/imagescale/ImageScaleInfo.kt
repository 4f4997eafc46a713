/*
 * Computes the translation and scale that an ImageView scale type applies to an image of a given
 * size inside a view of a given size. A caller sets the dimensions and type through calculate,
 * then reads the public fields; each successful call first resets every field to identity, so only
 * the offsets and factors for the current type remain. Translations are the image's top-left
 * offset within the view after scaling, and scale is the single uniform factor, while scaleX and
 * scaleY differ only for FIT_XY.
 */
package app.imagescale

import android.widget.ImageView

/**
 * The results are kept in mutable fields instead of being returned, so one instance can be reused
 * across calls.
 */
class ImageScaleInfo {

    var translateX: Float = 0f
    var translateY: Float = 0f
    var scaleX: Float = 1f
    var scaleY: Float = 1f
    var scale: Float = 1f
    /**
     * True when the uniform factor was taken from the width ratio; for CENTER_CROP the choice is
     * inverted relative to the fit types.
     */
    var scaleByWidth: Boolean = false

    /**
     * Restores the identity transform: no offset and a factor of 1.
     */
    private fun reset() {
        translateX = 0f
        translateY = 0f
        scaleX = 1f
        scaleY = 1f
        scale = 1f
        scaleByWidth = false
    }

    fun calculate(
        viewWidth: Float, viewHeight: Float, imageWidth: Float, imageHeight: Float,
        scaleType: ImageView.ScaleType
    ) {
        // A zero in any dimension would divide by zero below, so the call returns early and leaves
        // the previous results unchanged.
        if (viewWidth == 0f || viewHeight == 0f || imageWidth == 0f || imageHeight == 0f) return

        // Reset runs only after the guard, so branches that set just some fields leave the rest at
        // identity, for example CENTER keeps scale at 1.
        reset()

        //view中心点与imageView中心点坐标差
        val defaultDiffX: Float = (viewWidth - imageWidth) / 2
        // These diffs center the unscaled image; they are negative when the image is larger than
        // the view.
        val defaultDiffY: Float = (viewHeight - imageHeight) / 2

        //宽长比
        val imageWHRatio: Float = imageWidth / imageHeight
        val viewWVRatio: Float = viewWidth / viewHeight
        //通过 {view对应宽/高}/{img对应宽/高}均为缩放系数
        val scaleHeight: Float = (viewHeight / imageHeight)
        val scaleWidth: Float = (viewWidth / imageWidth)

        when (scaleType) {
            ImageView.ScaleType.FIT_XY -> {
                // Each axis is stretched independently to fill the view, and scale reports the
                // larger of the two factors.
                scale = Math.max(scaleWidth, scaleHeight)
                scaleByWidth = scaleWidth > scaleHeight
                this.scaleX = scaleWidth
                this.scaleY = scaleHeight
            }

            // No scaling; the image is only offset to sit in the center.
            ImageView.ScaleType.CENTER -> {
                translateX = defaultDiffX
                translateY = defaultDiffY
            }

            // Example: for a 200x100 view and a 400x100 image, the ratio 4 exceeds 2, so scale =
            // 200/400 = 0.5 and translateY = (100 - 50)/2 = 25.
            ImageView.ScaleType.FIT_CENTER -> {
                scaleByWidth = imageWHRatio > viewWVRatio
                if (scaleByWidth) {
                    scale = scaleWidth
                    this.scaleX = scale
                    this.scaleY = scale
                    translateY = (viewHeight - (imageHeight * scale)) / 2
                } else {
                    scale = scaleHeight
                    this.scaleX = scale
                    this.scaleY = scale
                    translateX = (viewWidth - (imageWidth * scale)) / 2
                }
            }

            // Same factor choice as FIT_CENTER, but with no offset, so the image stays at the
            // top-left.
            ImageView.ScaleType.FIT_START -> {
                scaleByWidth = imageWHRatio > viewWVRatio
                if (scaleByWidth) {
                    scale = scaleWidth
                    this.scaleX = scale
                    this.scaleY = scale
                } else {
                    scale = scaleHeight
                    this.scaleX = scale
                    this.scaleY = scale
                }
            }

            // The whole leftover space goes before the image, which pins it to the bottom or right
            // edge.
            ImageView.ScaleType.FIT_END -> {
                scaleByWidth = imageWHRatio > viewWVRatio
                if (scaleByWidth) {
                    scale = scaleWidth
                    this.scaleX = scale
                    this.scaleY = scale
                    translateY = viewHeight - (imageHeight * scale)
                } else {
                    scale = scaleHeight
                    this.scaleX = scale
                    this.scaleY = scale
                    translateX = viewWidth - (imageWidth * scale)
                }
            }

            // The factor comes from the axis that makes the image cover the view. Example: a
            // 200x100 view and a 100x100 image give ratio 1 < 2, so the width factor is used,
            // scale = 2 and translateY = (100 - 200)/2 = -50, cropping 50 px top and bottom.
            ImageView.ScaleType.CENTER_CROP -> {
                scaleByWidth = !(imageWHRatio > viewWVRatio)
                if (!scaleByWidth) {
                    //image对比view更长，需要将图片在横向居中
                    scale = scaleHeight
                    this.scaleX = scale
                    this.scaleY = scale
                    translateX = (viewWidth - (imageWidth * scale)) / 2
                } else {
                    //image对比view更高，需要将图片在竖向居中
                    scale = scaleWidth
                    this.scaleX = scale
                    this.scaleY = scale
                    translateY = (viewHeight - (imageHeight * scale)) / 2
                }
            }

            // Only an image strictly smaller on both axes is left unscaled; if either dimension
            // equals or exceeds the view, it takes the FIT_CENTER path.
            ImageView.ScaleType.CENTER_INSIDE -> if (imageWidth < viewWidth && imageHeight < viewHeight) {
                translateX = defaultDiffX
                translateY = defaultDiffY
            } else {
                scaleByWidth = imageWHRatio > viewWVRatio
                if (scaleByWidth) {
                    scale = scaleWidth
                    this.scaleX = scale
                    this.scaleY = scale
                    translateY = (viewHeight - (imageHeight * scale)) / 2
                } else {
                    scale = scaleHeight
                    this.scaleX = scale
                    this.scaleY = scale
                    translateX = (viewWidth - (imageWidth * scale)) / 2
                }
            }

            else -> {
                // Any other scale type, such as MATRIX, is treated as a uniform width fit with no
                // offset.
                scale = scaleWidth
                scaleByWidth = true
                this.scaleX = scaleWidth
                this.scaleY = scaleWidth
            }
        }
    }
}
