/*
 * Draws a ring progress bar: a background arc that spans the configured maximum angle, and a
 * foreground arc that sweeps a fraction of it. XML attributes set the radius, stroke, colors,
 * inner margin and maximum angle. The view then works in layout order: onMeasure sizes itself from
 * the radius and angle, onSizeChanged builds the arc rectangles and the start angle, and onDraw
 * uses them. Progress is kept as a fraction from 0 to 1, which setProgress updates.
 */
package com.melledor.common.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.common.R;

public class CircleProgress extends View {

    public Context mContext;

    public Paint mProgressBgPaint, mProgressPaint;

    /**
     * The fraction of mMaxAngle to fill; for example 0.3 fills 30 percent of the sweep.
     */
    public float mProgress;//当前进度（小数）
    /**
     * The divisor that turns raw progress values into mProgress; setProgress also clamps to it.
     */
    public int mMaxProgress = 100;

    public float mLastTimeProgress = 0f;//上一次的进度

    public int mRadius;//半径
    public int mStrokeWidth;//进度条宽度
    public int mProgressColor;//进度条颜色
    public int mProgressBackgroundColor;//进度条背景颜色

    public int mProgressToBgMargin;//进度条与背景的间距

    public int mStartAngle;//开始角度
    /**
     * The sweep of the whole ring in degrees. At 360 it is a full circle; smaller values leave a
     * gap centred at the bottom.
     */
    public int mMaxAngle;//最大角度

    public RectF mProgressBgRectF, mProgressRectF;
    public ValueAnimator mAnimator;
    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initAttr(attrs);
        initPaint();
    }

    /**
     * 初始化自定义属性
     *
     * @param attrs
     */
    private void initAttr(AttributeSet attrs) {
        TypedArray attributes = mContext.obtainStyledAttributes(attrs, R.styleable.CircleProgress);
        // mMaxProgress still holds its default of 100 here, so an XML progress of 40 becomes 0.4.
        mProgress = attributes.getFloat(R.styleable.CircleProgress_progress, 0f) / mMaxProgress;
        mStrokeWidth = attributes.getDimensionPixelOffset(R.styleable.CircleProgress_progress_stroke, 0);
        mRadius = attributes.getDimensionPixelOffset(R.styleable.CircleProgress_radius, 0);
        mProgressColor = attributes.getColor(R.styleable.CircleProgress_progress_color, Color.BLACK);
        mProgressBackgroundColor = attributes.getColor(R.styleable.CircleProgress_progress_background_color, Color.RED);
        mProgressToBgMargin = attributes.getDimensionPixelOffset(R.styleable.CircleProgress_progress_to_bg_margin, 0);
        mMaxAngle = attributes.getInteger(R.styleable.CircleProgress_progress_max_angle, 360);
        attributes.recycle();

    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        mProgressBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressBgPaint.setStrokeWidth(mStrokeWidth);
        mProgressBgPaint.setColor(Color.parseColor("#333333"));
        mProgressBgPaint.setStyle(Paint.Style.STROKE);
        mProgressBgPaint.setStrokeCap(Paint.Cap.ROUND);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The foreground stroke is narrower by the margin on both sides so it sits inside the
        // background band; a stroke of 20 with a margin of 4 gives 12.
        mProgressPaint.setStrokeWidth(mStrokeWidth - mProgressToBgMargin * 2);
        mProgressPaint.setColor(Color.parseColor("#333333"));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //设置背景画笔
        mProgressBgPaint.setColor(mProgressBackgroundColor);
        //绘制背景
        canvas.drawArc(mProgressRectF, mStartAngle, mMaxAngle, false, mProgressBgPaint);

        //设置前景画笔
        mProgressPaint.setColor(mProgressColor);
        //绘制前景
        canvas.drawArc(mProgressRectF, mStartAngle, mProgress * mMaxAngle, false, mProgressPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width comes only from the radius; the measure spec that the parent passes in is not
        // used.
        int width = mRadius * 2;//得到View的宽度
        int height;
        //根据角度得到View的高度
        if (mMaxAngle <= 180) {
            // An arc of 180 degrees or less needs only the upper half plus the stroke: radius 100
            // and stroke 10 give 110.
            height = width / 2 + mStrokeWidth;
        } else if (mMaxAngle == 360) {
            height = width;//当角度等于360的时候,高度就等于宽度
        } else {
            //超出180度部分的一半
            double padding = (mMaxAngle - 180) / 2;
            //弧度
            double radians = Math.toRadians(padding);
            //半径加上圆心以下部分的高度
            double sin = Math.sin(radians);
            // With radius 100, stroke 10 and angle 270: sin 45° is about 0.707, so 70.7 + 100 + 10
            // truncates to 180.
            int padding1 = (int) (sin * mRadius + mRadius + mStrokeWidth);
            height = padding1;
        }
        //设置计算后的宽高
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //进度条背景圆形的范围
        mProgressBgRectF = new RectF(mStrokeWidth / 2.0f, mStrokeWidth / 2.0f, w - mStrokeWidth / 2.0f, w - mStrokeWidth / 2.0f);
        //前景圆形的范围,距离背景设置的外边距,因为防止和背景重叠
        mProgressRectF = new RectF(mStrokeWidth / 2.0f + mProgressToBgMargin, mStrokeWidth / 2.0f + mProgressToBgMargin, w - mStrokeWidth / 2.0f - mProgressToBgMargin, w - mStrokeWidth / 2.0f - mProgressToBgMargin);
        //设置开始的角度
        if (mMaxAngle == 360) {
            // Canvas angles run clockwise from three o'clock, so -90 starts a full ring at the
            // top.
            mStartAngle = -90;
        } else {
            // This centres the gap on the bottom (90°). For 270 the start is 135 and the end is
            // 405, which is the same as 45.
            mStartAngle = 90 + (360 - mMaxAngle) / 2;
        }
    }

    public void setMax(int max) {
        mMaxProgress = max;
    }

    /**
     * 设置当前进度
     *
     * @param progress 当前进度
     */
    public void setProgress(int progress) {
        // Only values above the maximum are clamped; for example 150 with a maximum of 100 becomes
        // a full ring.
        if (progress > mMaxProgress) {
            progress = mMaxProgress;
        }
        mProgress = (float) (progress * 1.0 / mMaxProgress);
        // postInvalidate allows this method to be called from threads other than the UI thread.
        postInvalidate();
    }


}
