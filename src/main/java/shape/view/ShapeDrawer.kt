/*
 * Draws a layered edge shadow around a view's padded content and erases the content's corners
 * outside rounded arcs. attachView copies the shadow color, alpha, widths and corner radii from
 * ShapeData into private fields. setSize or invalidateShape then runs recalculate, which clamps
 * the radii and rebuilds the corner paths, the clip band and the shadow layers. Each frame must
 * call beginDraw before the content is drawn and draw after it, because eraseCorners and
 * drawShadow each restore one of the two saves beginDraw makes. One Paint serves both passes, so
 * each pass sets its own style, and eraseCorners clears the transfer mode it installs.
 */
package shape.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.View
import shape.data.ShapeData
import kotlin.math.min

/** 形状绘制器 */
class ShapeDrawer {

    /**
     * Replaced by attachView and read only by refreshFromData, so later changes to its fields have
     * no effect until attachView runs again.
     */
    var shapeData = ShapeData()

    private var view: View? = null
    private var width = 0
    private var height = 0
    /**
     * Half of strokeWidth, set in setSize; every rectangle is inset by it so the stroke stays
     * inside the view.
     */
    private var strokeHalfWidth = 0f
    private var cornerRadius = 0f
    private var topLeftRadius = 0f
    private var topRightRadius = 0f
    private var bottomLeftRadius = 0f
    private var bottomRightRadius = 0f
    private var paddingLeft = 0f
    private var paddingRight = 0f
    private var paddingTop = 0f
    private var paddingBottom = 0f

    // 圆角左上
    private var topLeftPath = Path()

    // 圆角左下
    private var bottomLeftPath = Path()

    // 圆角右上
    private var topRightPath = Path()

    // 圆角右下
    private var bottomRightPath = Path()
    /**
     * Holds only the corner paths whose radius is above zero and is rebuilt on each recalculate;
     * the four Path objects are reset and reused.
     */
    private var cornerPaths = mutableListOf<Path>()
    private var arcBounds = RectF()

    // 填充画笔
    private var paint = Paint()
    private var fillColor = Color.WHITE
    /**
     * Fixed at 1, so each shadow layer is a one-pixel stroke and the layers sit one pixel apart.
     */
    private var strokeWidth = 1f

    // 最大半径
    private var maxRadius = 0f
    private var maxPadding = 0f
    private var clipPath = Path()
    private var outerRect = RectF()
    private var innerRect = RectF()
    private var shadowRect = RectF()
    private var shadowPaths = mutableListOf<Path>()
    /**
     * Eight floats as x/y pairs in Path.addRoundRect order (top-left, top-right, bottom-right,
     * bottom-left), filled by buildOuterPath and reused by buildShadowLayers.
     */
    private var radii = FloatArray(0)
    private var shadowColor: Int = Color.GRAY
    private var alpha: Float = 0f
    private var shadowAlphas = mutableListOf<Int>()

    private fun applyShadowColor() {
        shadowColor = shapeData.shadowColor
        alpha = shapeData.shadowColorAlpha
        updateShadowAlpha()
    }


    private fun setupFillPaint() {
        paint.color = fillColor
        paint.isAntiAlias = true
        paint.strokeWidth = 0f
        paint.style = Paint.Style.FILL
    }

    /**
     * Copies data into fields and prepares the paint but builds no geometry; nothing is drawable
     * until setSize or invalidateShape runs recalculate.
     */
    private fun refreshFromData() {
        applyShadowColor()
        readCornerRadii()
        readPadding()
        setupFillPaint()
    }

    /**
     * The drawer's radii come from the shadow corner fields, not the shape corner fields.
     */
    private fun readCornerRadii() {
        cornerRadius = shapeData.shadowCornersRadius
        topLeftRadius = shapeData.shadowCornersTopLeftRadius
        bottomLeftRadius = shapeData.shadowCornersBottomLeftRadius
        topRightRadius = shapeData.shadowCornersTopRightRadius
        bottomRightRadius = shapeData.shadowCornersBottomRightRadius
    }

    private fun readPadding() {
        paddingLeft = shapeData.shadowLeftWidth
        paddingRight = shapeData.shadowRightWidth
        paddingTop = shapeData.shadowTopWidth
        paddingBottom = shapeData.shadowBottomWidth
    }

    /**
     * Order matters: updatePadding sets maxRadius before clampRadii uses it, clampRadii settles
     * the radii before both path builders read them, and buildOuterPath fills radii before
     * buildShadowLayers uses it.
     */
    private fun recalculate() {
        updateShadowAlpha()
        updatePadding()
        clampRadii()
        buildArcPaths()
        buildOuterPath()
        buildShadowLayers()
    }

