package com.rd.recorder.config;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Audio settings packed in an int array like VideoConfig: 0 input sample rate, 1 bits per sample,
 * 2 bitrate, 3 channel count. The array is sent to the native encoder as it is.
 */
public class AacConfig implements Serializable {
    private int[] values = new int[4];

    public AacConfig() {
    }

    public AacConfig(int[] other) {
        // Copies other.length values: more than 4 throws, and fewer leave the rest at 0.
        System.arraycopy(other, 0, this.values, 0, other.length);
    }

    /**
     * Mono 16-bit 44.1 kHz at 64 KiB/s.
     */
    public void setDefaultAACConfiguration() {
        setInSamplerate(44100);
        setBitPerSample(16);
        // 64 * 1024 = 65536.
        setBitrate(64 * 1024);
        setNumChannels(1);
    }

    public void setInSamplerate(int samplerate) {
        values[0] = samplerate;
    }

    public int getInSamplerate() {
        return values[0];
    }

    public void setBitPerSample(int bits) {
        values[1] = bits;
    }

    public int getBitPerSample() {
        return values[1];
    }

    public void setBitrate(int bitrate) {
        values[2] = bitrate;
    }

    public void setNumChannels(int channels) {
        values[3] = channels;
    }

    public int getNumChannels() {
        return values[3];
    }

    public int[] getConfiguration() {
        // The live array, not a copy, so writing through it changes this config.
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when all four values match, including any never set (0).
        return o instanceof AacConfig && Arrays.equals(values, ((AacConfig) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
