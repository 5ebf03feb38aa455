/*
 * Checks RecorderManager's wiring apart from rendering. It covers LiveConfig values landing in the
 * VideoConfig and the camera choice, MediaConfig defaults and copyFrom, the mapping from each
 * RecorderReceiver broadcast to an IRecorderListener callback, and the prepare and release
 * lifecycle of both preview views. Assertions read the Harness listener log and Robolectric's
 * camera shadow.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rd.recorder.config.MediaConfig;
import com.rd.recorder.config.VideoConfig;
import com.rd.stubs.ShadowGL2Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.security.InvalidParameterException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest extends Harness {

    @Test
    public void liveConfigReachesTheVideoConfigAndTheCamera() {
        // Re-initializes over the Harness setup with the back camera and an explicit size,
        // bitrate, frame rate and key-frame time.
        RecorderManager.initialize(activity, new LiveConfig().setFront(false).setOutSize(240, 320)
                .setLiveBit(800000).setFrame(20).setKeyFrameTime(30), listener);
        VideoConfig video = RecorderManager.getInstance().getVideoConfig();
        assertEquals(240, video.getVideoWidth());
        assertEquals(320, video.getVideoHeight());
        assertEquals(800000, video.getBitrate());
        assertEquals(20, video.getFrameRate());
        // Slot 11 of the values array holds 10 for this config; the MediaConfig test shows the
        // same slot following setIFrameInterval.
        assertEquals(10, video.getValues()[11]);

        CameraPreviewView view = openNv21();
        // setFront(false) opens camera 0, the back camera that the Harness registers, and leaves
        // the preview unflipped.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(view.isFlipped());
        assertEquals(640, video.getPreviewWidth());
    }

    @Test
    public void mediaConfigStartsHighAndCopiesEveryVideoSetting() {
        MediaConfig config = new MediaConfig();
        // The defaults are a bitrate of 2 * 1024 * 1024 and 24 frames per second.
        assertEquals(2 * 1024 * 1024, config.getVideoConfig().getBitrate());
        assertEquals(24, config.getVideoConfig().getFrameRate());
        MediaConfig other = new MediaConfig();
        other.getVideoConfig().setFlipped(true);
        other.getVideoConfig().setIFrameInterval(2);
        // copyFrom carries over settings such as flipped and the I-frame interval in slot 11.
        config.copyFrom(other);
        assertTrue(config.getVideoConfig().isFlipped());
        assertEquals(2, config.getVideoConfig().getValues()[11]);
    }

    @Test
    public void eachBroadcastReachesItsListenerMethod() {
        // The result and result_info extras turn a source intent into a failure callback that
        // carries that code and text.
        Intent failedLive = RecorderReceiver.createSourceIntent(0, 1)
                .putExtra("result", -10).putExtra("result_info", "推送直播数据失败！");
        for (Intent intent : Arrays.asList(
                RecorderReceiver.createSaveIntent(0, 2, 1, ""),
                RecorderReceiver.createSaveIntent(0, 1, -8, "连接服务器失败！"),
                RecorderReceiver.createFinishIntent(0, 1, 1, ""),
                failedLive,
                RecorderReceiver.createSourceIntent(0, 2),
                RecorderReceiver.createResultIntent(1, "/a.jpg"),
                RecorderReceiver.createWarningIntent("重新推流"),
                RecorderReceiver.createErrorIntent("no camera"))) {
            // Broadcasts are delivered only on idle(), so nothing is heard until then.
            activity.sendBroadcast(intent);
        }
        RecorderManager.updateRecordInfo(1200, 15);
        idle();
        // Eight sends yield seven entries ahead of the status line. The plain source intent adds
        // none, the warning maps to reconnect -23 and the error to camera -2, and updateRecordInfo
        // logs fps 15 before length 1200.
        assertEquals(Arrays.asList("begin 1", "failed -8 连接服务器失败！", "end 1",
                "failed -10 推送直播数据失败！", "shot 1 /a.jpg", "reconnect -23", "camera -2",
                "status 15 1200"), heard);
    }

    @Test
    public void bothViewsAreReachableAndFollowTheLifecycle() {
        CameraPreviewView nv21 = openNv21();
        assertEquals(17, nv21.recorder.getColorSpace());
        assertTrue(heard.contains("prepared 2 打开预览成功"));
        android.hardware.Camera camera = camera(nv21);
        // Release removes the view from the container and releases its camera.
        RecorderManager.release();
        assertEquals(0, container.getChildCount());
        assertTrue(shadowOf(camera).isReleased());

        heard.clear();
        // After release, the manager must be initialized again before a second prepare.
        RecorderManager.initialize(activity, new LiveConfig(), listener);
        CameraPreviewView2 gl = openGl();
        assertEquals(-1, gl.recorder.getColorSpace());
        assertTrue(heard.contains("prepared 2 打开预览成功"));
        // With the default LiveConfig, resuming opens camera 1, the front camera, and the GL
        // renderer is told it is front-facing.
        RecorderManager.onResume();
        ShadowGL2Renderer stand = Shadow.extract(renderer(gl));
        assertTrue(stand.frontCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        try {
            // Colour space 16 is rejected with InvalidParameterException.
            RecorderManager.prepare(container, 16);
            fail();
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void aMissingCameraIsReportedWithMinusTwo() {
        // With no cameras registered, the only callback heard is camera -2, with no prepared
        // callback.
        ShadowCamera.clearCameraInfo();
        openNv21();
        idle();
        assertEquals(Arrays.asList("camera -2"), heard);
    }
}
