/*
 * Holds one recording's settings: AAC audio parameters, video parameters, and the muted, running,
 * paused and enabled flags, plus a duration and a name. The constructor calls reset, so every
 * instance starts from the same audio and high-quality video defaults. copyFrom copies another
 * config into this one, rebuilding sub-configs only when they differ. Its scalar fields pass
 * through the setters, so the setters' guards still apply.
 */
package com.rd.recorder.config;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

public class MediaConfig implements Serializable {
    public MediaConfig() {
        reset();
    }

    private VideoConfig videoConfig;
    private AacConfig aacConfig;
    private boolean muted;
    private boolean running = true;
    /**
     * Defaults to 3000 ms. reset restores neither this nor name, so both survive a reset.
     */
    private int durationMs = 3000;
    private boolean paused = false;
    private boolean enabled = true;
    private String name;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Replaces both sub-configs with new objects. References obtained earlier from getAacConfig or
     * getVideoConfig no longer affect this config.
     */
    public void reset() {
        aacConfig = new AacConfig();
        aacConfig.setDefaultAACConfiguration();
        aacConfig.setInSamplerate(44100);
        aacConfig.setBitPerSample(16);
        // 64 * 1024 = 65536 bits per second, mono, 16-bit samples at 44100 Hz.
        aacConfig.setBitrate(64 * 1024);
        aacConfig.setNumChannels(1);

        videoConfig = new VideoConfig();
        videoConfig.setHighQuality(true);
        muted = false;
        running = true;
        paused = false;
        enabled = true;
    }

    public AacConfig getAacConfig() {
        return aacConfig;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public void setVideoConfig(VideoConfig config) {
        videoConfig = config;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(int durationMs) {
        // Zero or negative durations are ignored, and the previous value stays.
        if (durationMs > 0) {
            this.durationMs = durationMs;
        }
    }

    public String getName() {
        // An unset name reads as an empty string, never null.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        // Null or empty names are ignored, so a name once set can't be cleared through this
        // setter.
        if (!TextUtils.isEmpty(name)) {
            this.name = name;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Audio is compared with AacConfig.equals. Video is compared slot by slot over the whole
     * values array rather than with sameAs. The other config's durationMs and name go through the
     * guarded setters, so a non-positive duration or a null name keeps this config's own value.
     */
    public void copyFrom(MediaConfig other) {
        if (other.aacConfig != null && !other.aacConfig.equals(this.aacConfig)) {
            this.aacConfig = new AacConfig(other.aacConfig.getConfiguration());
        }
        if (other.videoConfig != null
                && !Arrays.equals(other.videoConfig.getValues(), this.videoConfig.getValues())) {
            // The array constructor copies the values, so later changes to the other config's
            // video settings don't reach this one.
            this.videoConfig = new VideoConfig(other.videoConfig.getValues());
        }
        setMuted(other.isMuted());
        setDurationMs(other.durationMs);
        setName(other.name);
        setRunning(other.isRunning());
        setPaused(other.isPaused());
        setEnabled(other.isEnabled());
    }


}
