/*
 * Plays a series of drawable resource ids on one ImageView by chaining postDelayed runnables, each
 * of which shows one frame and posts the next. Four schedulers share the frame state and differ
 * only in their delays: one fixed delay, a per-frame array, a fixed delay with a separate hold
 * after the last frame, and per-frame delays for the first pass followed by one delay. Each
 * runnable stores its index in frameIndex and then checks running. When start() has set running,
 * the runnable records its scheduler in step and returns, and dispatchPendingStep() clears running
 * and re-posts that scheduler from the stored frame. stop() also sets running, then drops the
 * listener and clears the view's handler queue.
 */
package app.utils2;

import android.widget.ImageView;

public class FrameAnimator {
    /**
     * Values for step that name the halted scheduler: FIRST is postPerFrameOverride, SECOND
     * postOverrideDelayFrame, THIRD postVariableDelayFrame and FOURTH postUniformFrame.
     */
    public static final int STEP_FIRST = 1;
    public static final int STEP_SECOND = 2;
    public static final int STEP_THIRD = 3;
    public static final int STEP_FOURTH = 4;
    public ImageView imageView;
    public int[] frameIds;
    public int frameDuration;
    public int[] frameDurations; // 每一帧的时长数组
    public int lastIndex;
    public boolean loop;
    public int customDuration;
    /**
     * Read when a frame is posted, not when it runs, so it sets the delay of the frame being
     * scheduled; customDuration replaces the normal delay only when it is also above zero.
     */
    public boolean hasCustomDuration;
    public int frameIndex;
    /**
     * Acts as a halt flag: start() and stop() set it, and a runnable that finds it true records
     * step and returns without drawing or posting again.
     */
    public boolean running;
    public int step;
    /**
     * True while postUniformFrame or postVariableDelayFrame is mid-sequence, and false after a
     * one-shot run ends or a runnable is halted; startLoop and restart return early while it is
     * true.
     */
    public boolean paused = false;
    public AnimationListener listener;

    public interface AnimationListener {
        void onStart();
        void onLoop();
        void onEnd();
    }

    public void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    // 构造函数2：支持每一帧独立时长
    public FrameAnimator(ImageView imageView, int[] frameIds, int[] frameDurations, boolean loop) {
        // frameDurations needs an entry for every frame, and the delay for frame 0 is read while
        // this constructor runs.
        this.imageView = imageView;
        this.frameIds = frameIds;
        this.frameDurations = frameDurations;
        this.lastIndex = frameIds.length - 1;
        this.loop = loop;
        postVariableDelayFrame(0);
    }

