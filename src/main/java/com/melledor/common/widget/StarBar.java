/*
 * Draws STAR_COUNT stars in a row as grey outlines, then paints each star's filled part over it.
 * The filled part is clipped to the share of the mark that falls on that star. onMeasure asks for
 * 20dp stars. onDraw fits the stars to whatever size the view is actually given. All stars are
 * drawn from one Path that buildStar rebuilds for each star position.
 */
package com.melledor.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 星级控件: three stars side by side, filled from the left up to the star mark (1.5 fills one and
 * a half stars).
 */
public class StarBar extends View {

    private static final int STAR_COUNT = 3;

    private float mStarMark = 0f;
    private final Paint mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStarPath = new Path();

    public StarBar(Context context) {
        this(context, null);
    }

    public StarBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mEmptyPaint.setColor(Color.parseColor("#D8D8D8"));
        mFillPaint.setColor(Color.parseColor("#FFC400"));
    }

    public void setStarMark(float starMark) {
        mStarMark = starMark;
        invalidate();
    }

    /**
     * The whole-number form fills that many stars completely.
     */
    public void setStarMark(int starMark) {
        setStarMark((float) starMark);
    }

    public float getStarMark() {
        return mStarMark;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap content: 20dp stars with a quarter-star gap.
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        // At density 2 the size is 40, so the width is 3 * 40 + 2 * 40 / 4 = 140 px plus padding.
        // The height is 40 px plus padding.
        int width = STAR_COUNT * size + (STAR_COUNT - 1) * size / 4 + getPaddingLeft() + getPaddingRight();
        int height = size + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The star size fits both the height and the width (three stars and two gaps of a quarter).
        float size = Math.min(height, width / (STAR_COUNT + (STAR_COUNT - 1) / 4f));
        float gap = size / 4f;
        float top = getPaddingTop() + (height - size) / 2f;
        for (int i = 0; i < STAR_COUNT; i++) {
            float left = getPaddingLeft() + i * (size + gap);
            buildStar(left, top, size);
            // The empty star is always drawn underneath, so the unfilled part of a partly filled
            // star still shows grey.
            canvas.drawPath(mStarPath, mEmptyPaint);
            // For a mark of 1.5, star 0 gets 1, star 1 gets 0.5 and star 2 gets -0.5 clamped to 0.
            // Marks above 3 fill every star, and negative marks fill none.
            float fill = Math.max(0f, Math.min(1f, mStarMark - i));
            if (fill > 0f) {
                // save and restore keep the clip to this one star. Without them, each later star
                // would be clipped to the previous star's rectangle.
                canvas.save();
                canvas.clipRect(left, top, left + size * fill, top + size);
                canvas.drawPath(mStarPath, mFillPaint);
                canvas.restore();
            }
        }
    }

    /**
     * A five-pointed star inside the square at left/top with the given side.
     */
    private void buildStar(float left, float top, float size) {
        mStarPath.reset();
        float cx = left + size / 2f;
        float cy = top + size / 2f;
        float outer = size / 2f;
        float inner = outer * 0.4f;
        // Ten points 36 degrees apart start at the top. Even points lie on the outer radius and
        // odd points on the inner one at 0.4 of it, which gives five tips.
        for (int i = 0; i < 10; i++) {
            double angle = Math.toRadians(-90 + i * 36);
            float r = i % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                mStarPath.moveTo(x, y);
            } else {
                mStarPath.lineTo(x, y);
            }
        }
        mStarPath.close();
    }
}
