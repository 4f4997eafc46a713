// Stand-in for Y_DividerItemDecoration (com.yanyusong.y_divideritemdecoration, not served here): the
// lines drawn around one item (the app sets top and bottom lines only).
package com.yanyusong.y_divideritemdecoration;

/**
 * It holds top and bottom lines only; the library's Y_Divider also carries left and right lines.
 */
public class Y_Divider {

    /** One side line: colour, thickness and the insets at its two ends, in dp. */
    static class SideLine {
        final int color;
        final float widthDp;
        final float startPaddingDp;
        final float endPaddingDp;

        SideLine(int color, float widthDp, float startPaddingDp, float endPaddingDp) {
            this.color = color;
            this.widthDp = widthDp;
            this.startPaddingDp = startPaddingDp;
            this.endPaddingDp = endPaddingDp;
        }
    }

    final SideLine topSideLine;
    final SideLine bottomSideLine;

    Y_Divider(SideLine topSideLine, SideLine bottomSideLine) {
        this.topSideLine = topSideLine;
        this.bottomSideLine = bottomSideLine;
    }
}
