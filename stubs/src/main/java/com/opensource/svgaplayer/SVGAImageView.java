// Stand-in for SVGAPlayer-Android's SVGAImageView (com.opensource.svgaplayer, not served here). It renders
// no .svga file and reads no XML attributes: it is a plain ImageView that, while "playing", shows a plain
// placeholder (a light translucent fill) when it has no image of its own. startAnimation() plays one
// placeholder run of PLACEHOLDER_MS and then reports onFinished() to the callback; stopAnimation() (with
// or without clear) ends the run early without a callback. The placeholder shows only while playing.
package com.opensource.svgaplayer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {

    private static final long PLACEHOLDER_MS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Drawable placeholder = new ColorDrawable(0x33FFC107);
    private SVGACallback callback;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            clearPlaceholder();
            if (callback != null) {
                callback.onFinished();
            }
        }
    };

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    /**
     * SVGAPlayer returns at once here when no SVGA video has been set, and it never reports
     * onFinished; this stub always reports it after PLACEHOLDER_MS.
     */
    public void startAnimation() {
        handler.removeCallbacks(finish);
        if (getDrawable() == null) {
            setImageDrawable(placeholder);
        }
        handler.postDelayed(finish, PLACEHOLDER_MS);
    }

    public void stopAnimation() {
        stopAnimation(false);
    }

    /**
     * The clear argument is ignored, and only the placeholder is removed; in SVGAPlayer,
     * stopAnimation(true) also clears the frame being drawn.
     */
    public void stopAnimation(boolean clear) {
        handler.removeCallbacks(finish);
        clearPlaceholder();
    }

    private void clearPlaceholder() {
        if (getDrawable() == placeholder) {
            setImageDrawable(null);
        }
    }
}
