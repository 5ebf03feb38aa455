/*
 * Robolectric tests that drive the camera controls through RecorderManager's static calls on both
 * preview views: the NV21 view from openNv21 and the GL texture view from openGl. They cover
 * camera switching, recovery when a camera cannot be configured, torch, colour effects, focus, the
 * zoom handler, mute, and orientation after rotation. Each test reads state back from
 * Robolectric's camera shadow, from ShadowGL2Renderer or from nativeOf. Several call release
 * before opening the other view, so each part works on a newly opened preview.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.rd.stubs.ShadowGL2Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest extends Harness {

    @Test
    public void switchingOpensTheOtherCameraOnBothViews() {
        CameraPreviewView nv21 = openNv21();
        // The view opens camera 1 first; switching moves it to camera 0, which is not mirrored.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(RecorderManager.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(nv21.isFlipped());
        assertTrue(shadowOf(camera(nv21)).isPreviewing());
        // The preview keeps running on the new camera, with a display orientation of 90.
        assertEquals(90, shadowOf(camera(nv21)).getDisplayOrientation());
        RecorderManager.release();

        CameraPreviewView2 gl = openGl();
        assertTrue(RecorderManager.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The GL renderer is told the new camera is not a front camera.
        assertFalse(((ShadowGL2Renderer) Shadow.extract(renderer(gl))).frontCamera);
        // Refused until the new camera's first frame has arrived.
        assertFalse(RecorderManager.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        SurfaceTexture texture = renderer(gl).getSurfaceTexture();
        // Calling SurfaceTexture's static postEventFromNative simulates a camera frame; idle then
        // runs the posted work, after which the switch is accepted again.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        idle();
        assertTrue(RecorderManager.switchCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The second switch returns to camera 1, which is mirrored.
        assertTrue(gl.isFlipped());
    }

    @Test
    public void aGlCameraThatFailsToConfigureLeavesTheViewSwitchable() {
        CameraPreviewView2 gl = openGl();
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 cannot be configured: the switch to it fails, the next one is taken.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(1, front);
        ShadowCamera.addCameraInfo(2, back);
        assertFalse(RecorderManager.switchCamera());
        // With ids 0 and 1 known again, the switch succeeds and lands on camera 1.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        assertTrue(RecorderManager.switchCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // A frame must arrive before the next switch is accepted, as in the test above.
        gl.onFrameAvailable(renderer(gl).getSurfaceTexture());

        // Camera 1 cannot be configured again: the restart fails and is reported.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(2, back);
        gl.restartPreview();
        idle();
        // After idle, the listener has heard the failure as "camera -2".
        assertTrue(heard.toString(), heard.contains("camera -2"));
        // The view stays switchable after the failed restart and opens camera 0.
        assertTrue(RecorderManager.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void torchIsSetOnlyWhereSupported() {
        CameraPreviewView view = openNv21();
        // The test reads and edits this Parameters object directly, so later flash calls are
        // checked on it.
        Camera.Parameters params = camera(view).getParameters();
        // With torch not listed as supported, the call still reports success and the on state, but
        // the camera's mode stays off.
        assertTrue(RecorderManager.setFlashOn(true));
        assertTrue(RecorderManager.isFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());

        // Once torch is listed, turning on sets it, and turning off sets the mode back to off.
        params.set("flash-mode-values", "off,torch");
        RecorderManager.setFlashOn(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        RecorderManager.setFlashOn(false);
        assertFalse(RecorderManager.isFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
    }

    @Test
    public void colourEffectsAreCameraEffectsOrRendererFilters() {
        CameraPreviewView view = openNv21();
        Camera.Parameters params = camera(view).getParameters();
        // The NV21 view lists the camera's own effects and ignores a name outside that list.
        params.set("effect-values", "none,mono,sepia");
        assertEquals(Arrays.asList("none", "mono", "sepia"), RecorderManager.getColorEffects());
        RecorderManager.setColorEffect("mono");
        assertEquals("mono", params.getColorEffect());
        RecorderManager.setColorEffect("negative");
        assertEquals("mono", params.getColorEffect());
        RecorderManager.release();

        CameraPreviewView2 gl = openGl();
        // The GL view offers five filter indices instead; the chosen index reaches the renderer's
        // beauty parameters after draw(gl, 4).
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), RecorderManager.getColorEffects());
        RecorderManager.setColorEffect("2");
        draw(gl, 4);
        assertArrayEquals(new int[] {2}, ((ShadowGL2Renderer) Shadow.extract(renderer(gl))).beautyParams);
    }

    @Test
    public void focusRunsOnANonMirroredCameraInAutoMode() {
        CameraPreviewView front = openNv21();
        // With the default front setting, no autofocus is requested.
        RecorderManager.focusCenter();
        idle();
        assertFalse(shadowOf(camera(front)).hasRequestedAutoFocus());
        assertFalse(front.autoFocus);
        RecorderManager.release();

        // Reinitialising with setFront(false) opens a non-mirrored camera, where even coordinates
        // beyond the view lead to an autofocus request.
        RecorderManager.initialize(activity, new LiveConfig().setFront(false), listener);
        CameraPreviewView back = openNv21();
        RecorderManager.focusAt(-5, 10000);
        idle();
        assertTrue(shadowOf(camera(back)).hasRequestedAutoFocus());
    }

    @Test
    public void theZoomHandlerGetsEachCameraAndItsValueIsApplied() {
        // calls[0] counts setMainCamera and calls[1] counts initializeZoom.
        final int[] calls = new int[2];
        RecorderManager.setZoomHandler(new ICameraZoomHandler() {
            Camera camera;

            public void setMainCamera(Camera c) {
                camera = c;
                calls[0]++;
                // Marks each camera zoomable up to 10, so the handler's value of 4 can be applied.
                c.getParameters().set("zoom-supported", "true");
                c.getParameters().set("max-zoom", "10");
            }

            public Camera getMainCamera() { return camera; }
            public int getZoomState() { return ZOOM_STOPPED; }
            public void setZoomState(int state) { }
            public int getZoomValue() { return 4; }
            public void initializeZoom() { calls[1]++; }
            public boolean onTouch(MotionEvent event) { return false; }
        });
        CameraPreviewView2 gl = openGl();
        // Opening hands the handler its camera once; a switch hands it the new one and initialises
        // zoom again.
        assertArrayEquals(new int[] {1, 1}, calls);
        RecorderManager.switchCamera();
        assertArrayEquals(new int[] {2, 2}, calls);
        assertEquals(4, camera(gl).getParameters().getZoom());
        // The handler is static in RecorderManager, so clearing it keeps it out of views opened
        // later.
        RecorderManager.setZoomHandler(null);
    }

    @Test
    public void muteReachesTheEncoder() {
        CameraPreviewView view = openNv21();
        RecorderManager.setMute(true);
        // Muting is checked both on the native side and on the view.
        assertTrue(nativeOf(view).muted);
        assertTrue(view.isAudioMuted());
    }

    @Test
    public void rotationReappliesTheDisplayOrientationAndTiltSetsMirroring() {
        // Robolectric's camera keeps the last display orientation as its sensor orientation, so
        // the expected values are what the view computes at the new screen rotation.
        CameraPreviewView2 gl = openGl();
        OrientationEventListener sensor = ReflectionHelpers.getField(gl, "orientationListener");
        rotateScreen(Surface.ROTATION_90);
        int expected = gl.getDisplayRotation();
        // A sensor angle of 90 reorients the camera, and the native settings receive the view's
        // display rotation.
        sensor.onOrientationChanged(90);
        idle();
        assertEquals(90, shadowOf(camera(gl)).getDisplayOrientation());
        assertEquals(expected, nativeOf(gl).settings.get(5)[0]);
        // With the screen at 90 and the sensor at 100, FaceRenderer's mirrored flag is false.
        sensor.onOrientationChanged(100);
        assertFalse((Boolean) ReflectionHelpers.getStaticField(FaceRenderer.class, "mirrored"));
        RecorderManager.release();

        rotateScreen(Surface.ROTATION_0);
        CameraPreviewView nv21 = openNv21();
        int portrait = shadowOf(camera(nv21)).getDisplayOrientation();
        rotateScreen(Surface.ROTATION_90);
        // The landscape orientation is computed before the configuration change is delivered;
        // idleFor(300) advances the clock so the posted work runs.
        int landscape = nv21.computeOrientation();
        nv21.onConfigurationChanged(activity.getResources().getConfiguration());
        idleFor(300);
        assertEquals(landscape, shadowOf(camera(nv21)).getDisplayOrientation());
        assertTrue(landscape != portrait);
        OrientationEventListener nv21Sensor = ReflectionHelpers.getField(nv21, "orientationListener");
        // Back in portrait, sensor angles 0 and 10 turn face mirroring on.
        rotateScreen(Surface.ROTATION_0);
        nv21Sensor.onOrientationChanged(0);
        nv21Sensor.onOrientationChanged(10);
        assertTrue((Boolean) ReflectionHelpers.getStaticField(FaceRenderer.class, "mirrored"));
    }

    private void rotateScreen(int rotation) {
        // Changes the rotation that the activity's default display reports.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
    }
}
