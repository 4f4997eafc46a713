/*
 * Re-exports the ShapeView styleable array and its attribute indexes from the R class of the
 * common module, so code here can read them without importing that R class. The values are copied
 * from R when the nested object is first used. Each index is a position inside the ShapeView array
 * and only means something together with it. The attributes form groups: shape type and fill,
 * selector colours, corner radii, stroke, size, gradient, and shadow.
 */
package shape

import app.common.R

/**
 * Names the ShapeView styleable (res/values/attrs_uibase.xml) for ShapeDataParser.
 */
object AppResources {

    object ShapeViewStyleable {
        /**
         * Pass this array to obtainStyledAttributes; the typed array it returns is indexed by the
         * values below.
         */
        val ShapeView: IntArray = R.styleable.ShapeView
        val ShapeView_shapeType = R.styleable.ShapeView_shapeType
        val ShapeView_shapeSolidColor = R.styleable.ShapeView_shapeSolidColor
        /**
         * Selector colours for the pressed, disabled and normal states.
         */
        val ShapeView_shapeSelectorPressedColor = R.styleable.ShapeView_shapeSelectorPressedColor
        val ShapeView_shapeSelectorDisableColor = R.styleable.ShapeView_shapeSelectorDisableColor
        val ShapeView_shapeSelectorNormalColor = R.styleable.ShapeView_shapeSelectorNormalColor
        /**
         * One radius for all corners, followed by one radius per corner.
         */
        val ShapeView_shapeCornersRadius = R.styleable.ShapeView_shapeCornersRadius
        val ShapeView_shapeCornersTopLeftRadius = R.styleable.ShapeView_shapeCornersTopLeftRadius
        val ShapeView_shapeCornersTopRightRadius = R.styleable.ShapeView_shapeCornersTopRightRadius
        val ShapeView_shapeCornersBottomLeftRadius = R.styleable.ShapeView_shapeCornersBottomLeftRadius
        val ShapeView_shapeCornersBottomRightRadius = R.styleable.ShapeView_shapeCornersBottomRightRadius
        /**
         * Stroke width, dash width, dash gap and colour.
         */
        val ShapeView_shapeStrokeWidth = R.styleable.ShapeView_shapeStrokeWidth
        val ShapeView_shapeStrokeDashWidth = R.styleable.ShapeView_shapeStrokeDashWidth
        val ShapeView_shapeStrokeDashGap = R.styleable.ShapeView_shapeStrokeDashGap
        val ShapeView_shapeStrokeColor = R.styleable.ShapeView_shapeStrokeColor
        /**
         * Explicit width and height of the shape.
         */
        val ShapeView_shapeSizeWidth = R.styleable.ShapeView_shapeSizeWidth
        val ShapeView_shapeSizeHeight = R.styleable.ShapeView_shapeSizeHeight
        /**
         * Gradient angle, centre, radius, three colours, type and use-level flag.
         */
        val ShapeView_shapeGradientAngle = R.styleable.ShapeView_shapeGradientAngle
        val ShapeView_shapeGradientCenterX = R.styleable.ShapeView_shapeGradientCenterX
        val ShapeView_shapeGradientCenterY = R.styleable.ShapeView_shapeGradientCenterY
        val ShapeView_shapeGradientGradientRadius = R.styleable.ShapeView_shapeGradientGradientRadius
        val ShapeView_shapeGradientStartColor = R.styleable.ShapeView_shapeGradientStartColor
        val ShapeView_shapeGradientCenterColor = R.styleable.ShapeView_shapeGradientCenterColor
        val ShapeView_shapeGradientEndColor = R.styleable.ShapeView_shapeGradientEndColor
        val ShapeView_shapeGradientType = R.styleable.ShapeView_shapeGradientType
        val ShapeView_shapeGradientUseLevel = R.styleable.ShapeView_shapeGradientUseLevel
        val ShapeView_shapeUseSelector = R.styleable.ShapeView_shapeUseSelector
        /**
         * Shadow switch, colour and alpha, width on each side, and corner radii.
         */
        val ShapeView_showShadow = R.styleable.ShapeView_showShadow
        val ShapeView_shadowColor = R.styleable.ShapeView_shadowColor
        val ShapeView_shadowColorAlpha = R.styleable.ShapeView_shadowColorAlpha
        val ShapeView_shadowLeftWidth = R.styleable.ShapeView_shadowLeftWidth
        val ShapeView_shadowTopWidth = R.styleable.ShapeView_shadowTopWidth
        val ShapeView_shadowRightWidth = R.styleable.ShapeView_shadowRightWidth
        val ShapeView_shadowBottomWidth = R.styleable.ShapeView_shadowBottomWidth
        val ShapeView_shadowCornersRadius = R.styleable.ShapeView_shadowCornersRadius
        val ShapeView_shadowCornersTopLeftRadius = R.styleable.ShapeView_shadowCornersTopLeftRadius
        val ShapeView_shadowCornersTopRightRadius = R.styleable.ShapeView_shadowCornersTopRightRadius
        val ShapeView_shadowCornersBottomLeftRadius = R.styleable.ShapeView_shadowCornersBottomLeftRadius
        val ShapeView_shadowCornersBottomRightRadius = R.styleable.ShapeView_shadowCornersBottomRightRadius
    }
}
