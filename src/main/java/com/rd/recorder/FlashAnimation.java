/*
 * Loads a sticker animation package from a directory, made of a params.json that lists items and a
 * frame duration plus per-item PNG frames, and composites the current frame onto a canvas. Items
 * are placed relative to a face rect and landmarks. setFlash recycles the old frames and calls
 * loadFlash, which reads the JSON and lets buildFrames expand every item into one entry per frame
 * index. advance accumulates time; draw turns that time into a frame index, and drawFrame
 * positions, scales and rotates each item of that frame. ready is true only once at least one
 * frame has been built.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FlashAnimation {
    private final String tag = this.toString();
    private JSONObject params = null;
    /**
     * Both stay -1 until buildFrames runs; frameDuration comes from params.json and is divided
     * into the time passed to advance.
     */
    private int frameCount = -1;
    private double frameDuration = -1.0D;
    private int frameCursor = 0;
    private double elapsed = 0.0D;
    private Context context;
    /**
     * valid means the given path existed, while ready means frames were built; they differ when
     * params.json cannot be read.
     */
    private boolean valid = false;
    private String flashName = null;
    /**
     * Parent directory of the package; setFlash overwrites it.
     */
    private String flashDir = "frame_shot";

    /**
     * readFile reads only for ASSETS or SDCARD; with NONE every read returns an empty result.
     * setFlash switches this to SDCARD.
     */
    private FlashSource source = FlashSource.NONE;
    private boolean ready = false;
    private AssetManager assets;
    /**
     * Keyed by frame index from 0 to the longest item's frame count minus one; each list holds one
     * entry per item, in itemList order.
     */
    private HashMap<Integer, ArrayList<FlashItem>> framesByIndex;
    private Paint paint;

    public FlashAnimation(Context context) {
        init(context);
    }

    boolean isValid() {
        return this.valid;
    }

    boolean isReady() {
        return this.ready;
    }

    /**
     * flashPath names the package directory: "/sdcard/stickers/cat" gives flashName "cat" and
     * flashDir "/sdcard/stickers", so params are read from "/sdcard/stickers/cat/params.json".
     * valid is set after loadFlash whatever it returns, so a broken package is valid but not
     * ready.
     */
    public void setFlash(String flashPath) {
        this.valid = false;
        this.ready = false;
        //重置内部数据
        if ((this.framesByIndex != null) && (this.framesByIndex.size() > 0)) {
            Iterator<Map.Entry<Integer, ArrayList<FlashItem>>> itr = this.framesByIndex.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Integer, ArrayList<FlashItem>> map = itr.next();
                ArrayList<FlashItem> list = map.getValue();
                for (int nindex = 0; nindex < list.size(); nindex++) {
                    FlashItem item = list.get(nindex);
                    if (item != null)
                        item.recycle();
                }
                list.clear();
            }
            this.framesByIndex.clear();
        }

        File flashFile = null;
        if ((flashPath != null) && (!TextUtils.isEmpty(flashPath))) {
            flashFile = new File(flashPath);
            if (flashFile.exists()) {
                this.source = FlashSource.SDCARD;
                this.flashName = flashFile.getName();
                this.flashDir = flashFile.getParent();

                loadFlash();// 加载动画资源包
                this.valid = true;
            } else {
                this.valid = false;
            }
        } else {
            this.valid = false;
        }
    }

    void init(Context context) {
        this.context = context;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.BLACK);
    }

    /**
     * Returns false, with ready left false, when the name or directory is unset or params.json
     * cannot be read or parsed. Even a true result sets ready only if frameCount is above zero.
     */
    private boolean loadFlash() {
        this.ready = false;
        if ((this.flashName != null) && (this.flashDir != null)) {
            if (this.assets == null)
                this.assets = this.context.getAssets();
            this.params = readParams();// 解析json文件

            if (this.params == null) {
                Log.e("mjson", "[ERROR] flajson file read error");
                return false;
            }
            buildFrames();
            this.ready = this.frameCount > 0;
            return true;
        } else {
            Log.e("init", "[ERROR] mFlashName/mFlashDir is null");
            return false;
        }
    }

    /**
     * Time only accumulates here; draw wraps it into the frame range with a modulo, and elapsed is
     * never reset in this class.
     */
    public void advance(double delta) {
        this.elapsed += delta;
    }

    /**
     * Creates the map lazily and appends to the list for that frame, creating the list on first
     * use.
     */
    private void addFrame(int frame, FlashItem item) {
        if (this.framesByIndex == null) {
            this.framesByIndex = new HashMap<Integer, ArrayList<FlashItem>>();
        }
        if (this.framesByIndex.containsKey(frame)) {
            this.framesByIndex.get(frame).add(item);
        } else {
            ArrayList<FlashItem> list = new ArrayList<FlashItem>();
            list.add(item);
            this.framesByIndex.put(frame, list);
        }
    }

    /**
     * Every item gets its own FlashItem for every frame index up to the longest item's frame
     * count, so each frame's list covers all items. Each entry decodes its own bitmap, so a
     * package with 3 items and 20 frames holds 60 bitmaps.
     */
    private void buildFrames() {
        int i = 0;
        int maxFrames = 0;
        if (this.framesByIndex != null) {//释放内存
            for (int mi = 0; mi < this.framesByIndex.size(); mi++) {
                ArrayList<FlashItem> array = this.framesByIndex.remove(i);
                if (null != array && array.size() > 0) {
                    for (int mj = 0; mj < array.size(); mj++) {
                        array.get(0).recycle();
                    }
                }
            }
            this.framesByIndex.clear();
        }

        try {
            // getInt truncates a fractional duration to a whole number.
            this.frameDuration = this.params.getInt("frameDuration");
            JSONArray itemList = this.params.getJSONArray("itemList");
            int count = itemList.length();

            // The first pass finds the longest item so that shorter items can be looped to fill
            // it.
            for (i = 0; i < count; i++) {
                maxFrames = Math.max(maxFrames, itemList.getJSONObject(i).getInt("frames"));
            }
            for (i = 0; i < count; i++) {
                JSONObject item = itemList.getJSONObject(i);
                int itemFrames = item.getInt("frames");
                for (int frame = 0; frame < maxFrames; frame++) {
                    FlashItem flashItem = new FlashItem(item);
                    // Shorter items loop through their own frames: with 10 frames overall and an
                    // item of 4, frame 6 loads frame 6 % 4 = 2. An item with frames 0 next to a
                    // longer one makes the modulo throw ArithmeticException, which the JSON catch
                    // below does not handle.
                    if (itemFrames != maxFrames) {
                        flashItem.path = (this.flashDir + "/" + this.flashName + "/" + flashItem.id + "/" + flashItem.id + "_" + 0 + ".png");
                        flashItem.bitmap = loadBitmap(flashItem.id + "/" + flashItem.id + "_" + frame % itemFrames + ".png");
                        flashItem.frameIndex = (frame);
                    } else {
                        // Items as long as the longest map frames to files one to one, so frame 7
                        // loads id_7.png.
                        flashItem.path = (this.flashDir + "/" + this.flashName + "/" + flashItem.id + "/" + flashItem.id + "_" + frame + ".png");
                        flashItem.bitmap = loadBitmap(flashItem.id + "/" + flashItem.id + "_" + frame + ".png");
                        flashItem.frameIndex = (frame);
                    }
                    addFrame(frame, flashItem);//按帧添加
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSON failure before any frame is added, or an empty item list, gives no frames.
        this.frameCount = this.framesByIndex == null ? 0 : this.framesByIndex.size();
    }

    /**
     * Returns the duration of one frame, not the length of the whole animation, and 0 until frames
     * are loaded.
     */
    public double getDuration() {
        return this.ready ? this.frameDuration : 0.0D;
    }

    /**
     * Returns null when the file is missing or unreadable, which leaves text null, or when the
     * text is not a JSON object.
     */
    private JSONObject readParams() {
        JSONObject json = null;
        String str = this.flashDir + "/" + this.flashName + "/params.json";
        try {
            LoadResult result = readFile(str, ReadMode.STRING);//存放json参数
            if (result.text != null) {
                json = new JSONObject(result.text);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return json;
    }

    /**
     * ASSETS paths are opened through the AssetManager and SDCARD paths as files, and for SDCARD
     * only regular files are read. A result object is always returned; the field the mode did not
     * ask for, and any field after a failure, stays null. Each stream is closed in its finally
     * block.
     */
    private LoadResult readFile(String path, ReadMode mode) {
        byte[] bytes = null;
        String text = null;
        switch (this.source) {
            case ASSETS:
                InputStream input = null;
                try {
                    input = this.assets.open(path);
                    switch (mode) {
                        case STRING:
                            text = readString(input);
                            break;
                        case BYTES:
                            bytes = readBytes(input);
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (input != null)
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
                break;
            case SDCARD:
                File flaFile = new File(path);
                if (flaFile.isFile()) {
                    FileInputStream fileInput = null;
                    try {
                        fileInput = new FileInputStream(flaFile);
                        switch (mode) {
                            case STRING:
                                text = readString(fileInput);
                                break;
                            case BYTES:
                                bytes = readBytes(fileInput);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fileInput != null)
                            try {
                                fileInput.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                }
                break;
        }
        LoadResult readResult = new LoadResult();
        readResult.bytes = bytes;
        readResult.text = text;
        return readResult;
    }

    private String readString(InputStream input) {
        ByteArrayOutputStream result = null;
        int len = -1;
        try {
            // The bytes are gathered first and decoded once with the default charset, so a
            // multibyte character split across an 8096-byte boundary stays whole.
            byte[] buffer = new byte[8096];
            len = -1;
            result = new ByteArrayOutputStream();
            while ((len = input.read(buffer)) > 0)
                result.write(buffer, 0, len);
        } catch (IOException e) {
            result = null;
            e.printStackTrace();
        }
        return result != null ? result.toString() : null;
    }

    private byte[] readBytes(InputStream input) {
        byte[] bytes = null;
        try {
            // The buffer is sized from available() and filled by a single read call.
            bytes = new byte[input.available()];
            input.read(bytes);
        } catch (IOException e) {
            bytes = null;
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * A read failure leaves bytes null, and the item then has no bitmap, so draw skips it.
     */
    private Bitmap loadBitmap(String name) {
        LoadResult loadResult = readFile(this.flashDir + "/" + this.flashName + "/" + name, ReadMode.BYTES);
        if (loadResult.bytes == null) {
            return null;
        }
        // decodeByteArray returns null for data it cannot decode, which also leaves the item
        // without a bitmap.
        return BitmapFactory.decodeByteArray(loadResult.bytes, 0, loadResult.bytes.length);
    }

    /**
     * The frame index is the number of whole frame durations elapsed, wrapped by frameCount:
     * elapsed 1000 with duration 40 and 10 frames gives 25 % 10 = 5. Returns false only when not
     * ready.
     */
    public boolean draw(Canvas canvas, int degree, int width, int height, int faceCenterX, int faceCenterY, int[] leftEye, int[] rightEye, int[] mouth, RectF faceRect) {
        if (!ready) {
            return false;
        }
        drawFrame(canvas, (int) (this.elapsed / this.frameDuration) % this.frameCount, true, degree, width, height, faceCenterX, faceCenterY, leftEye, rightEye, mouth, faceRect);
        return true;
    }

    /**
     * Items are composited onto an offscreen bitmap of the given size, which is then drawn onto
     * the caller's canvas. Face-relative sizes scale by faceRect width over 390: a 195-pixel face
     * gives 0.5, so a 200x100 item becomes 100x50.
     */
    public void drawFrame(Canvas canvas, int frameIndex, boolean redraw, int degree, int width, int height, int centerX, int centerY, int[] leftEye, int[] rightEye, int[] mouth, RectF faceRect) {
        if (!ready) {
            return;
        }
        double sticRatio = 1.0D;
        double ratio = faceRect.width() / 390.0D;

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas offCanvas = new Canvas(bmp);
        ArrayList<FlashItem> flashItems = this.framesByIndex.get(frameIndex);

        // Landmark anchors 3 and 4 are placed only when leftEye is given; rightEye and mouth are
        // read alongside it.
        boolean validFace = leftEye != null;
        // Walks from the last item to the first, so item 0 is drawn last and ends up on top.
        int i = flashItems.size() - 1;
        while (i >= 0) {
            FlashItem item = flashItems.get(i);
            Rect itemRect = null;
            if (validFace) {
                // Anchor 3 centers the item on the mouth.
                if (item.anchor == 3) {
                    int itemHeight = (int) (item.height * ratio);
                    int itemWidth = (int) (item.width * ratio);
                    int top = mouth[1] - (itemHeight / 2);
                    int left = mouth[0] - (itemWidth / 2);
                    itemRect = new Rect(left, top, left + itemWidth, top + itemHeight);
                } else if (item.anchor == 4) {
                    int itemHeight = (int) (item.height * ratio);
                    int itemWidth = (int) (item.width * ratio);
                    int left = (leftEye[0] + rightEye[0]) / 2 - itemWidth / 2;
                    int top = mouth[1] - (mouth[1] - Math.min(leftEye[1], rightEye[1])) / 2 - itemHeight / 2;
                    itemRect = new Rect(left, top, left + itemWidth, top + itemHeight);
                }
            }
            // Anchors 5, 6 and 0 need only faceRect. Anchor 5 sits centered above the rect with
            // its bottom on the rect's top edge, anchor 6 hangs from the bottom edge, and anchor 0
            // is centered on the rect.
            if (item.anchor == 5) {
                int itemHeight = (int) (item.height * ratio);
                int itemWidth = (int) (item.width * ratio);
                int left = (int) (faceRect.left + faceRect.width() / 2.0F) - itemWidth / 2;
                int top = (int) (faceRect.top - itemHeight);
                itemRect = new Rect(left, top, left + itemWidth, top + itemHeight);
            } else if (item.anchor == 6) {
                int itemHeight = (int) (item.height * ratio);
                int itemWidth = (int) (item.width * ratio);
                int left = (int) (faceRect.left + faceRect.width() / 2.0F - itemWidth / 2);
                int top = (int) faceRect.bottom;
                itemRect = new Rect(left, top, left + itemWidth, top + itemHeight);
            } else if (item.anchor == 0) {
                int itemHeight = (int) (item.height * ratio);
                int itemWidth = (int) (item.width * ratio);
                int left = (int) (faceRect.left + faceRect.width() / 2.0F - itemWidth / 2);
                int top = (int) (faceRect.top + faceRect.height() / 2.0F - itemHeight / 2);
                itemRect = new Rect(left, top, left + itemWidth, top + itemHeight);
            } else if (item.type == 1) {
                int left = (int) (width * item.position[0]);
                int top = (int) (height * item.position[1]);
                itemRect = new Rect(left, top, left + item.width, top + item.height);
            }

            // Items with no placement or no usable bitmap are skipped without drawing.
            if ((itemRect == null) || (item.bitmap == null) || (item.bitmap.isRecycled())) {
                --i;
                continue;
            }

            Matrix localMatrix = new Matrix();

            RectF size = new RectF(0.0F, 0.0F, item.bitmap.getWidth(), item.bitmap.getHeight());
            RectF dest = new RectF(itemRect);
            // END keeps the bitmap's aspect ratio and aligns it to the right and bottom of the
            // target rect.
            localMatrix.setRectToRect(size, dest, Matrix.ScaleToFit.END);

            // Face-motion items rotate by the head tilt around a point one third of the way from
            // the left eye to the right: eyes at (100,200) and (190,200) give (130,200).
            if ((item.type == 2) &&
                    (validFace)) {
                int xCenter = (leftEye[0] + leftEye[0] + rightEye[0]) / 3;
                int yCenter = (leftEye[1] + leftEye[1] + rightEye[1]) / 3;
                localMatrix.postRotate(degree, xCenter, yCenter);
            }

            this.paint.setTextSize(40.0F);
            this.paint.setStyle(Paint.Style.STROKE);
            offCanvas.drawBitmap(item.bitmap, localMatrix, this.paint);
            --i;
        }
        offCanvas.save();
        Matrix localMatrix = new Matrix();
        RectF size = new RectF(0.0F, 0.0F, width, height);
        RectF dest = new RectF(0.0F, 0.0F, width, height);
        // Source and destination match, so the matrix is the identity and the composite lands at
        // 1:1 from the canvas origin.
        localMatrix.setRectToRect(size, dest, Matrix.ScaleToFit.CENTER);

        canvas.drawBitmap(bmp, localMatrix, this.paint);
    }

    /**
     * Carries the outcome of readFile; only the field that matches the read mode is ever set.
     */
    private static class LoadResult {
        String text;
        byte[] bytes;
    }

    private enum ReadMode {
        STRING,
        BYTES
    }

    /**
     * Only SDCARD is assigned in this class.
     */
    private enum FlashSource {
        ASSETS,
        SDCARD,
        NONE
    }
}
