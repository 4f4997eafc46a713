// Stand-in for Y_DividerItemDecoration (com.yanyusong.y_divideritemdecoration, not served here): a
// RecyclerView.ItemDecoration that asks getDivider(position) for each item, reserves the space of its
// top/bottom lines and draws them in their colour, inset by the start/end paddings (all sizes in dp).
package com.yanyusong.y_divideritemdecoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class Y_DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Y_DividerItemDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
    }

    public abstract Y_Divider getDivider(int itemPosition);

    private int px(float dp) {
        return (int) (dp * density + 0.5f);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Y_Divider divider = getDivider(position);
        if (divider == null) {
            return;
        }
        outRect.set(0,
                divider.topSideLine == null ? 0 : px(divider.topSideLine.widthDp),
                0,
                divider.bottomSideLine == null ? 0 : px(divider.bottomSideLine.widthDp));
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            Y_Divider divider = getDivider(position);
            if (divider == null) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            Y_Divider.SideLine top = divider.topSideLine;
            if (top != null) {
                int bottom = child.getTop() - params.topMargin;
                drawLine(c, top, child, bottom - px(top.widthDp), bottom);
            }
            Y_Divider.SideLine bottomLine = divider.bottomSideLine;
            if (bottomLine != null) {
                int topEdge = child.getBottom() + params.bottomMargin;
                drawLine(c, bottomLine, child, topEdge, topEdge + px(bottomLine.widthDp));
            }
        }
    }

    private void drawLine(Canvas c, Y_Divider.SideLine line, View child, int top, int bottom) {
        paint.setColor(line.color);
        c.drawRect(child.getLeft() + px(line.startPaddingDp), top,
                child.getRight() - px(line.endPaddingDp), bottom, paint);
    }
}
