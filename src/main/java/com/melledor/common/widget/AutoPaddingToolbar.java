/*
 * Adds the status bar height to the top padding of a Toolbar once, when it is constructed, and
 * keeps the left, right and bottom padding as they were.
 */
package com.melledor.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class AutoPaddingToolbar extends Toolbar {

    public AutoPaddingToolbar(Context context) {
        // The shorter constructors chain down to the three-argument one, so the padding is added
        // only once for each instance.
        this(context,null);
    }

    public AutoPaddingToolbar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoPaddingToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setPadding(context);
    }

    private void setPadding(Context context) {
        //获取status_bar_height资源的ID
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the platform dimension is not found, the identifier is 0 and nothing is added to the
        // top padding.
        int statusBarHeight = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
        setPadding(getPaddingLeft(), getPaddingTop() + statusBarHeight, getPaddingRight(), getPaddingBottom());
    }
}
