// Stand-in for SVGAPlayer-Android's protobuf ShapeEntity (com.opensource.svgaplayer.proto, not served
// here): only the enums app/svga/shape/ShapeSwitchMaps indexes.
package com.opensource.svgaplayer.proto;

public final class ShapeEntity {

    public enum ShapeType {
        SHAPE, RECT, ELLIPSE, KEEP
    }

    public static final class ShapeStyle {

        public enum LineCap {
            LineCap_BUTT, LineCap_ROUND, LineCap_SQUARE
        }

        public enum LineJoin {
            LineJoin_MITER, LineJoin_ROUND, LineJoin_BEVEL
        }
    }
}
