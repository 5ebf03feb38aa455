package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rd.stubs.ShadowRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends Harness {

    @Test
    public void localRecordingWritesFramesAndPcmToTheFile() throws Exception {
        CameraPreviewView view = openNv21();
        assertTrue(heard.contains("prepared 2 打开预览成功"));
        File out = new File(activity.getCacheDir(), "local.raw");

        RecorderManager.startRecord(out.getPath());
        await(view.recorder, "begin 1");
        assertTrue(heard.toString(), heard.contains("begin 1"));
        ShadowRecorder rec = nativeOf(view);
        assertTrue(rec.startString.startsWith("0|" + out.getPath() + "|"));
        assertTrue(rec.startString.endsWith("|0"));

        ByteBuffer expected = ByteBuffer.allocate(2 * 460800 + 2 * 22050 * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 2; i++) {
            byte[] frame = new byte[460800];
            frame[i] = (byte) (i + 1);
            expected.put(frame);
            shadowOf(camera(view)).invokePreviewCallback(frame);
            drain(view.recorder);
        }
        pcmGate.countDown();
        for (int i = 0; i < 100 && rec.audioSamples < 2 * 22050; i++) {
            Thread.sleep(20);
        }
        drain(view.recorder);
        idle();
        assertTrue(heard.toString().contains("status "));

        assertTrue(RecorderManager.stopRecord());
        drain(view.recorder);
        idle();
        assertTrue(heard.toString(), heard.contains("end 1"));

        while (expected.hasRemaining()) {
            expected.putShort((short) 1000);
        }
        assertArrayEquals(expected.array(), Files.readAllBytes(out.toPath()));
    }
}
