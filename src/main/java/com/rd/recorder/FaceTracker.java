/*
 * Plays a FlashAnimation over detected faces, driven by a self-rescheduling loop on the handler.
 * start queues TICK_MESSAGE. Each tick advances the animation by one frame duration and posts
 * ticker after that delay. ticker queues the message again, and the loop runs until stop removes
 * both the pending runnable and the message. draw paints only while the running flag is set.
 * setFlash swaps the animation's content and restarts the loop when it is ready.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

class FaceTracker {

    private FlashAnimation animation;
    private boolean running = false;

    public FaceTracker(Context context) {
        animation = new FlashAnimation(context);
    }

    public void setFlash(String name) {
        // Halts any pending tick before the swap. If the new flash does not report ready, the
        // tracker stays stopped and draw paints nothing.
        stop();
        animation.setFlash(name);
        if (animation.isReady()) {
            start();
        }
    }

    public boolean isReady() {
        return animation.isReady();
    }


    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        // Clearing both kinds of pending work first keeps a single tick chain, so calling start
        // twice does not double the frame rate.
        handler.removeCallbacks(ticker);
        handler.removeMessages(TICK_MESSAGE);
        handler.sendEmptyMessage(TICK_MESSAGE);
    }

    public void stop() {
        if (running) {
            running = false;
        }
        handler.removeCallbacks(ticker);
        handler.removeMessages(TICK_MESSAGE);
    }

    private final int TICK_MESSAGE = 6000;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this FaceTracker,
     * so ticks and animation updates run on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            if (message.what == TICK_MESSAGE) {
                // Advance one frame and schedule the next tick after the frame duration
                int frameDuration = (int) animation.getDuration();
                animation.advance(animation.getDuration());
                handler.postDelayed(ticker, frameDuration);
            }
        }
    };

    private Runnable ticker = new Runnable() {
        public void run() {
            // Removing itself first ensures no second copy of this runnable stays queued before
            // the next message starts a new cycle.
            handler.removeCallbacks(this);
            handler.sendEmptyMessage(TICK_MESSAGE);
        }
    };

    public void draw(Canvas canvas, int degree, int width, int height, int faceCenterX,
                     int faceCenterY, int[] leftEye, int[] rightEye, int[] mouth, RectF faceRect) {
        // A stopped tracker draws nothing, even if its animation is ready.
        if (running) {
            animation.draw(canvas, degree, width, height, faceCenterX, faceCenterY, leftEye,
                    rightEye, mouth, faceRect);
        }
    }
}
