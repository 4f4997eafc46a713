/*
 * Holds the settings for one shape as plain mutable fields. ShapeDataParser fills them from view
 * attributes, and ShapeDrawer reads only the shadow color, alpha, widths and corner radii.
 */
package shape.data

import android.graphics.Color

class ShapeData {
    /**
     * These initial values differ from the parser's fallbacks (0, or 48dp for sizeHeight), so an
     * object built without attributes keeps them.
     */
    var shapeType = -1
    var solidColor = -1
    /**
     * The parser fills strokeSpacing, extraX and extraY with the pressed, disabled and normal
     * selector colors respectively.
     */
    var strokeSpacing = Color.TRANSPARENT
    var extraX = Color.TRANSPARENT
    var extraY = Color.TRANSPARENT
    var cornersRadius = 0f
    var cornersTopLeftRadius = 0f
    var cornersTopRightRadius = 0f
    var cornersBottomLeftRadius = 0f
    var cornersBottomRightRadius = 0f
    var strokeWidth = -1
    var strokeDashWidth = 0f
    var strokeDashGap = 0f
    var strokeColor = -1
    var sizeWidth = -1
    var sizeHeight = -1
    var gradientAngle = -1
    var gradientCenterX = 0
    var gradientCenterY = 0
    var gradientRadius = 0
    var gradientStartColor = -1
    var gradientCenterColor = -1
    var gradientEndColor = -1
    var gradientType = 0
    var gradientUseLevel = false
    var useSelector = false
    var showShadow = false
    var shadowColor = Color.GRAY
    var shadowColorAlpha = 0.2f
    var shadowLeftWidth = 0f
    var shadowTopWidth = 0f
    var shadowRightWidth = 0f
    var shadowBottomWidth = 0f
    var shadowCornersRadius = 0f
    var shadowCornersTopLeftRadius = 0f
    var shadowCornersTopRightRadius = 0f
    var shadowCornersBottomLeftRadius = 0f
    var shadowCornersBottomRightRadius = 0f
}
