/*
 * Hands camera face detection callbacks to a handler, so the faces arrive on that handler's
 * thread. The raw Camera.Face array rides in obj, and receivers must match what before casting it.
 */
package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Forwards camera face detection results to a handler as message 501.
 */
class FaceDetectionForwarder implements Camera.FaceDetectionListener {
    private Handler handler;

    public FaceDetectionForwarder(Handler handler) {
        this.handler = handler;
    }


    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        Message msg = handler.obtainMessage();
        msg.what = 501;
        msg.obj = faces;
        msg.sendToTarget();
    }
}
