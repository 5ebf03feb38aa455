/*
 * Stand-in for the native camera-texture renderer behind com.rd.recorder.GL2Renderer (beauty
 * filters and overlays), which this project does not have. It makes the camera texture with
 * GLES20, checks the configuration it is given, and keeps what it is handed so that it can be
 * looked at; it draws nothing.
 */
package com.rd.stubs;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.rd.recorder.GL2Renderer")
public class ShadowGL2Renderer {
    public int textureId;
    public int configurations;
    public int[] configuration;
    public int rotation;
    public boolean frontCamera;
    public int faceAngle;
    public Bitmap face;
    public Bitmap customFrame;
    public Bitmap osd;
    public int[] beautyParams;
    public int beautifyLevel;
    public int frames;
    public final Map<Integer, byte[]> filters = new HashMap<>();

    @Implementation
    protected int initilize() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        textureId = ids[0];
        return textureId;
    }

    /** configs is a VideoConfig's array: 1-2 surface size, 7-8 preview size. */
    @Implementation
    protected int initilizeConfiguration(int[] configs, int rotation) {
        if (configs[1] <= 0 || configs[2] <= 0 || configs[7] <= 0 || configs[8] <= 0) {
            return -1;
        }
        configuration = configs.clone();
        this.rotation = rotation;
        return ++configurations;
    }

    /** The mirror type: 1 for the front camera, else 0. */
    @Implementation
    protected int renderPreivewData(int[] params, float[] matrix, int level) {
        beautyParams = params;
        beautifyLevel = level;
        frames++;
        return frontCamera ? 1 : 0;
    }

    @Implementation
    protected void setFacingFrontCamera(boolean front, int angle) {
        frontCamera = front;
        faceAngle = angle;
    }

    @Implementation
    protected void renderFrameFace(Bitmap overlay) {
        face = overlay;
    }

    @Implementation
    protected void initilizeCustomFrameBmp(Bitmap bitmap) {
        customFrame = bitmap;
    }

    @Implementation
    protected void renderOSD(Bitmap overlay, int angle, int alpha) {
        osd = overlay;
    }

    @Implementation
    protected int initilizeFilter(int id, byte[] data) {
        filters.put(id, data);
        return 0;
    }

    @Implementation
    protected void release() {
        face = null;
        customFrame = null;
        osd = null;
    }
}
