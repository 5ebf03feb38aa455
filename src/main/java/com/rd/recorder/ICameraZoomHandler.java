/*
 * Contract for touch-driven camera zoom on a main Camera. Zoom state takes one of the three
 * constants, and onTouch receives preview touch events.
 */
package com.rd.recorder;

import android.hardware.Camera;
import android.view.MotionEvent;

public interface ICameraZoomHandler {

    public static final int ZOOM_STOPPED = 0;
    public static final int ZOOM_START = 1;
    public static final int ZOOM_STOPPING = 2;


    void setMainCamera(Camera camera);

    Camera getMainCamera();

    int getZoomState();

    void setZoomState(int state);

    int getZoomValue();

    /**
     * 放大缩小处理
     */
    void initializeZoom();

    /**
     * Handles touch for zoom control on the preview.
     */
    boolean onTouch(MotionEvent event);

}
