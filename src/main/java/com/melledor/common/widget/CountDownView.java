/*
 * Moves a stored timestamp forward by 1000 once per second and reports each new value to a
 * listener. A Runnable that reposts itself on a Handler drives the ticks. start sets the base
 * value and begins ticking, and stop cancels it. Attaching and detaching the window resume and
 * pause the ticks while isStarted stays set.
 */
package com.melledor.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.lang.ref.WeakReference;

/**
 * 倒计时控件
 */

public class CountDownView extends AppCompatTextView {

    public Context mContext;
    public OnCountdownListener mOnCountdownListener;
    public long mCurTimeStamp;
    public MyHandler mHandler;
    public boolean isStarted = false;

    public CountDownView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        mHandler = new MyHandler(this);
    }

    /**
     * Each run ticks once and then reposts itself 1000 ms later. Removing it first keeps at most
     * one copy pending, so repeated calls do not stack up chains.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            countDown();
            if (mHandler != null) {
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, 1000);
            }
        }
    };

    private void countDown() {
        mCurTimeStamp += 1000;
        if (mOnCountdownListener != null) {
            mOnCountdownListener.onCountDown(mCurTimeStamp);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isStarted && mHandler != null) {
            mHandler.removeCallbacks(runnable);
            // Ticking resumes right away from the stored value; the time spent detached is not
            // added.
            mHandler.postDelayed(runnable, 0);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mHandler != null) {
            // isStarted is left unchanged here, so attaching again resumes the ticks.
            mHandler.removeCallbacks(runnable);
        }
    }

    public void release() {
        stop();
        mOnCountdownListener = null;
    }

    public void setOnCountdownListener(OnCountdownListener onCountdownListener) {
        mOnCountdownListener = onCountdownListener;
    }

    public void start(long timeStamp) {
        isStarted = true;
        // The first tick runs at once and adds 1000, so the listener first receives timeStamp +
        // 1000.
        mCurTimeStamp = timeStamp;
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, 0);
        }
    }

    public void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
        isStarted = false;
    }

    public interface OnCountdownListener {
        void onCountDown(long timeStamp);
    }

    /**
     * This is built without a Looper argument, so it posts to the Looper of the thread that
     * constructs the view. handleMessage does nothing because only Runnables are posted.
     */
    public static class MyHandler extends Handler {

        public final WeakReference<CountDownView> mWeakReference;

        public MyHandler(CountDownView countDownView) {
            mWeakReference = new WeakReference<>(countDownView);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

}
