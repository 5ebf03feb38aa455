/*
 * Holds live-stream encoding settings with defaults of 600000 bitrate, 15 fps, 360x640 output, a
 * key frame interval of 2 and beautify level 3. Public setters return this so calls can be
 * chained. Several getters are package-private, so only recorder classes read the encoder values.
 * Beautify on or off, low-end beautify and the front or back camera are separate flags.
 */
package com.rd.recorder;

import java.io.Serializable;

/**
 * 视频配置
 */

public class LiveConfig implements Serializable {
    /** 推流码率设置 */
    private int liveBitrate = 600000;
    /** 编码帧率 */
    private int frameRate = 15;

    /**
     * Returns the stored level as set; setBeauitifyLevel does not clamp it.
     */
    public int getBeautifyLevel() {
        return beautifyLevel;
    }

    /** 低配模式下是否开启美颜 */
    private boolean enableLowBeautify = false;
    /** 美颜控制 */
    private int beautifyLevel = 3;

    /** 视频宽度 */
    private int outWidth = 360;
    /** 视频高度 */
    private int outHeight = 640;

    /** 关键帧发送频率间隔 */
    private int keyFrameTime = 2;

    private boolean enableBeautify = false;

    /** 是否前置摄像头 */
    private boolean front = true;

    public boolean isFront() {
        return front;
    }

    /** true 为前置摄像头，false为后置摄像头 */
    public LiveConfig setFront(boolean front) {
        this.front = front;
        return this;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    /** true 为打开美颜，false为关闭美颜 */
    public LiveConfig enableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
        return this;
    }

    int getKeyFrameTime() {
        return keyFrameTime;
    }

    /** 关键帧发送频率间隔 */
    public LiveConfig setKeyFrameTime(int keyFrameTime) {
        // Clamps to 1..10, so 0 becomes 1 and 15 becomes 10; the other setters store values
        // unchecked.
        this.keyFrameTime = Math.min(Math.max(1, keyFrameTime), 10);
        return this;
    }

    int getFrameRate() {
        return frameRate;
    }

    /** 编码帧率 */
    public LiveConfig setFrame(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    int getOutWidth() {
        return outWidth;
    }

    /** 设置视频尺寸 */
    public LiveConfig setOutSize(int outWidth, int outHeight) {
        // Width and height are stored as given, with no check on their order or their sign.
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        return this;
    }

    int getOutHeight() {
        return outHeight;
    }

    int getLiveBitrate() {
        return liveBitrate;
    }

    public boolean isEnableLowBeautify() {
        return enableLowBeautify;
    }

    /** 对应的视频推流码率 */
    public LiveConfig setLiveBit(int liveBitrate) {
        this.liveBitrate = liveBitrate;
        return this;
    }

    /** 美颜等级 */
    public LiveConfig setBeauitifyLevel(int beautifyLevel) {
        this.beautifyLevel = beautifyLevel;
        return this;
    }

    /** 低配模式下是否开启美颜 */
    public LiveConfig setEnableLowBeautify(boolean enableLowBeautify) {
        this.enableLowBeautify = enableLowBeautify;
        return this;
    }
}
