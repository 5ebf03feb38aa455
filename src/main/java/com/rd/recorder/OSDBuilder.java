/*
 * Builds an on-screen overlay view supplied by a subclass, places it in a FrameLayout, and can
 * render it into a bitmap sized for a video frame. The subclass creates the view in getOSDView and
 * updates its state in onRefreshOSDView, which refreshOSD calls before every render. addView
 * attaches the view with the current gravity and with margins taken from the parent's offset, and
 * onUpdate applies the same layout again to a view that is already attached. refreshOSD draws the
 * view into one reused ARGB_8888 bitmap, scaled from screen density to a density picked from the
 * frame size, and moves the frame rect to the gravity corner. post and postDelayed run work on the
 * main thread, and removeCallbacks cancels it, detaches the view and frees the bitmap.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public abstract class OSDBuilder {

    /**
     * Passed to getOSDView, and read for the screen densityDpi in getDensityForSize and
     * alignedSize.
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    public OSDBuilder(Context context) {
        this.context = context;
        // The handler is bound to the main looper, so runnables given to post and postDelayed run
        // on the UI thread whichever thread calls them.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Read later by addView, onUpdate and positionRect, so a change only reaches a view that is
     * already attached once onUpdate runs.
     */
    public void setOSDGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * 子类重写该方法 实现 osd view
     *
     * @return osd view
     */
    protected abstract View getOSDView(Context context);

    /**
     * 当真正显示角标的 view cache will build ........ 这个时候更新状态
     *
     * @param view 真正显示的view
     */
    protected abstract void onRefreshOSDView(View view);

    /**
     * clean up
     */
    protected abstract void cleanUp();

    /**
     * 加载 osd 到页层
     */
    public View addView(FrameLayout parentView, boolean isLand, boolean showOSD) {
        View osdView = getOSDView(getContext());
        // A subclass may return no view, and then nothing is added and the caller gets null.
        if (osdView == null) return null;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        int leftMargin;
        int topMargin;

        lp.gravity = gravity;
        // Margins are the absolute offset of the parent, so a parent laid out at left -40 gives
        // margins of 40 on both the left and the right.
        leftMargin = Math.abs(parentView.getLeft());
        topMargin = Math.abs(parentView.getTop());

        if (isLand) {
            lp.leftMargin = leftMargin;
            lp.rightMargin = leftMargin;
            lp.topMargin = topMargin;
            lp.bottomMargin = topMargin;
        } else {
            lp.leftMargin = leftMargin;
            lp.rightMargin = leftMargin;
            lp.topMargin = topMargin;
            lp.bottomMargin = topMargin;
        }

        parentView.addView(osdView, lp);
        // INVISIBLE still measures and lays out the view, so refreshOSD, which needs a nonzero
        // width and height, can render an overlay that is hidden on screen.
        osdView.setVisibility(showOSD ? View.VISIBLE : View.INVISIBLE);
        return osdView;
    }

    /**
     * set OSD
     */
    public void onUpdate(View view, boolean isLand) {
        if (view == null) return;
        // Precondition: the view must already sit in a FrameLayout, as addView leaves it, or this
        // cast fails.
        FrameLayout decorView = (FrameLayout) view.getParent();
        FrameLayout.LayoutParams lp;

        // New params are built with the current gravity, so a setOSDGravity call made after
        // addView takes effect here.
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int leftMargin = Math.abs(decorView.getLeft());
        int topMargin = Math.abs(decorView.getTop());
        if (isLand) {
            lp.leftMargin = leftMargin;
            lp.rightMargin = leftMargin;
            lp.topMargin = topMargin;
            lp.bottomMargin = topMargin;
        } else {
            lp.leftMargin = leftMargin;
            lp.rightMargin = leftMargin;
            lp.topMargin = topMargin;
            lp.bottomMargin = topMargin;
        }
        lp.gravity = gravity;
        view.setLayoutParams(lp);
    }

    public void removeOSDView(View view, FrameLayout decorView) {
        if (view == null) return;
        // A failed removal is only printed and does not reach the caller.
        try {
            decorView.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * remove   osd
     */
    public void removeCallbacks(View view, FrameLayout parentView, Runnable runnable) {
        // The runnable is cancelled and the view detached only for a non-null view, but the
        // overlay bitmap below is freed in every case.
        if (view != null) {
            handler.removeCallbacks(runnable);
            removeOSDView(view, parentView);
        }
        // Any bitmap that refreshOSD returned earlier is recycled here and must not be used again,
        // and the next scaled refreshOSD allocates a new one.
        if (overlayBitmap != null) {
            if (!overlayBitmap.isRecycled()) {
                overlayBitmap.recycle();
            }
            overlayBitmap = null;
        }
    }

    /**
     * 把runnable加入主线程中执行，如果view已经存在runnable则会先清除
     */
    public void post(View view, Runnable runnable) {
        if (view != null) {
            // Removing first means at most one queued copy of the same runnable, so two quick
            // calls run it once.
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    /**
     * 把runnable加入主线程中执行，如果view已经存在runnable则会先清除
     */
    public boolean postDelayed(View view, Runnable runnable, long time) {
        if (view != null) {
            handler.removeCallbacks(runnable);
            return handler.postDelayed(runnable, time);
        }
        return false;
    }

    private Handler handler;
    /**
     * One bitmap owned by this builder and shared by every refreshOSD call; callers get this same
     * object back, not a copy.
     */
    private Bitmap overlayBitmap;
    private int gravity = Gravity.BOTTOM | Gravity.LEFT;

    /**
     * 刷新OSD
     */
    public void refreshOSD(final View view) {
        // With scaling off this only runs the subclass refresh and the measure pass, and nothing
        // is rendered.
        refreshOSD(view, false, null);
    }

    /**
     * 根据页层显示的角标，构建出和当前View大小一样的bitmap
     * <p>
     * 如果 scaleBitmap = false rect null 否则 bitmap 坐标与 rect坐标有关了
     *
     * @param view        位图来源 view
     * @param scaleBitmap 是否还需要缩放？
     * @param frameRect   OpenGL ES 屏幕位置和大小
     */
    public Bitmap refreshOSD(final View view, boolean scaleBitmap, Rect frameRect) {
        onRefreshOSDView(view);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Width and height come from the last layout pass, so a view that has not been laid out
        // yet yields null.
        if (view.getWidth() > 0 && view.getHeight() > 0) {// view 已经 测量
            // frameRect is first read below this return, so it may be null when scaleBitmap is
            // false.
            if (!scaleBitmap) {
                return null;
            }
            // Example: a 1280x720 frame on a 320 dpi screen gives density 320, and alignedSize
            // then returns both sizes unchanged.
            int density = getDensityForSize(frameRect.width(), frameRect.height());
            int width = alignedSize(view.getWidth(), density);
            int height = alignedSize(view.getHeight(), density);
            // The bitmap is recreated only when the aligned size changes, and the old one is
            // recycled first.
            if (overlayBitmap == null) {
                overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else if (width != overlayBitmap.getWidth() || height != overlayBitmap.getHeight()) {
                overlayBitmap.recycle();
                overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // The caller's frameRect is moved in place to the gravity position; its size does not
            // change.
            positionRect(frameRect, width, height);
            Canvas canvas = new Canvas(overlayBitmap);
            // Target density over the bitmap's own density, e.g. 480 over 320 gives 1.5, the same
            // ratio alignedSize applied to the size.
            float scale = (density / (float) overlayBitmap.getDensity());
            canvas.scale(scale, scale);
            // The reused bitmap still holds the last frame, so it is wiped to transparent before
            // the view draws.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            view.draw(canvas);
            return overlayBitmap;
        }
        return null;
    }

    private void positionRect(Rect rect, int width, int height) {
        // 按 gravity 计算 osd 在 rect 中的偏移（对齐到偶数）
        int offsetX = 0;
        int offsetY = 0;
        int targetHeight = rect.height();
        int targetWidth = rect.width();
        // Gravity.LEFT and RIGHT both contain the CENTER_HORIZONTAL bit (TOP and BOTTOM likewise
        // contain CENTER_VERTICAL), so the later checks must come after and overwrite the centred
        // offset.
        if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
            offsetX = ((targetHeight - width) / 2);
            // An odd offset moves up by 1 and an even one by 2, e.g. 101 becomes 102 and 100 also
            // becomes 102.
            offsetX += (2 - offsetX % 2);
        }
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            offsetX = 0;
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            offsetX = targetHeight - width - 4;
            offsetX -= (2 - offsetX % 2);
        }

        if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
            offsetY = ((targetWidth - height) / 2);
            offsetY += (2 - offsetY % 2);
        }
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            offsetY = 0;
        }
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            offsetY = targetWidth - height - 4;
            offsetY -= (2 - offsetY % 2);
        }
        rect.offsetTo(offsetX, offsetY);
    }

    private int getDensityForSize(int videoWidth, int videoHeight) {
        // Each standard size matches in either orientation; any other size uses the screen
        // densityDpi, which makes alignedSize return the size unchanged.
        if ((videoWidth == 1920 && videoHeight == 1080) || (videoWidth == 1080 && videoHeight == 1920)) {
            return 480;
        } else if ((videoWidth == 1280 && videoHeight == 720) || (videoWidth == 720 && videoHeight == 1280)) {
            return 320;
        } else if ((videoWidth == 640 && videoHeight == 480) || (videoWidth == 480 && videoHeight == 640)) {
            return 240;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    private int alignedSize(int originalSize, int toDensity) {

        int density = context.getResources().getDisplayMetrics().densityDpi;
        // With a zero density on either side, or equal densities, the size is returned as it is.
        if (density == 0 || toDensity == 0 || density == toDensity) {
            return originalSize;
        }

        // Rounds to nearest: 100 px from 320 to 480 dpi gives (100*480 + 160) / 320 = 150 in
        // integer division.
        int tempRatify = originalSize * toDensity + (density >> 1);
        originalSize = tempRatify / density;
        // Then moves up to the next multiple of four: 150 % 4 = 2, so the result is 152, and a
        // size already divisible by four gains 4.
        tempRatify = (originalSize % 4);
        originalSize += (4 - tempRatify);
        return originalSize;
    }
}
