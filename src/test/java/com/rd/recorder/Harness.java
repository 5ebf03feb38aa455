/*
 * Shared Robolectric fixture for the recorder tests. Before each test it registers two cameras,
 * installs a scripted PCM source for every AudioRecord, and creates an activity holding a
 * FrameLayout container. It then initializes the static RecorderManager with a default LiveConfig
 * and a listener that appends one string per callback to heard. Helpers open either preview the
 * way its host would, draw GL frames, pump the main looper and the recorder's HandlerThread, and
 * reach private fields by reflection. tearDown opens the PCM gate before it releases the manager.
 */
package com.rd.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.rd.stubs.ShadowRecorder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Two cameras (0 back, 1 front), an activity with a container, and a listener that logs. */
public abstract class Harness {
    protected Activity activity;
    protected FrameLayout container;
    /**
     * Callback log in arrival order; await polls it, and its strings are the exact forms the tests
     * compare, such as "begin 1".
     */
    protected final List<String> heard = new ArrayList<>();
    /**
     * PCM of each AudioRecord: the first read answers at once (or fails without permission), the
     * next pcmBuffers ones wait for the gate, then reads answer 0 and the reader ends.
     */
    protected volatile CountDownLatch pcmGate = new CountDownLatch(0);
    /**
     * Read 0 answers whatever the count. With pcmBuffers at 2, reads 1 and 2 wait on the gate and
     * then fill the buffer, while read 3 waits and then answers 0.
     */
    protected volatile int pcmBuffers = 0;
    /**
     * When false, every read answers 0, including the first.
     */
    protected volatile boolean pcmAllowed = true;
    protected short pcmValue = 1000;

    protected final IRecorderListener listener = new IRecorderListener() {
        public void onPrepared(int what, String msg) { heard.add("prepared " + what + " " + msg); }
        public void onRecordBegin(int what, String msg) { heard.add("begin " + what); }
        public void onRecordEnd(int what, String msg) { heard.add("end " + what); }
        public void onCamera(int what, String msg) { heard.add("camera " + what); }
        public void onPermissionFailed(int what, String msg) { heard.add("permission " + what); }
        // Logs fps before length, the reverse of the parameter order.
        public void onGetRecordStatus(int status, int fps, int length) { heard.add("status " + fps + " " + length); }
        public void onRecordFailed(int what, String msg) { heard.add("failed " + what + " " + msg); }
        public void onScreenShot(int what, String msg) { heard.add("shot " + what + " " + msg); }
        public void onReconnection(int what, String msg) { heard.add("reconnect " + what); }
    };

    @Before
    public void setUpHarness() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Counters are keyed by identity, so each AudioRecord object gets its own read index.
        Map<AudioRecord, int[]> reads = new IdentityHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Post-increment, so the value is this read's index, starting at 0.
                int read = reads.computeIfAbsent(record, r -> new int[1])[0]++;
                if (read > 0) {
                    try {
                        // Every read after the first waits up to 5 seconds. The default latch of
                        // count 0 returns at once, and a timeout still goes on to the checks
                        // below.
                        pcmGate.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt answers 0, which ends the reader as the field comment
                        // describes.
                        return 0;
                    }
                }
                if (read > pcmBuffers || !pcmAllowed) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    buf[offset + i] = pcmValue;
                }
                return size;
            }
        });
        // The activity is built only after the shadows are set up, and the manager is initialized
        // last because it is given this activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        RecorderManager.initialize(activity, new LiveConfig(), listener);
    }

    @After
    public void tearDownHarness() {
        // Releases any reader still waiting on the gate, so no reader thread stays blocked for up
        // to 5 seconds during release.
        pcmGate.countDown();
        RecorderManager.release();
    }

    /** Opens the preview as the host would: the NV21 view's surface appears. */
    protected CameraPreviewView openNv21() {
        // Colour space 17 selects the NV21 view. The surface holder passed is null, so
        // surfaceCreated must not use it.
        RecorderManager.prepare(container, 17);
        CameraPreviewView view = (CameraPreviewView) container.getChildAt(0);
        view.surfaceCreated(null);
        // Runs main-looper tasks due within the next 150 ms before the view is returned.
        idleFor(150);
        return view;
    }

    /** Opens the GL preview, playing the GL host's part: surface created, then changed. */
    protected CameraPreviewView2 openGl() {
        // -1 selects the GL view. The surface is created, the looper is idled for 150 ms, and the
        // surface is then sized to 720x1280.
        RecorderManager.prepare(container, -1);
        CameraPreviewView2 view = (CameraPreviewView2) container.getChildAt(0);
        renderer(view).onSurfaceCreated(null, null);
        idleFor(150);
        renderer(view).onSurfaceChanged(null, 720, 1280);
        return view;
    }

    protected static GL2Renderer renderer(CameraPreviewView2 view) {
        // Reads the view's private renderer field by reflection.
        return ReflectionHelpers.getField(view, "renderer");
    }

    /** The GL host draws n frames. */
    protected static void draw(CameraPreviewView2 view, int n) {
        for (int i = 0; i < n; i++) {
            renderer(view).onDrawFrame(null);
        }
    }

    protected static void idleFor(long ms) {
        // Advances the main looper's clock by ms, running each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the recorder's work thread to run what is queued. */
    protected static void drain(Recorder recorder) {
        // Idles the looper of the recorder's private HandlerThread, running its queued messages.
        HandlerThread thread = ReflectionHelpers.getField(recorder, "handlerThread");
        shadowOf(thread.getLooper()).idle();
    }

    /** Runs the main looper and the recorder's thread until the listener has heard what. */
    protected void await(Recorder recorder, String what) throws InterruptedException {
        await(recorder, what, 1);
    }

    /** The same, until the listener has heard what count times. */
    protected void await(Recorder recorder, String what, int count) throws InterruptedException {
        // At most 500 passes of about 10 ms each, so the wait gives up after roughly 5 seconds
        // without failing; the caller's later assertions report the miss. Each pass idles the main
        // looper, drains the work thread, then idles the main looper again, so anything the thread
        // posted back runs in the same pass.
        for (int i = 0; i < 500 && Collections.frequency(heard, what) < count; i++) {
            idle();
            drain(recorder);
            idle();
            Thread.sleep(10);
        }
    }

    protected static ShadowRecorder nativeOf(CameraCoderBaseView view) {
        // Returns the ShadowRecorder stub attached to the view's recorder, where tests read what
        // the recorder was handed.
        return Shadow.extract(view.recorder);
    }

    protected static Camera camera(CameraCoderBaseView view) {
        return view.camera;
    }
}
