/*
 * Tests face stickers and the on-screen display. A sticker is written to the cache as a
 * params.json item list plus per-item PNG frames and set through RecorderManager.setFaceFlash. The
 * test then calls the camera's face detection listener directly, and samples the bitmap handed to
 * the GL renderer shadow at fixed pixels. The OSD test plugs an OSDBuilder subclass into the NV21
 * view and checks that its view is shown, drawn into the native recorder while recording, and torn
 * down when the builder is removed.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.rd.stubs.ShadowGL2Renderer;
import com.rd.stubs.ShadowRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest extends Harness {

    /** A sticker: red "mouth" on the mouth (anchor 3, 2 frames), blue "hat" above the face (5). */
    private String makeSticker() throws Exception {
        File dir = new File(activity.getCacheDir(), "sticker");
        // Each item's frames are written as id/id_n.png, with n from 0 up to frames - 1.
        String params = "{\"frameDuration\":100,\"itemList\":["
                + "{\"id\":\"mouth\",\"width\":100,\"height\":100,\"frames\":2,\"type\":2,\"pPoint\":3},"
                + "{\"id\":\"hat\",\"width\":50,\"height\":50,\"frames\":1,\"type\":2,\"pPoint\":5}]}";
        new File(dir, "mouth").mkdirs();
        new File(dir, "hat").mkdirs();
        Files.write(new File(dir, "params.json").toPath(), params.getBytes(StandardCharsets.UTF_8));
        png(new File(dir, "mouth/mouth_0.png"), Color.RED);
        png(new File(dir, "mouth/mouth_1.png"), Color.RED);
        png(new File(dir, "hat/hat_0.png"), Color.BLUE);
        return dir.getPath();
    }

    private static void png(File file, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // A solid 20x20 bitmap, so any sampled pixel of a drawn frame has that colour.
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** One face in driver coordinates (-1000..1000), the eyes at the given heights. */
    private static Camera.Face[] face(int leftEyeY, int rightEyeY) {
        Camera.Face face = new Camera.Face();
        // The face box spans ±250 around the centre, with the eyes at x ±100 and the mouth at (0,
        // 150); equal eye heights give a level face.
        face.rect = new Rect(-250, -250, 250, 250);
        face.leftEye = new Point(-100, leftEyeY);
        face.rightEye = new Point(100, rightEyeY);
        face.mouth = new Point(0, 150);
        return new Camera.Face[] {face};
    }

    private void detect(CameraPreviewView2 view, Camera.Face[] faces) {
        // Takes the listener the view set on the camera from Camera's private field and calls it
        // directly. idle runs whatever it posted, and one drawn frame hands the overlay to the
        // renderer.
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera(view), "mFaceListener");
        listener.onFaceDetection(faces, camera(view));
        idle();
        draw(view, 1);
    }

    @Test
    public void theStickerIsDrawnAtTheFaceAndHandedToTheRenderer() throws Exception {
        CameraPreviewView2 view = openGl();
        // Four frames are drawn first, after which face detection is on.
        draw(view, 4);
        assertTrue(view.isFaceDetectionOn());
        RecorderManager.setFaceFlash(makeSticker());
        ShadowGL2Renderer renderer = Shadow.extract(renderer(view));

        detect(view, face(-100, -100));
        Bitmap overlay = renderer.face;
        assertSame(view.faceBitmap, overlay);
        // 640x480 preview, mirrored front camera, halved: mouth sticker around (160, 138), hat
        // above the face around (160, 85).
        assertEquals(320, overlay.getWidth());
        // For the mouth, (0, 150) in -1000..1000 maps to (320, 276) on a 640x480 preview, which
        // halves to (160, 138).
        assertEquals(Color.RED, overlay.getPixel(160, 138));
        assertEquals(Color.BLUE, overlay.getPixel(160, 85));
        // Away from both stickers the overlay stays transparent.
        assertEquals(Color.TRANSPARENT, overlay.getPixel(20, 20));

        // No faces, and then tilted eyes (-100 against 100), each leave the renderer without an
        // overlay.
        detect(view, new Camera.Face[0]);
        assertNull(renderer.face);
        detect(view, face(-100, 100));
        assertNull(renderer.face);

        detect(view, face(-100, -100));
        assertNotNull(view.faceBitmap);
        // Stopping detection drops the view's overlay bitmap.
        view.stopFaceDetection();
        assertNull(view.faceBitmap);
    }

    @Test
    public void aStickerWithMissingPartsShowsWhatItHasAndNoneAfterRemoval() throws Exception {
        CameraPreviewView2 view = openGl();
        draw(view, 4);
        ShadowGL2Renderer renderer = Shadow.extract(renderer(view));
        String sticker = makeSticker();
        // Only the hat frame is removed, so the mouth still draws and the hat's spot stays empty.
        new File(sticker, "hat/hat_0.png").delete();
        RecorderManager.setFaceFlash(sticker);
        detect(view, face(-100, -100));
        assertEquals(Color.RED, renderer.face.getPixel(160, 138));
        assertEquals(Color.TRANSPARENT, renderer.face.getPixel(160, 85));

        // A null path removes the sticker; the renderer still receives an overlay, but it is blank
        // where the mouth was.
        RecorderManager.setFaceFlash(null);
        detect(view, face(-100, -100));
        assertEquals(Color.TRANSPARENT, renderer.face.getPixel(160, 138));

        // Without params.json, then with an empty item list, nothing is drawn.
        new File(sticker, "params.json").delete();
        RecorderManager.setFaceFlash(sticker);
        detect(view, face(-100, -100));
        assertEquals(Color.TRANSPARENT, renderer.face.getPixel(160, 138));
        Files.write(new File(sticker, "params.json").toPath(),
                "{\"frameDuration\":100,\"itemList\":[]}".getBytes(StandardCharsets.UTF_8));
        RecorderManager.setFaceFlash(sticker);
        detect(view, face(-100, -100));
        assertEquals(Color.TRANSPARENT, renderer.face.getPixel(160, 138));
    }

    /**
     * OSD builder for the test: a green TextView whose text is refreshed with a changing digit,
     * plus a count of cleanUp calls.
     */
    private static class Badge extends OSDBuilder {
        int cleaned;

        Badge(Context context) {
            super(context);
        }

        @Override
        protected View getOSDView(Context context) {
            TextView text = new TextView(context);
            text.setBackgroundColor(Color.GREEN);
            text.setText("LIVE");
            return text;
        }

        @Override
        protected void onRefreshOSDView(View view) {
            ((TextView) view).setText("LIVE " + System.currentTimeMillis() % 10);
        }

        @Override
        protected void cleanUp() {
            // Counts calls so the test can check that removal cleans up exactly once.
            cleaned++;
        }
    }

    @Test
    public void theOsdIsShownAndDrawnIntoTheRecordingUntilRemoved() throws Exception {
        Badge badge = new Badge(activity);
        // The builder is set before the preview opens, and its view becomes the NV21 view's first
        // child.
        RecorderManager.setOsdBuilder(badge);
        CameraPreviewView view = openNv21();
        View osd = view.getChildAt(0);
        assertTrue(osd instanceof TextView);
        // A view added through the builder's own addView with these flags comes back invisible.
        assertEquals(View.INVISIBLE, badge.addView(container, false, false).getVisibility());
        RecorderManager.startRecord(new File(activity.getCacheDir(), "osd.raw").getPath());
        await(view.recorder, "begin 1");
        // 320 ms of main-looper time lets the OSD reach the native recorder, placed at x 0 and
        // green at its centre.
        idleFor(320);
        ShadowRecorder rec = nativeOf(view);
        assertNotNull(rec.osd);
        assertEquals(0, rec.osdX);
        assertEquals(Color.GREEN, rec.osd.getPixel(rec.osd.getWidth() / 2, rec.osd.getHeight() / 2));

        // Removing the builder calls cleanUp once and detaches its view.
        RecorderManager.setOsdBuilder(null);
        assertEquals(1, badge.cleaned);
        assertNull(osd.getParent());
        // Clearing the captured bitmap and then waiting 700 ms checks that no new OSD frame is
        // pushed after removal.
        rec.osd = null;
        idleFor(700);
        assertNull(rec.osd);
        RecorderManager.stopRecord();
    }
}
