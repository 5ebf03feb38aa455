/*
 * Robolectric tests of RecorderManager.screenshot on the NV21 preview view and the GL view. An
 * NV21 shot is taken from the next preview frame fed through the shadow camera, a GL shot from a
 * frame drawn after the request. The test then waits for the listener's "shot <result> <path>"
 * event and decodes the saved JPEG to check its size and pixels. Shots that cannot be taken or
 * saved are answered with "shot -1 null".
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest extends Harness {

    /** An NV21 640x480 frame, white in its top half and black below, grey in colour. */
    private static byte[] halfWhiteFrame() {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // The first 240 of 480 rows (640 * 240 bytes) of the Y plane are 255; the rest of the Y
        // plane stays 0.
        Arrays.fill(frame, 0, 640 * 240, (byte) 255);
        // The interleaved VU plane starts after the 640 * 480 Y bytes; 128 is a zero colour
        // difference, so red, green and blue all equal the luma.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        return frame;
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The camera has produced frames: the GL view's texture carries a timestamp. */
    private static void giveFrames(CameraPreviewView2 view) {
        // Swaps the renderer's texture by reflection; the override answers System.nanoTime(),
        // which is non-zero and grows from call to call.
        ReflectionHelpers.setField(renderer(view), "surfaceTexture", new SurfaceTexture(9) {
            @Override
            public long getTimestamp() {
                return System.nanoTime();
            }
        });
    }

    @Test
    public void nv21ScreenshotIsTheMirroredTurnedFrameAtTheTargetSize() throws Exception {
        CameraPreviewView view = openNv21();
        File out = new File(activity.getCacheDir(), "shot.jpg");
        RecorderManager.screenshot(out.getPath(), 240, 320, 90);
        shadowOf(camera(view)).invokePreviewCallback(halfWhiteFrame());
        await(view.recorder, "shot 1 " + out.getPath());
        assertTrue(heard.toString(), heard.contains("shot 1 " + out.getPath()));

        Bitmap shot = decode(out);
        // The 640x480 frame turned a quarter is 480x640, the same 3:4 shape as the 240x320 asked
        // for.
        assertEquals(240, shot.getWidth());
        assertEquals(320, shot.getHeight());
        // The front camera's frame is mirrored, then turned a quarter clockwise: its top edge
        // is now the right edge.
        assertTrue(Color.red(shot.getPixel(200, 160)) > 200);
        assertTrue(Color.red(shot.getPixel(40, 160)) < 50);
        // After the shot the view has stopped its preview, and its request state is back at
        // quality 80 and width 0 rather than the 90 and 240 just asked for.
        assertFalse(view.isPreviewStarted());
        assertEquals(80, view.previewState.quality);
        assertEquals(0, view.previewState.width);
    }

    @Test
    public void glScreenshotIsReadBackFromTheRenderedFrame() throws Exception {
        CameraPreviewView2 view = openGl();
        giveFrames(view);
        // Four frames are drawn before the request, and one more after 300 ms of idle time, so the
        // shot is read back from a frame drawn after the request.
        draw(view, 4);
        File out = new File(activity.getCacheDir(), "gl.jpg");
        RecorderManager.screenshot(out.getPath(), 360, 640, 80);
        idleFor(300);
        draw(view, 1);
        await(view.recorder, "shot 1 " + out.getPath());
        assertTrue(heard.toString(), heard.contains("shot 1 " + out.getPath()));
        Bitmap shot = decode(out);
        // The GL shot comes out at 640x480, not at the 360x640 asked for.
        assertEquals(640, shot.getWidth());
        assertEquals(480, shot.getHeight());
    }

    @Test
    public void nv21CaptureSurvivesARepeatedRequestAndAFrameReadWithoutCamera() throws Exception {
        CameraPreviewView view = openNv21();
        Camera camera = camera(view);
        File out = new File(activity.getCacheDir(), "again.jpg");
        RecorderManager.screenshot(out.getPath(), 0, 0, 90);
        // The encode thread is started but waits on the state before marking itself busy.
        synchronized (view.previewState) {
            // While the lock is held, a second request is queued and the camera removed before the
            // first capture can go on.
            shadowOf(camera).invokePreviewCallback(halfWhiteFrame());
            RecorderManager.screenshot(out.getPath(), 0, 0, 90);
            view.camera = null;
        }
        // Waits up to 100 * 10 ms for the view's encodeThread field to become null, showing the
        // first capture has ended.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(view, "encodeThread") != null; i++) {
            Thread.sleep(10);
        }
        view.camera = camera;
        RecorderManager.screenshot(out.getPath(), 0, 0, 90);
        shadowOf(camera).invokePreviewCallback(halfWhiteFrame());
        await(view.recorder, "shot 1 " + out.getPath());
        assertTrue(heard.toString(), heard.contains("shot 1 " + out.getPath()));
        // A request of 0 by 0 gives the turned frame at its own 480 width, and this fresh shot
        // shows neither the repeat nor the missing camera left the view stuck.
        assertEquals(480, decode(out).getWidth());
    }

    @Test
    public void aScreenshotThatCannotBeTakenOrSavedIsAnsweredWithMinusOne() throws Exception {
        CameraPreviewView view = openNv21();
        // The directory does not exist, so the JPEG cannot be written and the shot is answered -1.
        RecorderManager.screenshot("/no/such/dir/shot.jpg", 240, 320, 90);
        shadowOf(camera(view)).invokePreviewCallback(halfWhiteFrame());
        await(view.recorder, "shot -1 null");
        assertTrue(heard.toString(), heard.contains("shot -1 null"));
        RecorderManager.release();

        // The GL view before the camera's first frame, then with one that cannot be saved.
        RecorderManager.initialize(activity, new LiveConfig(), listener);
        CameraPreviewView2 gl = openGl();
        draw(gl, 4);
        File out = new File(activity.getCacheDir(), "early.jpg");
        RecorderManager.screenshot(out.getPath(), 360, 640, 80);
        idleFor(300);
        draw(gl, 1);
        // The 2 waits for the second -1 answer; the first came from the NV21 view.
        await(gl.recorder, "shot -1 null", 2);
        assertEquals(2, Collections.frequency(heard, "shot -1 null"));
        assertFalse(out.exists());

        giveFrames(gl);
        RecorderManager.screenshot("/no/such/dir/gl.jpg", 360, 640, 80);
        idleFor(300);
        draw(gl, 1);
        // Now a frame exists but the path cannot be written, giving the third -1.
        await(gl.recorder, "shot -1 null", 3);
        assertEquals(heard.toString(), 3, Collections.frequency(heard, "shot -1 null"));
    }
}
