/*
 * Robolectric tests that drive RecorderManager through local recording, live push, status queries
 * and error paths on the NV21 preview view, with ShadowRecorder answering for the native encoder.
 * The tests feed preview frames through the shadow camera's callback and let the recorder's work
 * run with drain, await and idle. They then check the listener events gathered in heard, the
 * counters and flags of the view's ShadowRecorder and, for a recording, the bytes of the output
 * file. Event strings pair a name with a result, such as "begin 1" or "end 1".
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.net.ConnectivityManager;

import com.rd.stubs.ShadowRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends Harness {

    @Test
    public void localRecordingWritesFramesAndPcmToTheFile() throws Exception {
        CameraPreviewView view = openNv21();
        // The view reports itself prepared on opening; the silent-push test below also expects
        // this to be the first event heard.
        assertTrue(heard.contains("prepared 2 打开预览成功"));
        File out = new File(activity.getCacheDir(), "local.raw");

        // pcmGate is opened only after both video frames have been drained, and the expected bytes
        // put all video before all PCM, so the test counts on the gate holding audio back until
        // then.
        pcmGate = new CountDownLatch(1);
        pcmBuffers = 2;
        RecorderManager.startRecord(out.getPath());
        await(view.recorder, "begin 1");
        assertTrue(heard.toString(), heard.contains("begin 1"));
        ShadowRecorder rec = nativeOf(view);
        // The stub reads the start string as id|base|params|live: base must be the output path,
        // and a live part of 0 makes it a local recording written to that file.
        assertTrue(rec.startString.startsWith("0|" + out.getPath() + "|"));
        assertTrue(rec.startString.endsWith("|0"));

        // Expected size: two NV21 frames of 460800 bytes (640 * 480 * 3 / 2 each) plus 2 * 22050
        // 16-bit samples, so 921600 + 88200 = 1009800 bytes, little-endian like the stub's PCM.
        ByteBuffer expected = ByteBuffer.allocate(2 * 460800 + 2 * 22050 * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 2; i++) {
            byte[] frame = new byte[460800];
            // A different marker byte in each frame lets the byte comparison catch a frame
            // dropped, repeated or reordered.
            frame[i] = (byte) (i + 1);
            expected.put(frame);
            shadowOf(camera(view)).invokePreviewCallback(frame);
            // Draining after every frame matters: the stub keeps one pending preview frame, so a
            // second callback before encoding would replace the first.
            drain(view.recorder);
        }
        pcmGate.countDown();
        // Polls the stub's sample count for at most 100 * 20 ms = 2 s, until 44100 samples have
        // been written.
        for (int i = 0; i < 100 && rec.audioSamples < 2 * 22050; i++) {
            Thread.sleep(20);
        }
        drain(view.recorder);
        idle();
        assertTrue(heard.toString().contains("status "));

        // True because a recording is running; with none running, stopRecord answers false (see
        // startAndStopErrorsReachTheCaller).
        assertTrue(RecorderManager.stopRecord());
        drain(view.recorder);
        idle();
        assertTrue(heard.toString(), heard.contains("end 1"));

        // The remaining 88200 bytes are PCM samples of 1000, which the test expects the harness
        // microphone to have produced.
        while (expected.hasRemaining()) {
            expected.putShort((short) 1000);
        }
        assertArrayEquals(expected.array(), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void livePushSendsPausesResumesAndStopsItselfOnAnEncoderFailure() throws Exception {
        CameraPreviewView view = openNv21();
        RecorderManager.startLive("rtmp://localhost/live/test");
        await(view.recorder, "begin 1");
        ShadowRecorder rec = nativeOf(view);
        assertTrue(rec.live);
        assertTrue(rec.startString.startsWith("0|rtmp://localhost/live/test|"));
        // A live push uses the URL as base and ends the start string with a live part of 1, so the
        // stub opens no file.
        assertTrue(rec.startString.endsWith("|1"));

        shadowOf(camera(view)).invokePreviewCallback(new byte[460800]);
        drain(view.recorder);
        assertEquals(1, rec.videoFrames);
        assertEquals(0, RecorderManager.pauseLive());
        assertTrue(rec.paused);
        shadowOf(camera(view)).invokePreviewCallback(new byte[460800]);
        drain(view.recorder);
        // While paused the stub accepts frames without counting them, so the count stays at 1.
        assertEquals(1, rec.videoFrames);
        assertEquals(0, RecorderManager.resumeLive());
        assertFalse(rec.paused);

        // A 100-byte frame does not match the configured preview size, so the stub returns a video
        // encode error, which the recorder must report as a failure and then stop the push by
        // itself.
        shadowOf(camera(view)).invokePreviewCallback(new byte[100]);
        await(view.recorder, "failed -15 视频编码失败！");
        assertTrue(heard.toString(), heard.contains("failed -15 视频编码失败！"));
        assertFalse(view.recorder.isStarted());
        assertFalse(rec.started);
    }

    @Test
    public void statusQueriesFollowThePushWithoutResumingIt() throws Exception {
        // Before a view is open both queries answer -1; once a view is prepared but idle, -2.
        assertEquals(-1, RecorderManager.getRecordState());
        assertEquals(-1, RecorderManager.getStreamStatus());
        CameraPreviewView view = openNv21();
        assertEquals(-2, RecorderManager.getRecordState());
        assertEquals(-2, RecorderManager.getStreamStatus());

        RecorderManager.startLive("rtmp://localhost/live/test");
        await(view.recorder, "begin 1");
        // While pushing, the record state is -3 and the stream status is 0 while sending, 1 while
        // paused.
        assertEquals(-3, RecorderManager.getRecordState());
        assertEquals(0, RecorderManager.getStreamStatus());
        assertEquals(0, RecorderManager.pauseLive());
        assertEquals(-3, RecorderManager.getRecordState());
        assertEquals(1, RecorderManager.getStreamStatus());
        // Asking twice checks that the query does not resume the push: the stub must still be
        // paused afterwards.
        assertEquals(1, RecorderManager.getStreamStatus());
        assertTrue(nativeOf(view).paused);

        RecorderManager.stopLive();
        await(view.recorder, "end 1");
        assertEquals(-2, RecorderManager.getRecordState());
        assertEquals(-2, RecorderManager.getStreamStatus());
    }

    @Test
    public void aStopQueuedBeforeReleaseIsCarriedOut() throws Exception {
        CameraPreviewView view = openNv21();
        RecorderManager.startLive("rtmp://localhost/live/test");
        await(view.recorder, "begin 1");
        // The recorder's private work thread, read by reflection so the test can queue work on its
        // looper.
        HandlerThread worker = ReflectionHelpers.getField(view.recorder, "handlerThread");
        // The work thread is still busy when the stop is queued and the session released.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the work thread for up to 5 s, so the stop queued next cannot run until busy is
        // counted down after release.
        new Handler(worker.getLooper()).post(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted await cleared.
                Thread.currentThread().interrupt();
            }
        });
        assertTrue(RecorderManager.stopLive());
        RecorderManager.release();
        busy.countDown();
        // Waits up to 2 s for the work thread; the assertion then shows the stop queued before
        // release still ran.
        worker.join(2000);
        assertFalse(view.recorder.isStarted());
    }

    @Test
    public void aSilentPushIsRepushedWhenTheAnchorAllowsItElseReported() throws Exception {
        CameraPreviewView view = openNv21();
        // A 2500 ms timeout lets the guard notice the silent push within the test's real-time
        // wait; it is set through a static method, so the value is put back at the end.
        TimeoutGuard.setTimeoutMs(2500);
        RecorderManager.setAnchor(() -> true);
        RecorderManager.startLive("rtmp://localhost/live/test");
        await(view.recorder, "begin 1");
        awaitSilence(view, "reconnect -23");
        // The 2 asks await for the second "begin 1", the one after the reconnect.
        await(view.recorder, "begin 1", 2);
        assertEquals(Arrays.asList("prepared 2 打开预览成功", "begin 1", "reconnect -23", "begin 1"),
                calls());
        assertTrue(view.recorder.isStarted());

        heard.clear();
        RecorderManager.setAnchor(() -> false);
        awaitSilence(view, "end 1");
        // With the anchor refusing, the same silence is reported as a push failure and the session
        // ends.
        assertEquals(Arrays.asList("failed -10 推送直播数据失败！", "end 1"), calls());
        TimeoutGuard.setTimeoutMs(30000);
    }

    /** Lets real time pass with no frame sent, running the keep-alive checks, until heard. */
    private void awaitSilence(CameraPreviewView view, String what) throws InterruptedException {
        // At most 100 rounds of 20 ms real sleep and an idleFor(1000) each, stopping early once
        // the event is heard.
        for (int i = 0; i < 100 && !heard.contains(what); i++) {
            Thread.sleep(20);
            idleFor(1000);
            drain(view.recorder);
        }
        await(view.recorder, what);
    }

    private List<String> calls() {
        // Leaves out status events, whose number depends on timing, so the event list can be
        // compared exactly.
        return heard.stream().filter(h -> !h.startsWith("status")).collect(Collectors.toList());
    }

    @Test
    public void startAndStopErrorsReachTheCaller() throws Exception {
        CameraPreviewView view = openNv21();
        // A non-rtmp URL is refused at start with -9, thrown to the caller as a
        // RecorderStateException.
        assertEquals(-9, startLiveError("http://localhost/live"));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(-6, startLiveError("rtmp://localhost/live"));

        assertFalse(RecorderManager.stopRecord());
        // tryBusy succeeds, and again after a drain, and no end event is heard after the failed
        // stop.
        assertTrue(view.recorder.tryBusy());
        drain(view.recorder);
        assertTrue(view.recorder.tryBusy());
        drain(view.recorder);
        idle();
        assertFalse(heard.toString().contains("end"));

        File out = new File(activity.getCacheDir(), "twice.raw");
        view.recorder.setRecordType(2);
        view.recorder.setStreamUrl(out.getPath());
        view.recorder.startRecord();
        try {
            // A second start before "begin 1" has arrived is refused with -4.
            view.recorder.startRecord();
            fail();
        } catch (RecorderStateException e) {
            assertEquals(-4, e.getResult());
        }
        await(view.recorder, "begin 1");
        try {
            RecorderManager.startRecord(out.getPath());
            fail();
        } catch (RecorderStateException e) {
            assertEquals(-4, e.getResult());
        }
        RecorderManager.stopRecord();
        await(view.recorder, "end 1");
        // Exactly one end event: neither refused start produced a session of its own.
        assertEquals(1, heard.stream().filter(h -> h.startsWith("end")).count());

        pcmAllowed = false;
        RecorderManager.startRecord(out.getPath());
        // Read right after the start, so the state check below is made on the AudioRecord of this
        // attempt.
        AudioRecord microphone = ReflectionHelpers.getField(
                ReflectionHelpers.getField(view, "audioThread"), "audioRecord");
        await(view.recorder, "permission -3");
        assertTrue(heard.contains("permission -3"));
        assertFalse(view.recorder.isStarted());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
    }

    /**
     * 0 when the start throws nothing, otherwise the exception's result code.
     */
    private int startLiveError(String url) {
        try {
            RecorderManager.startLive(url);
            return 0;
        } catch (RecorderStateException e) {
            return e.getResult();
        }
    }
}
