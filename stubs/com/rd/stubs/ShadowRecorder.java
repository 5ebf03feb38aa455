/*
 * Stand-in for the native encoder and streamer behind com.rd.recorder.Recorder, which this
 * project does not have. A local recording (live part "0" of the start string) writes what it is
 * given, raw, to the output file the start string names: NV21 frames as they are, one record per
 * texture frame, and 16-bit little-endian PCM. A live push only counts what it would send; no
 * server is contacted.
 */
package com.rd.stubs;

import android.graphics.Bitmap;

import com.rd.recorder.AudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.rd.recorder.Recorder")
public class ShadowRecorder {
    /** Native error numbers, as Recorder.lookupError decodes them: line in the high 16 bits. */
    static final int ERR_CONNECT = 2;
    static final int ERR_VIDEO_ENCODE = 8;
    static final int ERR_AUDIO_ENCODE = 9;
    static final int ERR_PARAM = 14;

    public final Map<Integer, int[]> settings = new HashMap<>();
    public String startString;
    public boolean live;
    public boolean started;
    public boolean paused;
    public boolean muted;
    public boolean mixAudio;
    public double mixFactor;
    public long countdown;
    public AudioPlayer boundPlayer;
    public AudioPlayer startPlayer;
    public Bitmap osd;
    public int osdX, osdY;
    public Bitmap customBitmap;
    public byte[] customData;
    public int videoFrames;
    public long audioSamples;
    public long bytesSent;

    private DataOutputStream out;
    private byte[] previewFrame;
    private long startTime;
    private long pausedSince;
    private long pausedTotal;

    static int error(int line, int nativeNo) {
        return -((line << 16) | nativeNo);
    }

    @Implementation
    protected int initialize(int key, int[] data) {
        if (key == 8) {
            settings.clear();
            close();
            started = false;
        } else {
            settings.put(key, data);
        }
        return 0;
    }

    /** url is "id|base|params|live"; a live part of "0" is a local recording to the base path. */
    @Implementation
    protected int startStreamTransmission(String url, int colorSpace, long eglContext,
                                          long glesEncoder, int debugLevel, AudioPlayer audioPlayer) {
        String[] parts = url.split("\\|", -1);
        if (parts.length != 4 || parts[1].isEmpty()) {
            return error(1, ERR_PARAM);
        }
        live = !"0".equals(parts[3]);
        if (!live) {
            try {
                out = new DataOutputStream(new FileOutputStream(parts[1]));
            } catch (IOException e) {
                return error(2, ERR_PARAM);
            }
        }
        startString = url;
        startPlayer = audioPlayer;
        videoFrames = 0;
        audioSamples = 0;
        bytesSent = 0;
        pausedTotal = 0;
        paused = false;
        startTime = System.currentTimeMillis();
        started = true;
        return 0;
    }

    @Implementation
    protected int stopStreamTransmission(AudioPlayer player) {
        boolean wasStarted = started;
        started = false;
        close();
        return wasStarted ? 0 : error(3, ERR_PARAM);
    }

    @Implementation
    protected int pauseStreamTransmission(AudioPlayer player) {
        if (!started || paused) {
            return error(4, ERR_PARAM);
        }
        paused = true;
        pausedSince = System.currentTimeMillis();
        return 0;
    }

    @Implementation
    protected int continueStreamTransmission(AudioPlayer player) {
        if (!started || !paused) {
            return error(5, ERR_PARAM);
        }
        paused = false;
        pausedTotal += System.currentTimeMillis() - pausedSince;
        return 0;
    }

    @Implementation
    protected void setCameraPreviewData(byte[] frame) {
        previewFrame = frame;
    }

    @Implementation
    protected int videoEncodeAndTransmit() {
        if (!started) {
            return 0;
        }
        // An NV21 frame holds 12 bits a pixel of the preview size configured by key 3.
        int[] video = settings.get(3);
        if (previewFrame == null || video == null
                || previewFrame.length != frameWidth(video) * frameHeight(video) * 3 / 2) {
            return error(6, ERR_VIDEO_ENCODE);
        }
        byte[] frame = previewFrame;
        previewFrame = null;
        return send(frame);
    }

    @Implementation
    protected int videoTextureEncodeAndTransmit(boolean rearCamera, int mode, long time,
                                                float[] matrix, int[] ints) {
        if (!started) {
            return 0;
        }
        if (matrix == null) {
            return error(7, ERR_VIDEO_ENCODE);
        }
        ByteBuffer record = ByteBuffer.allocate(8 + 4 + 4 * matrix.length).order(ByteOrder.LITTLE_ENDIAN);
        record.putLong(time).putInt(mode);
        for (float f : matrix) {
            record.putFloat(f);
        }
        return send(record.array());
    }

    @Implementation
    protected int audioEncodeAndTransmit(short[] data, int size) {
        if (!started) {
            return 0;
        }
        if (data == null || size <= 0 || size > data.length) {
            return error(8, ERR_AUDIO_ENCODE);
        }
        if (paused) {
            return size;
        }
        ByteBuffer pcm = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < size; i++) {
            pcm.putShort(muted ? 0 : data[i]);
        }
        int written = write(pcm.array());
        if (written < 0) {
            return written;
        }
        audioSamples += size;
        return size;
    }

    /** The VideoConfig layout: 7-8 preview size, falling back to the video size at 5-6. */
    private static int frameWidth(int[] video) {
        return video[7] != 0 ? video[7] : video[5];
    }

    private static int frameHeight(int[] video) {
        return video[8] != 0 ? video[8] : video[6];
    }

    private int send(byte[] bytes) {
        if (paused) {
            return bytes.length;
        }
        int written = write(bytes);
        if (written < 0) {
            return written;
        }
        videoFrames++;
        return bytes.length;
    }

    private int write(byte[] bytes) {
        if (out != null) {
            try {
                out.write(bytes);
            } catch (IOException e) {
                return error(9, live ? ERR_CONNECT : ERR_PARAM);
            }
        }
        bytesSent += bytes.length;
        return bytes.length;
    }

    private void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    private long elapsed() {
        if (!started) {
            return 0;
        }
        long now = paused ? pausedSince : System.currentTimeMillis();
        return now - startTime - pausedTotal;
    }

    /** Milliseconds sent: time since start less the pauses. */
    @Implementation
    protected int getRecordUploadedTime() {
        return (int) elapsed();
    }

    /** Frames counted per second of that time. */
    @Implementation
    protected int getRecordFps() {
        long ms = elapsed();
        return ms > 0 ? (int) (videoFrames * 1000L / ms) : videoFrames;
    }

    @Implementation
    protected int updateOSD(Bitmap bitmap, int x, int y) {
        osd = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        osdX = x;
        osdY = y;
        return 0;
    }

    @Implementation
    protected void setCustomData(Bitmap bitmap, byte[] data) {
        customBitmap = bitmap;
        customData = data;
    }

    @Implementation
    protected int setCountdownTime(long time) {
        countdown = time;
        return 0;
    }

    @Implementation
    protected int setAudioMute(boolean mute) {
        muted = mute;
        return 0;
    }

    @Implementation
    protected void enableMixAudio(boolean enable) {
        mixAudio = enable;
    }

    @Implementation
    protected void setMixAudioFactor(double factor) {
        mixFactor = factor;
    }

    @Implementation
    protected int onBind(AudioPlayer player) {
        boundPlayer = player;
        return 0;
    }
}
