/*
 * Keeps video encoding and preview settings as ints in one 20-slot array. Slots 1–2 hold the input
 * size, 3 the bitrate, 4 the frame rate, 5–6 the video size and 7–8 the preview size. Slot 9 holds
 * the flip flag, 10 the profile and 11 the I-frame interval. Getters and setters read and write
 * fixed slots. A preview slot left at 0 falls back to the video size, and the raw array is exposed
 * for copying and comparison.
 */
package com.rd.recorder.config;

import java.io.Serializable;

public class VideoConfig implements Serializable {
    // Packed settings, each stored at a fixed index
    private int[] values = new int[20];

    public VideoConfig() {
    }

    /**
     * Compares seven settings and ignores input size, flip, profile-independent I-frame interval
     * and any other slots. Preview sizes are compared through the getters, so an unset preview
     * with 480x640 video matches an explicit 480x640 preview.
     */
    public boolean sameAs(VideoConfig other) {
        return getVideoWidth() == other.getVideoWidth()
                && getVideoHeight() == other.getVideoHeight()
                && getPreviewWidth() == other.getPreviewWidth()
                && getPreviewHeight() == other.getPreviewHeight()
                && getFrameRate() == other.getFrameRate()
                && getProfile() == other.getProfile()
                && getBitrate() == other.getBitrate();
    }

    @Override
    public String toString() {
        return String.format("vw:%d,vh:%d,pw:%d,ph:%d,bitrate:%d,frame rate:%d", getVideoWidth(), getVideoHeight(), getPreviewWidth(),
                getPreviewHeight(), getBitrate(), getFrameRate());
    }

    /**
     * The source array must have at most 20 elements, or arraycopy throws. Slots beyond a shorter
     * source stay 0.
     */
    public VideoConfig(int[] other) {
        System.arraycopy(other, 0, this.values, 0, other.length);
    }

    public void setBitrate(int bitrate) {
        values[3] = bitrate;
    }

    public int getBitrate() {
        return values[3];
    }

    public void setFrameRate(int frameRate) {
        values[4] = frameRate;
    }

    public int getFrameRate() {
        return values[4];
    }

    public void setIFrameInterval(int interval) {
        // Zero or negative intervals are ignored.
        if (interval > 0) {
            values[11] = interval;
        }
    }

    public void setInputSize(int width, int height) {
        values[1] = width;
        values[2] = height;
    }

    public void setPreviewSize(int width, int height) {
        setPreviewSize(width, height, false);
    }

    public void setPreviewSize(int width, int height, boolean adjust) {
        values[7] = width;
        values[8] = height;
        // The check runs after storing the new preview. For example, with 480x640 video and a
        // 360x480 preview, 640 > 480, so the video shrinks to 360x480. A preview as large as the
        // video leaves the video size unchanged.
        if (adjust && Math.max(getVideoWidth(), getVideoHeight()) > Math.max(getPreviewWidth(), getPreviewHeight())) {
            setVideoSize(width, height);
        }
    }

    public void setVideoSize(int width, int height) {
        values[5] = width;
        values[6] = height;
    }

    public int getVideoWidth() {
        return values[5];
    }

    public int getVideoHeight() {
        return values[6];
    }

    /**
     * This slot is written only through the array constructor or through the array returned by
     * getValues.
     */
    public int getProfile() {
        return values[10];
    }

    /**
     * Both modes use 480x640; high gives 2 MiB/s at 24 fps and low gives 512 KiB/s at 15 fps.
     */
    public void setHighQuality(boolean high) {
        if (!high) {
            setBitrate(512 * 1024);
            setFrameRate(15);
            setVideoSize(480, 640);
        } else {
            setBitrate(2 * 1024 * 1024);
            setFrameRate(24);
            setVideoSize(480, 640);
        }
    }

    /**
     * Returns the backing array itself, so writes to it change this config directly.
     */
    public int[] getValues() {
        return values;
    }

    public int getPreviewWidth() {
        // A stored 0 means the preview is unset, and the matching video dimension is used instead.
        return values[7] == 0 ? getVideoWidth() : values[7];
    }

    public int getPreviewHeight() {
        return values[8] == 0 ? getVideoHeight() : values[8];
    }

    public void setFlipped(boolean flipped) {
        values[9] = flipped ? 1 : 0;
    }

    public boolean isFlipped() {
        // Only a stored 1 counts as flipped; any other value reads as false.
        if (values[9] == 1) {
            return true;
        }
        return false;
    }


}