    /**
     * 可变每帧时长（使用 frameDurations[index]），支持暂停/继续
     */
    private void postVariableDelayFrame(final int index) {
        // The delay before frame index appears is frameDurations[index]. With {100, 200, 300} the
        // frames show at 100, 300 and 600 ms, and with loop set, frame 0 returns 100 ms later.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                frameIndex = index;
                if (running) {
                    paused = false;
                    if (running) step = STEP_THIRD;
                    return;
                }
                paused = true;
                // Fires whenever frame 0 is drawn, so a looping run reports onStart on every cycle
                // as well as onLoop.
                if (index == 0 && listener != null) listener.onStart();
                imageView.setImageResource(frameIds[index]);
                if (index == lastIndex) {
                    if (loop) {
                        if (listener != null) listener.onLoop();
                        postVariableDelayFrame(0);
                    } else {
                        paused = false;
                        if (listener != null) listener.onEnd();
                    }
                } else {
                    postVariableDelayFrame(index + 1);
                }
            }
        }, frameDurations[index]);
    }

    // 构造函数3：使用统一时长 + 最后一帧时长 customDuration
    public FrameAnimator(ImageView imageView, int[] frameIds, int frameDuration, int customDuration) {
        this.imageView = imageView;
        this.frameIds = frameIds;
        this.frameDuration = frameDuration;
        this.customDuration = customDuration;
        this.lastIndex = frameIds.length - 1;
        postOverrideDelayFrame(0);
    }

    /**
     * 统一帧时长，但最后一帧使用不同的 customDuration
     */
    private void postOverrideDelayFrame(final int index) {
        // Each run clears hasCustomDuration first, so customDuration applies only to the post made
        // after the last frame. With frameDuration 100, customDuration 500 and three frames, the
        // frames show at 100, 200 and 300 ms, then frame 0 at 800. This scheduler always wraps and
        // never calls onEnd.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                frameIndex = index;
                if (running) {
                    if (running) step = STEP_SECOND;
                    return;
                }
                hasCustomDuration = false; // 普通帧使用统一时长
                if (index == 0 && listener != null) listener.onStart();
                imageView.setImageResource(frameIds[index]);
                if (index == lastIndex) {
                    if (listener != null) listener.onLoop();
                    hasCustomDuration = true;  // 最后一帧停留 customDuration
                    postOverrideDelayFrame(0);
                } else {
                    postOverrideDelayFrame(index + 1);
                }
            }
        }, hasCustomDuration && customDuration > 0 ? customDuration : frameDuration);
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRunning() {
        return running;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /**
     * Counts the current frame and assumes each frame lasts frameDuration: 10 frames at frameIndex
     * 3 with 50 ms give 350. The durations-array constructors leave frameDuration at 0, so for
     * them the result is 0.
     */
    public long getRemainingDuration() {
        if (frameIds == null || frameIndex >= frameIds.length) return 0;
        return (frameIds.length - frameIndex) * frameDuration;
    }

    // 统一每帧时长，创建后立即播放
    public FrameAnimator(ImageView imageView, int[] frameIds, int frameDuration, boolean loop) {
        this.imageView = imageView;
        this.frameIds = frameIds;
        this.frameDuration = frameDuration;
        this.lastIndex = frameIds.length - 1;
        this.loop = loop;
        postUniformFrame(0);
    }

    // 构造函数4：易用版本（带启动开关）
    public FrameAnimator(ImageView imageView, int[] frameIds, int frameDuration, boolean loop, boolean autoStart) {
        this.imageView = imageView;
        this.frameIds = frameIds;
        this.frameDuration = frameDuration;
        this.lastIndex = frameIds.length - 1;
        this.loop = loop;
        if (autoStart) postUniformFrame(0);
    }

    /**
     * 统一帧时长
     */
    private void postUniformFrame(final int index) {
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An exception here is printed and swallowed; if it happens before the next post,
                // playback stops there.
                try {
                    frameIndex = index;
                    if (running) {
                        paused = false;
                        if (running) step = STEP_FOURTH;
                        return;
                    }
                    paused = true;
                    if (index == 0 && listener != null) listener.onStart();
                    imageView.setImageResource(frameIds[index]);
                    if (index == lastIndex) {
                        if (loop) {
                            if (listener != null) listener.onLoop();
                            postUniformFrame(0);
                        } else {
                            paused = false;
                            if (listener != null) listener.onEnd();
                        }
                    } else {
                        postUniformFrame(index + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, frameDuration);
    }

    // 构造函数1：支持统一每帧时长
    public FrameAnimator(ImageView imageView, int[] frameIds, int frameDuration) {
        this.imageView = imageView;
        this.frameIds = frameIds;
        this.frameDuration = frameDuration;
        this.lastIndex = frameIds.length - 1;
        this.loop = false; // 默认播放一轮
    }

    /**
     * Starts uniform playback at frame 0 with the given loop flag and clears running. It is
     * ignored while paused is true, which is the case while a uniform or variable-delay sequence
     * is playing.
     */
    public void startLoop(boolean b) {
        if (paused) return;
        frameIndex = 0;
        loop = b;
        running = false;
        postUniformFrame(frameIndex);
    }

    /**
     * Resume step after start(): clears running and re-posts the recorded scheduler at frameIndex.
     * If no runnable has fired since start(), step is 0 and nothing is posted, but the
     * still-queued runnable then proceeds because running is now false.
     */
    public void dispatchPendingStep() {
        if (running) {
            running = false;
            switch (step) {
                case STEP_FIRST:
                    postPerFrameOverride(frameIndex);
                    break;
                case STEP_SECOND:
                    postOverrideDelayFrame(frameIndex);
                    break;
                case STEP_THIRD:
                    postVariableDelayFrame(frameIndex);
                    break;
                case STEP_FOURTH:
                    postUniformFrame(frameIndex);
                    break;
            }
            step = 0;
        }
    }

    public void restart() {
        if (paused) return;
        frameIndex = 0;
        running = false;
        postUniformFrame(0);
    }

    // 构造函数5：每帧独立时长 + 第一轮之后的统一时长 lastDuration
    public FrameAnimator(ImageView imageView, int[] frameIds, int[] frameDurations, int lastDuration) {
        this.imageView = imageView;
        this.frameIds = frameIds;
        this.frameDurations = frameDurations;
        this.customDuration = lastDuration;
        this.lastIndex = frameIds.length - 1;
        postPerFrameOverride(0);
    }

    /**
     * 第一轮帧时长使用 durations[index]
     * 第一轮结束后所有帧使用 customDuration（大于0时）
     */
    private void postPerFrameOverride(final int index) {
        // The first pass waits frameDurations[index]. After the last frame, hasCustomDuration
        // stays true, so later frames wait customDuration when it is above zero. With {100, 200,
        // 300} and 50, the frames show at 100, 300 and 600 ms, then every 50 ms. This scheduler
        // always wraps and never touches paused.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                frameIndex = index;

                if (running) {
                    if (running) step = STEP_FIRST;
                    return;
                }

                if (index == 0 && listener != null) listener.onStart();

                imageView.setImageResource(frameIds[index]);

                if (index == lastIndex) {
                    if (listener != null) listener.onLoop();
                    hasCustomDuration = true;
                    postPerFrameOverride(0);
                } else {
                    postPerFrameOverride(index + 1);
                }
            }
        }, hasCustomDuration && customDuration > 0 ? customDuration : frameDurations[index]);
    }

    public void start() {
        running = true;
    }

    /**
     * Sets running through start() so a runnable that still fires returns at once, then drops the
     * listener. Passing null removes every pending callback and message on the view's handler.
     * imageView is cleared only when getHandler() is non-null, which holds while the view is
     * attached.
     */
    public void stop() {
        start();
        listener = null;
        if (imageView != null) {
            if (imageView.getHandler() != null) {
                imageView.getHandler().removeCallbacksAndMessages(null);
                imageView = null;
            }
        }
    }

}
