/*
 * Offsets are set for each item from its adapter position and worked out again on every call.
 */
package com.melledor.hippo.ui.mycourse.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

import app.utils2.ScreenUtils

/**
 * Spacing around the unit test report cards: the header card sits flush at the top, every later
 * card keeps a gap above it, and all cards keep the same side margins.
 */
class TestReportItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = ScreenUtils.dp2px(12f)
        // Only adapter position 0 loses the top gap; an item with no position (-1) keeps the gap.
        val top = if (parent.getChildAdapterPosition(view) == 0) 0 else space
        outRect.set(space, top, space, 0)
    }
}
