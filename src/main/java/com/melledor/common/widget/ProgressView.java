/*
 * Draws a pill-shaped horizontal bar: a rounded background stroke across the full width, a
 * foreground stroke whose end scales with mValue, and an optional rounded border. mValue is either
 * set directly by refreshProgress or driven by a ValueAnimator that runs linearly from 1 down to
 * 0. Each animation frame stores the animated value and redraws, and when the animation ends the
 * view hides itself. startProgress makes the view visible, sets the duration and restarts the
 * animator, and detaching from the window ends it.
 */
package com.melledor.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

/**
 * 单一的进度条
 */

public class ProgressView extends View {
    public Paint mPaint;
    public Paint mBorderPaint;
    public float mWidth;
    public float mHeight;

    public float mValue;

    /**
     * ARGB value: black with alpha 0x99, so the track is semi-transparent.
     */
    public int backgroundColor=0x99000000;
    public int foregroundColor=Color.WHITE;
    public int borderColor=  Color.TRANSPARENT;
    public int borderWith=  0;


    public int mDuration;
    public ValueAnimator mAnimator;
    public ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener;
    public Animator.AnimatorListener mAnimatorListener;
    public static final int DEFAULT_DURATION = 1000;
    public PorterDuffXfermode xfermode;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mDuration = DEFAULT_DURATION;
        mAnimator = new ValueAnimator();

        // Replaces the animator created just above; animating from 1 to 0 makes the bar shrink
        // from full to empty.
        mAnimator = ValueAnimator.ofFloat(1,0);
        mAnimator.setInterpolator(new LinearInterpolator());
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mValue=(Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        };

        mAnimatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hides the bar once the countdown completes normally.
                setVisibility(GONE);
            }
        };


    }

    private void startAnimation() {
        // Clearing the listeners first keeps repeated starts from registering the same listeners
        // twice.
        stopAnimation();
        if (mAnimator != null) {
            mAnimator.addUpdateListener(mAnimatorUpdateListener);
            mAnimator.addListener(mAnimatorListener);
            mAnimator.start();
        }
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.removeUpdateListener(mAnimatorUpdateListener);
            mAnimator.removeListener(mAnimatorListener);
            // Listeners are removed before end(), so forcing the end here neither pushes a final
            // value nor triggers the hide.
            mAnimator.end();
        }
    }

    /**
     * Expects "r-g-b" decimal components, e.g. "255-128-0" gives Color.rgb(255, 128, 0); a null
     * string, a missing part or a non-number falls back to black.
     */
    public int getColor(String color) {
        try {
            int r = Integer.parseInt(color.split("-")[0]);
            int g = Integer.parseInt(color.split("-")[1]);
            int b = Integer.parseInt(color.split("-")[2]);
            return Color.rgb(r, g, b);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Color.rgb(0, 0, 0);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int sc = canvas.save();

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND); //使图形和线条的端点以半圆的形式结束
        // With a stroke as thick as the view and round caps, each line becomes a capsule whose
        // caps reach half the height past its endpoints.
        mPaint.setStrokeWidth(mHeight); //设置线条宽度为控件高度

        mPaint.setColor(backgroundColor);
        // Endpoints are inset by h/2 so the caps fill exactly 0..w; e.g. w=200, h=20 draws from 10
        // to 190 and covers the whole width.
        canvas.drawLine(mHeight / 2, mHeight / 2, mWidth - mHeight / 2, mHeight / 2, mPaint);

        mPaint.setColor(foregroundColor);
        // End x is mValue * (w - h/2); with w=200, h=20 and mValue=0.5 the line runs from 10 to
        // 95.
        canvas.drawLine(mHeight / 2, mHeight / 2,  mValue * (mWidth - mHeight / 2), mHeight / 2, mPaint);



        if (borderWith > 0) {
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStrokeWidth(borderWith);
            mBorderPaint.setColor(borderColor);
            // The rect is inset by half the stroke so the border stays inside the view; integer
            // division means a width of 3 insets by 1. A corner radius of h/2 matches the capsule
            // ends.
            canvas.drawRoundRect(borderWith / 2, borderWith / 2, mWidth - borderWith / 2, mHeight - borderWith / 2, mHeight / 2, mHeight / 2, mBorderPaint);
        }

        canvas.restoreToCount(sc);//恢复画布状态
    }


    //刷新进度
    public void refreshProgress(float value) {
        // The value is a fraction of the track: 1 fills it, and 0.5 reaches about halfway.
        this.mValue=value;
        invalidate();
    }

    //按时长从满到空播放进度动画，结束后隐藏
    public void startProgress(int duration) {
        setVisibility(VISIBLE);
        // The duration is in milliseconds, as ValueAnimator expects.
        mAnimator.setDuration(duration);
        startAnimation();
    }


}
