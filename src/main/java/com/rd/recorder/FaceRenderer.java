/*
 * Turns camera face-detection results into a transparent overlay bitmap for the preview, drawn by
 * a shared FaceTracker. init must run first: it creates the tracker, stores the preview size and
 * builds faceMatrix, which maps driver face coordinates into preview pixels. Each render call
 * takes the first face, maps its rect and eye and mouth points through faceMatrix, and derives the
 * eye tilt. It then lets the tracker draw on a fresh preview-sized canvas and returns a half-size
 * copy. All state is static, so every caller shares one tracker, matrix and mirroring setting.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;

class FaceRenderer {
    /**
     * Built when the class is first loaded; the no-argument Handler constructor binds to that
     * thread's Looper and throws if the thread has none.
     */
    private static Handler handler = new Handler();
    private static Matrix faceMatrix = new Matrix();
    private static RectF faceRect = new RectF();
    private static Paint paint;
    private static int previewWidth;
    private static int previewHeight;
    private static int backgroundColor;
    private static FaceTracker tracker;
    private static int mirrorMode;
    private static boolean mirrored = false;
    /**
     * Copy of the latest non-empty face array; render reads only its first entry.
     */
    private static Camera.Face[] cachedFaces;
    /**
     * Drops the cached faces when run; render cancels any pending run each time new faces arrive.
     */
    private static Runnable clearFacesTask = new Runnable() {
        @Override
        public void run() {
            FaceRenderer.cachedFaces = null;
        }
    };
    private static boolean hasFaces = false;
    /**
     * When false, render returns null before touching any other state.
     */
    private static boolean enabled = true;

    /**
     * Takes effect only after init has created the tracker; before that the path is dropped. The
     * tracker is stopped before the new flash is set.
     */
    static void setFlash(String flashPath) {
        if (null != tracker) {
            tracker.stop();
            tracker.setFlash(flashPath);
        }
    }

    /**
     * Must run before render, because with previewWidth or previewHeight still zero
     * Bitmap.createBitmap throws IllegalArgumentException. The tracker is created once and kept
     * across later calls.
     */
    static void init(Context context, int mode, int displayOrientation, int width, int height) {
        setEnabled(true);

        if (null == tracker) {
            tracker = new FaceTracker(context);
        }

        previewWidth = width;
        previewHeight = height;

        initPaint();

        backgroundColor = context.getResources().getColor(android.R.color.transparent);
        mirrorMode = mode;

        // Mode 0 clears mirroring and mode 1 sets it; any other mode keeps the current mirrored
        // value, which still feeds configureMatrix.
        if (mirrorMode == 0) mirrored = false;
        else if (mirrorMode == 1) mirrored = true;

        // faceMatrix is rebuilt from scratch here because configureMatrix starts with setScale.
        configureMatrix(faceMatrix, mirrored, displayOrientation, previewWidth, previewHeight);
    }

    /**
     * Stops the tracker if one exists; the tracker, matrix and preview size stay as init left
     * them.
     */
    static void reset() {
        hasFaces = false;
        if (tracker != null)
            tracker.stop();
    }

    /**
     * Mirrors the sticker overlay; the face matrix keeps the mirroring init gave it.
     */
    static void setMirrored(boolean mirrored) {
        FaceRenderer.mirrored = mirrored;
    }

    static void setEnabled(boolean enabled) {
        if (FaceRenderer.enabled != enabled) {
            FaceRenderer.enabled = enabled;
        }
    }

    // 实时绘制
    static Bitmap render(Camera.Face[] faces) {
        if (!enabled) {
            return null;
        }

        // Null or empty input takes the final else branch and returns null.
        boolean hasFace = faces != null && faces.length >= 1;
        if (hasFace) {
            if (hasFace) {
                handler.removeCallbacks(clearFacesTask);

                int numFaces = faces.length;
                // The cache is a new array holding the same Face objects, so later writes into the
                // caller's array do not change it.
                cachedFaces = new Camera.Face[numFaces];
                for (int i = 0; i < numFaces; i++) {
                    cachedFaces[i] = faces[i];
                }
            }
            // Only the first face gets an overlay; any others are cached but ignored.
            Camera.Face faceForEyesMouth = cachedFaces[0];
            // A new ARGB_8888 bitmap on every frame; a 1280x720 preview costs about 3.7 MB before
            // downscaling.
            Bitmap faceBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);

            Canvas faceCanvas = new Canvas(faceBitmap);
            faceCanvas.drawColor(backgroundColor);
            // The flip maps x to width minus x, so with a 720-pixel width a point at x 100 lands
            // at 620, and everything the tracker draws is mirrored horizontally.
            if (mirrored) {
                Matrix flip = new Matrix();
                flip.postScale(-1.0F, 1.0F);
                flip.postTranslate(faceBitmap.getWidth(), 0.0F);
                faceCanvas.setMatrix(flip);
            }

            faceMatrix.postRotate(0.0f);

            faceCanvas.rotate(0.0f);

            if (faceForEyesMouth != null) {
                // mapRect stores the axis-aligned bounds of the transformed rect, so after a
                // 90-degree rotation the rect's width and height swap roles.
                faceRect.set(faceForEyesMouth.rect);
                faceMatrix.mapRect(faceRect);

                // While the tracker is not ready the result is a blank transparent bitmap, which
                // is still downscaled and returned.
                if (FaceRenderer.tracker.isReady()) {
                    boolean hasEyesMouth = false;
                    // All three landmarks must be present; otherwise the face is drawn upright
                    // with no landmark arrays.
                    if ((faceForEyesMouth.leftEye != null) && (faceForEyesMouth.rightEye != null) && (faceForEyesMouth.mouth != null)) {
                        hasEyesMouth = true;
                    }

                    if (hasEyesMouth) {
                        float[] leftEye = new float[2];
                        float[] rightEye = new float[2];
                        float[] mouth = new float[2];
                        float[] leftEyeSrc = {faceForEyesMouth.leftEye.x, faceForEyesMouth.leftEye.y};
                        float[] rightEyeSrc = {faceForEyesMouth.rightEye.x, faceForEyesMouth.rightEye.y};
                        faceMatrix.mapPoints(leftEye, leftEyeSrc);
                        faceMatrix.mapPoints(rightEye, rightEyeSrc);

                        // Tilt in degrees between the mapped eyes, in the range -90 to 90.
                        int degree = angleBetween(leftEye, rightEye);

                        // A head tilted more than 30 degrees either way gets no overlay: the
                        // bitmap is recycled and null is returned, the same result as having no
                        // face.
                        if (Math.abs(degree) > 30) {
                            faceCanvas.save();
                            faceBitmap.recycle();
                            return null;
                        }

                        float[] mouthSrc = {faceForEyesMouth.mouth.x, faceForEyesMouth.mouth.y};

                        faceMatrix.mapPoints(mouth, mouthSrc);

                        //flip the rotation also
                        degree = mirrored ? degree : -degree;

                        // The tracker is started lazily, the first time it is asked to draw.
                        if (!tracker.isRunning()) {
                            tracker.start();
                        }

                        // The face center is the midpoint of the mapped rect, and landmark
                        // coordinates are truncated to whole pixels.
                        tracker.draw(faceCanvas,
                                degree,
                                previewWidth,
                                previewHeight,
                                (int) (faceRect.left + faceRect.width() / 2.0F),
                                (int) (faceRect.top + faceRect.height() / 2.0F),
                                new int[]{(int) leftEye[0], (int) leftEye[1]},
                                new int[]{(int) rightEye[0], (int) rightEye[1]},
                                new int[]{(int) mouth[0], (int) mouth[1]},
                                faceRect);
                    } else {
                        if (!tracker.isRunning()) {
                            tracker.start();
                        }
                        tracker.draw(faceCanvas,
                                0,
                                previewWidth,
                                previewHeight,
                                (int) (faceRect.left + faceRect.width() / 2.0F),
                                (int) (faceRect.top + faceRect.height() / 2.0F),
                                null,
                                null,
                                null,
                                faceRect);
                    }
                }
            }
            faceCanvas.save();
            if (faceBitmap == null || faceBitmap.isRecycled()) {
                return faceBitmap;
            } else {
                // The caller receives the half-size bitmap, and the full-size one is recycled
                // here.
                Bitmap bitmap = downscale(faceBitmap);
                if (null != bitmap) {
                    faceBitmap.recycle();
                    return bitmap;
                } else {
                    return faceBitmap;
                }
            }
        } else {
            hasFaces = false;
            return null;
        }
    }

    /**
     * Takes the asin of the vertical gap over the distance, with both gaps truncated to ints
     * first. Points (100,200) and (200,100) give gaps of 100 and 100, and asin(0.707) is 45.
     * Because pt1 is lower, the result is +45. Coincident points give 0/0, which is NaN, and
     * Math.round turns that into 0.
     */
    private static int angleBetween(float[] pt1, float[] pt2) {
        int xDiff = (int) Math.abs(pt1[0] - pt2[0]);
        int yDiff = (int) Math.abs(pt1[1] - pt2[1]);
        int degrees = Math.round((float) (Math.asin(yDiff / Math.sqrt(xDiff * xDiff + yDiff * yDiff)) / Math.PI * 180.0D));

        // The sign is negative when pt1 sits higher on screen than pt2.
        if (pt1[1] < pt2[1]) {
            return -degrees;
        }
        return degrees;
    }

    /**
     * Integer halving drops an odd pixel, so 721x1281 becomes 360x640.
     */
    private static Bitmap downscale(Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth() / 2, bitmap.getHeight() / 2, Bitmap.Config.ARGB_8888);
        Canvas downscaleCanvas = new Canvas(outputBitmap);
        Matrix downscale = new Matrix();
        downscale.postScale(0.5F, 0.5F);
        downscaleCanvas.drawBitmap(bitmap, downscale, paint);
        downscaleCanvas.save();
        return outputBitmap;
    }

    private static void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(98, 212, 68));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.0F);
        paint.setAlpha(180);
        paint.setTextSize(40.0F);
    }

    /**
     * Mirror, rotate, scale and translate must run in this order, since each post step acts on the
     * result of the one before. With orientation 90 and a 720x1280 view, driver point (1000, 0)
     * rotates to (0, 1000), scales to (0, 640) and shifts to (360, 1280), the bottom center.
     */
    public static void configureMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth, int viewHeight) {
        // setScale replaces any earlier contents, so a reused matrix starts over.
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        //在镜头矩阵上进行缩放
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        //再在镜头矩阵上进行位移
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }
}
