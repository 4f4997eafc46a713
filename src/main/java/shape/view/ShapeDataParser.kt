/*
 * Reads a view's ShapeView styled attributes into a fresh ShapeData, one field per attribute,
 * resolving dimensions to whole pixels with the current display density. fromAttributes obtains
 * the typed array, reads every value with its own fallback, then recycles the array before
 * returning, so nothing keeps it afterwards. When no attribute set is given, the returned object
 * keeps ShapeData's own initial values instead of the fallbacks used here.
 */
package shape.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import shape.AppResources
import shape.data.ShapeData

class ShapeDataParser {

    // transparent white
    private val defaultColor = 0x00FFFFFF
    /**
     * Fallback for the three selector colors when their attributes are absent.
     */
    private val defaultSelectorColor = Color.parseColor("#20000000")

    /**
     * Builds a new ShapeData on each call, which the caller then owns.
     */
    fun fromAttributes(context: Context, attrs: AttributeSet?): ShapeData {
        val data = ShapeData()

        // With null attrs the result holds ShapeData's initial values: shapeType, strokeWidth and
        // sizeHeight stay -1 rather than becoming 0, 0 and 48dp.
        if (attrs == null) {
            return data
        }

        val typedArray = context.obtainStyledAttributes(
            attrs,
            AppResources.ShapeViewStyleable.ShapeView
        )

        // getInt returns the attribute's integer or enum value, or 0 when it is absent.
        data.shapeType = typedArray.getInt(
            AppResources.ShapeViewStyleable.ShapeView_shapeType,
            0
        )
        data.solidColor = typedArray.getColor(
            AppResources.ShapeViewStyleable.ShapeView_shapeSolidColor,
            defaultColor
        )
        // The pressed, disabled and normal selector colors land in strokeSpacing, extraX and
        // extraY in that order, and code reading them must use that mapping.
        data.strokeSpacing = typedArray.getColor(
            AppResources.ShapeViewStyleable.ShapeView_shapeSelectorPressedColor,
            defaultSelectorColor
        )
        data.extraX = typedArray.getColor(
            AppResources.ShapeViewStyleable.ShapeView_shapeSelectorDisableColor,
            defaultSelectorColor
        )
        data.extraY = typedArray.getColor(
            AppResources.ShapeViewStyleable.ShapeView_shapeSelectorNormalColor,
            defaultSelectorColor
        )
        // getDimensionPixelSize resolves the dimension to an integer pixel size, so fractional
        // pixels are lost before toFloat.
        data.cornersRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeCornersRadius,
            0
        ).toFloat()
        data.cornersTopLeftRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeCornersTopLeftRadius,
            0
        ).toFloat()
        data.cornersTopRightRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeCornersTopRightRadius,
            0
        ).toFloat()
        data.cornersBottomLeftRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeCornersBottomLeftRadius,
            0
        ).toFloat()
        data.cornersBottomRightRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeCornersBottomRightRadius,
            0
        ).toFloat()
        data.strokeWidth = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeStrokeWidth,
            0
        )
        data.strokeDashWidth = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeStrokeDashWidth,
            0
        ).toFloat()
        data.strokeDashGap = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeStrokeDashGap,
            0
        ).toFloat()
        data.strokeColor = typedArray.getColor(
            AppResources.ShapeViewStyleable.ShapeView_shapeStrokeColor,
            defaultColor
        )
        // A missing width resolves to 0 while a missing height resolves to 48dp, so the two size
        // fallbacks are not symmetric.
        data.sizeWidth = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeSizeWidth, 0
        )
        data.sizeHeight = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeSizeHeight,
            dpToPx(context, 48f)
        )
        // The angle is read as a float and truncated toward zero: 45.7 becomes 45, and the absent
        // value -1f stays -1.
        data.gradientAngle = typedArray.getFloat(
            AppResources.ShapeViewStyleable.ShapeView_shapeGradientAngle,
            -1f
        ).toInt()
        data.gradientCenterX = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeGradientCenterX,
            0
        )
        data.gradientCenterY = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeGradientCenterY,
            0
        )
        data.gradientRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shapeGradientGradientRadius,
            0
        )
        // The three gradient colors fall back to -1, the same value ShapeData starts with, so an
        // unset color reads the same as a color whose int value is -1.
        data.gradientStartColor = typedArray.getColor(
            AppResources.ShapeViewStyleable.ShapeView_shapeGradientStartColor,
            -1
        )
        data.gradientCenterColor = typedArray.getColor(
            AppResources.ShapeViewStyleable.ShapeView_shapeGradientCenterColor,
            -1
        )
        data.gradientEndColor = typedArray.getColor(
            AppResources.ShapeViewStyleable.ShapeView_shapeGradientEndColor,
            -1
        )
        data.gradientType = typedArray.getInt(
            AppResources.ShapeViewStyleable.ShapeView_shapeGradientType,
            0
        )
        data.gradientUseLevel = typedArray.getBoolean(
            AppResources.ShapeViewStyleable.ShapeView_shapeGradientUseLevel,
            false
        )
        data.useSelector = typedArray.getBoolean(
            AppResources.ShapeViewStyleable.ShapeView_shapeUseSelector,
            false
        )
        data.showShadow = typedArray.getBoolean(
            AppResources.ShapeViewStyleable.ShapeView_showShadow,
            false
        )
        data.shadowColor = typedArray.getColor(
            AppResources.ShapeViewStyleable.ShapeView_shadowColor,
            Color.GRAY
        )
        // Stored as given, with no range check here.
        data.shadowColorAlpha = typedArray.getFloat(
            AppResources.ShapeViewStyleable.ShapeView_shadowColorAlpha,
            0.2f
        )
        // ShapeDrawer uses the four shadow widths as its padding, so each one also insets the
        // view's content.
        data.shadowLeftWidth = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shadowLeftWidth,
            0
        ).toFloat()
        data.shadowTopWidth = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shadowTopWidth,
            0
        ).toFloat()
        data.shadowRightWidth = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shadowRightWidth,
            0
        ).toFloat()
        data.shadowBottomWidth = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shadowBottomWidth,
            0
        ).toFloat()
        data.shadowCornersRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shadowCornersRadius,
            0
        ).toFloat()
        data.shadowCornersTopLeftRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shadowCornersTopLeftRadius,
            0
        ).toFloat()
        data.shadowCornersTopRightRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shadowCornersTopRightRadius,
            0
        ).toFloat()
        data.shadowCornersBottomLeftRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shadowCornersBottomLeftRadius,
            0
        ).toFloat()
        data.shadowCornersBottomRightRadius = typedArray.getDimensionPixelSize(
            AppResources.ShapeViewStyleable.ShapeView_shadowCornersBottomRightRadius,
            0
        ).toFloat()

        // Recycling hands the typed array back to the framework for reuse, so it must follow the
        // last read and the array must not be touched afterwards.
        typedArray.recycle()
        return data
    }

    /**
     * Converts dp to pixels, rounding to the nearest integer by adding 0.5 before truncating: 48dp
     * at density 1.33 gives 63.84 + 0.5 = 64.34, so 64 px.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }
}
