/*
 * Stand-in for the native music decoder and player behind com.rd.recorder.AudioPlayer, which this
 * project does not have. It gives the player a native context and hands playback on to
 * android.media.MediaPlayer, posting its events back through postEventFromNative as the native
 * engine would.
 */
package com.rd.stubs;

import android.media.MediaPlayer;

import com.rd.recorder.AudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;

@Implements(AudioPlayer.class)
public class ShadowAudioPlayer {
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;

    @RealObject
    private AudioPlayer player;
    private Object playerRef;
    private MediaPlayer mediaPlayer;
    public boolean dropFrame;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object weakThis, boolean debug) {
        playerRef = weakThis;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(mp -> post(MEDIA_PREPARED, 0, 0));
            mediaPlayer.setOnCompletionListener(mp -> post(MEDIA_PLAYBACK_COMPLETE, 0, 0));
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                post(MEDIA_ERROR, what, extra);
                return true;
            });
            mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                post(MEDIA_INFO, what, extra);
                return true;
            });
        }
        ReflectionHelpers.setField(player, "m_nNativeContext", 1);
    }

    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callStaticMethod(AudioPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, playerRef), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }

    @Implementation
    protected void native_enableDropFrame(boolean enable) {
        dropFrame = enable;
    }

    /** A source MediaPlayer cannot open is reported as an error event (1, -1004: I/O). */
    @Implementation
    protected void native_setDataSource(String path) {
        try {
            mediaPlayer.setDataSource(path);
        } catch (IOException | RuntimeException e) {
            post(MEDIA_ERROR, 1, -1004);
        }
    }

    @Implementation
    protected void native_prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Implementation
    protected void native_start() {
        mediaPlayer.start();
    }

    @Implementation
    protected void native_pause() {
        mediaPlayer.pause();
    }

    @Implementation
    protected void native_stop() {
        mediaPlayer.stop();
    }

    @Implementation
    protected void native_seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    @Implementation
    protected boolean native_isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Implementation
    protected int native_getDuration() {
        return mediaPlayer.getDuration();
    }

    @Implementation
    protected void native_reset() {
        mediaPlayer.reset();
    }

    @Implementation
    protected void native_release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ReflectionHelpers.setField(player, "m_nNativeContext", 0);
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }
}