    /**
     * Each path starts at the padded corner point, draws a line to the arc's start and sweeps 90
     * degrees toward the corner's other edge; filling closes it, covering the sliver between the
     * square corner and the arc. For top-left with paddings 10 and radius 8, the oval spans 10..26
     * and the arc runs from (18,10) to (10,18).
     */
    private fun buildArcPaths() {
        cornerPaths.clear()
        arcBounds.setEmpty()

        if (topLeftRadius > 0) {
            topLeftPath.reset()
            topLeftPath.moveTo(paddingLeft, paddingTop)
            arcBounds.set(
                paddingLeft,
                paddingTop,
                paddingLeft + topLeftRadius * 2,
                paddingTop + topLeftRadius * 2
            )
            topLeftPath.arcTo(arcBounds, 270f, -90f)
            cornerPaths.add(topLeftPath)
        }
        if (bottomLeftRadius > 0) {
            bottomLeftPath.reset()
            bottomLeftPath.moveTo(paddingLeft, height - paddingBottom)
            arcBounds.set(
                paddingLeft,
                height - paddingBottom - bottomLeftRadius * 2,
                paddingLeft + bottomLeftRadius * 2,
                height - paddingBottom
            )
            bottomLeftPath.arcTo(arcBounds, 180f, -90f)
            cornerPaths.add(bottomLeftPath)
        }

        if (topRightRadius > 0) {
            topRightPath.reset()
            topRightPath.moveTo(width - paddingRight, paddingTop)
            arcBounds.set(
                width - paddingRight - topRightRadius * 2,
                paddingTop,
                width - paddingRight,
                paddingTop + topRightRadius * 2
            )
            topRightPath.arcTo(arcBounds, 0f, -90f)
            cornerPaths.add(topRightPath)
        }

        if (bottomRightRadius > 0) {
            bottomRightPath.reset()
            bottomRightPath.moveTo(width - paddingRight, height - paddingBottom)
            arcBounds.set(
                width - paddingRight - bottomRightRadius * 2,
                height - paddingBottom - bottomRightRadius * 2,
                width - paddingRight,
                height - paddingBottom
            )
            bottomRightPath.arcTo(arcBounds, 90f, -90f)
            cornerPaths.add(bottomRightPath)
        }
    }

    /**
     * maxRadius is half the padded height: height 100 with top and bottom padding 10 gives 40, so
     * a cornerRadius of 60 becomes 40 on all four corners. A positive cornerRadius overrides the
     * per-corner values, and the clamped values overwrite the fields, so a later taller size keeps
     * them.
     */
    private fun clampRadii() {
        if (maxRadius > 0) {

            cornerRadius = min(cornerRadius, maxRadius)

            if (cornerRadius > 0) {
                topLeftRadius = cornerRadius
                bottomLeftRadius = cornerRadius
                topRightRadius = cornerRadius
                bottomRightRadius = cornerRadius
            } else {
                topLeftRadius = min(topLeftRadius, maxRadius)
                bottomLeftRadius = min(bottomLeftRadius, maxRadius)
                topRightRadius = min(topRightRadius, maxRadius)
                bottomRightRadius = min(bottomRightRadius, maxRadius)
            }
        } else {
            // When maxRadius is not positive, as before setSize, nothing is clamped.
            if (cornerRadius > 0) {
                topLeftRadius = cornerRadius
                bottomLeftRadius = cornerRadius
                topRightRadius = cornerRadius
                bottomRightRadius = cornerRadius
            }
        }
    }

    /**
     * The clip is the band between the stroke-inset view rectangle and the padded rounded
     * rectangle. The outer one is wound clockwise and the inner one counter-clockwise, so under
     * the default winding fill the inner area cancels and shadows stay off the content.
     */
    private fun buildOuterPath() {
        clipPath.reset()

        outerRect.set(
            strokeHalfWidth,
            strokeHalfWidth,
            width - strokeHalfWidth,
            height - strokeHalfWidth
        )
        clipPath.addRect(outerRect, Path.Direction.CW)

        innerRect.set(
            paddingLeft + strokeHalfWidth,
            paddingTop + strokeHalfWidth,
            width - paddingRight - strokeHalfWidth,
            height - paddingBottom - strokeHalfWidth
        )

        radii = floatArrayOf(
            topLeftRadius, topLeftRadius,
            topRightRadius, topRightRadius,
            bottomRightRadius, bottomRightRadius,
            bottomLeftRadius, bottomLeftRadius
        )
        clipPath.addRoundRect(innerRect, radii, Path.Direction.CCW)
    }


    /**
     * A shadow color carrying its own alpha replaces any alpha set earlier; only a fully opaque
     * color keeps it. Color.GRAY is opaque, so by default shadowColorAlpha 0.2 survives, while a
     * color alpha of 128 gives about 0.502.
     */
    private fun updateShadowAlpha() {
        val shadowColorAlpha = Color.alpha(shadowColor)
        if (shadowColorAlpha != 255) {
            alpha = (shadowColorAlpha / 255f)
        }
    }

