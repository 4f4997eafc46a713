// Stand-in for Y_DividerItemDecoration (com.yanyusong.y_divideritemdecoration, not served here): builds
// the Y_Divider of one item. A builder with no line set gives a divider that draws nothing.
package com.yanyusong.y_divideritemdecoration;

import androidx.annotation.ColorInt;

/**
 * Only top and bottom lines can be set; the library's builder also has setLeftSideLine and
 * setRightSideLine.
 */
public class Y_DividerBuilder {

    private Y_Divider.SideLine topSideLine;
    private Y_Divider.SideLine bottomSideLine;

    public Y_DividerBuilder setTopSideLine(boolean isHave, @ColorInt int color, float widthDp,
                                           float startPaddingDp, float endPaddingDp) {
        topSideLine = isHave ? new Y_Divider.SideLine(color, widthDp, startPaddingDp, endPaddingDp) : null;
        return this;
    }

    public Y_DividerBuilder setBottomSideLine(boolean isHave, @ColorInt int color, float widthDp,
                                              float startPaddingDp, float endPaddingDp) {
        bottomSideLine = isHave ? new Y_Divider.SideLine(color, widthDp, startPaddingDp, endPaddingDp) : null;
        return this;
    }

    public Y_Divider create() {
        return new Y_Divider(topSideLine, bottomSideLine);
    }
}