    /**
     * Layers run from inset maxPadding out to the view edge, with alpha falling linearly to zero
     * at the edge: maxPadding 4 and alpha 0.2 give 51, 38, 25, 12, 0. With maxPadding 0 the single
     * layer's alpha is 0/0f, NaN, which toInt turns into 0.
     */
    private fun buildShadowLayers() {
        shadowPaths.clear()
        shadowAlphas.clear()
        for (i in maxPadding.toInt() downTo 0) {
            val path = Path()
            shadowRect.set(
                (i + strokeHalfWidth),
                (i + strokeHalfWidth),
                width - i - strokeHalfWidth,
                height - i - strokeHalfWidth
            )
            path.addRoundRect(shadowRect, radii, Path.Direction.CW)
            shadowPaths.add(path)
            shadowAlphas.add(((alpha * 255) * i / maxPadding).toInt())
        }
    }

    /**
     * Pushes the shadow widths into the view's own padding so content is laid out inside the
     * shadow band, with fractions truncated by toInt.
     */
    private fun updatePadding() {
        view?.setPadding(
            paddingLeft.toInt(),
            paddingTop.toInt(),
            paddingRight.toInt(),
            paddingBottom.toInt()
        )
        maxPadding = listOf(paddingLeft, paddingRight, paddingTop, paddingBottom).maxOrNull() ?: 0f
        maxRadius = (height - paddingTop - paddingBottom) / 2
    }

    /**
     * Call after any setter, since setters only store values until this or setSize recalculates.
     */
    fun invalidateShape() {
        recalculate()
        view?.invalidate()
    }

    /**
     * This makes two saves. The restore in eraseCorners pops the layer and composites the erase,
     * while drawShadow restores the first save, and with it the clip, after drawing.
     */
    fun beginDraw(canvas: Canvas) {
        canvas.save()
        canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null, Canvas.ALL_SAVE_FLAG)
    }

    /**
     * Switches the view to a software layer and copies the data in, but builds no geometry.
     */
    fun attachView(view: View?, attributeSetData: ShapeData) {
        shapeData = attributeSetData
        this.view = view
        this.view?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        refreshFromData()
    }

    /**
     * 绘制形状
     * @param canvas 画布
     */
    fun draw(canvas: Canvas) {

        eraseCorners(canvas)
        drawShadow(canvas)
    }

    /**
     * DST_OUT keeps the destination only where the source is transparent, so the opaque fill
     * clears the layer under each corner path. restore then pops the saveLayer from beginDraw,
     * compositing the trimmed layer, and the transfer mode is cleared so the shadow strokes draw
     * normally.
     */
    private fun eraseCorners(canvas: Canvas) {
        paint.color = fillColor
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        for (path in cornerPaths) {
            canvas.drawPath(path, paint)
        }
        canvas.restore()
        paint.xfermode = null
    }

    /**
     * Each layer's alpha replaces the alpha of shadowColor on the paint, so the color's own alpha
     * matters only through updateShadowAlpha.
     */
    private fun drawShadow(canvas: Canvas) {
        canvas.clipPath(clipPath)
        paint.color = shadowColor
        paint.strokeWidth = strokeWidth
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE

        shadowPaths.forEachIndexed { index, path ->
            paint.alpha = shadowAlphas[index]
            canvas.drawPath(path, paint)
        }
        canvas.restore()
    }

    fun setPaddingBottom(paddingBottom: Float): ShapeDrawer {
        this.paddingBottom = paddingBottom
        return this
    }

    fun setTopLeftRadius(topLeftRadius: Float): ShapeDrawer {
        this.topLeftRadius = topLeftRadius
        return this
    }

    fun setBottomRightRadius(bottomRightRadius: Float): ShapeDrawer {
        this.bottomRightRadius = bottomRightRadius
        return this
    }

    fun setPaddingLeft(paddingLeft: Float): ShapeDrawer {
        this.paddingLeft = paddingLeft
        return this
    }

    fun setTopRightRadius(topRightRadius: Float): ShapeDrawer {
        this.topRightRadius = topRightRadius
        return this
    }

    fun setCornerRadius(cornerRadius: Float): ShapeDrawer {
        this.cornerRadius = cornerRadius
        return this
    }

    /**
     * Clamps to 0..1, so 1.4 becomes 1; the next recalculate replaces the value if shadowColor is
     * not fully opaque.
     */
    fun setAlpha(alpha: Float): ShapeDrawer {
        if (alpha < 0) {
            this.alpha = 0f
        } else if (alpha > 1) {
            this.alpha = 1f
        } else {
            this.alpha = alpha
        }
        return this
    }

    fun setBottomLeftRadius(bottomLeftRadius: Float): ShapeDrawer {
        this.bottomLeftRadius = bottomLeftRadius
        return this
    }

    fun setShadowColor(shadowColor: Int): ShapeDrawer {
        this.shadowColor = shadowColor
        return this
    }

    /**
     * Until this runs, width and height are 0 and every path is built for an empty view.
     */
    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        this.strokeHalfWidth = strokeWidth / 2
        recalculate()
    }

    fun setPaddingRight(paddingRight: Float): ShapeDrawer {
        this.paddingRight = paddingRight
        return this
    }

    fun setPaddingTop(paddingTop: Float): ShapeDrawer {
        this.paddingTop = paddingTop
        return this
    }
}
