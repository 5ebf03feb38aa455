/*
 * Drives the recorder's effect paths through Robolectric: colour filters and beauty settings
 * reaching the GL renderer's shadow, a bitmap supplier feeding custom data to each frame, and an
 * AudioPlayer that is bound to the recorder and mixed into a recording. Each test opens a preview
 * with the Harness helpers. It then draws frames or idles the main looper so queued work runs.
 * Only then does it read the state that the stub shadows captured.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.rd.stubs.ShadowGL2Renderer;
import com.rd.stubs.ShadowRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest extends Harness {

    /** Adds an assets-only package holding filter/7-warm and filter/12-cool, as an app ships. */
    private void packageFilters() throws Exception {
        File apk = new File(activity.getCacheDir(), "filters.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"7-warm", "12-cool"}) {
                out.putNextEntry(new ZipEntry("assets/filter/" + name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        ReflectionHelpers.callInstanceMethod(activity.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, apk.getPath()));
    }

    @Test
    public void beautyAndPackagedFiltersReachTheRenderer() throws Exception {
        packageFilters();
        // Re-initializes over the Harness's default config, so beauty is on at level 5 before the
        // GL view exists.
        RecorderManager.initialize(activity, new LiveConfig().enableBeautify(true).setBeauitifyLevel(5),
                listener);
        CameraPreviewView2 view = openGl();
        ShadowGL2Renderer renderer = Shadow.extract(renderer(view));
        // Filters are keyed by the number before the dash, so 12 maps to the bytes of 12-cool.
        assertArrayEquals("12-cool".getBytes(StandardCharsets.UTF_8), renderer.filters.get(12));
        assertArrayEquals("7-warm".getBytes(StandardCharsets.UTF_8), renderer.filters.get(7));
        // The five defaults 0 to 4 come first, then the packaged 7 and 12 in ascending order.
        List<String> filters = Arrays.asList("0", "1", "2", "3", "4", "7", "12");
        assertEquals(filters, RecorderManager.getColorEffects());
        // Four frames are drawn before the beauty parameters are read. The first entry is the
        // colour effect (0 here), and the second is present while beauty is on.
        draw(view, 4);
        assertArrayEquals(new int[] {0, 259}, renderer.beautyParams);
        assertEquals(5, renderer.beautifyLevel);

        // Selecting effect 7 replaces only the first parameter on the next frame; turning beauty
        // off then drops the second entry.
        RecorderManager.setColorEffect("7");
        draw(view, 1);
        assertArrayEquals(new int[] {7, 259}, renderer.beautyParams);
        RecorderManager.enableBeautify(false);
        draw(view, 1);
        assertArrayEquals(new int[] {7}, renderer.beautyParams);

        // Creating the surface a second time must not append the packaged filters again.
        renderer(view).onSurfaceCreated(null, null);
        assertEquals(filters, RecorderManager.getColorEffects());
    }

    @Test
    public void withoutFilterAssetsTheDefaultsAreOfferedOnce() {
        CameraPreviewView2 view = openGl();
        // The extra onSurfaceCreated after openGl checks that the default list is not duplicated
        // when no filters are packaged.
        renderer(view).onSurfaceCreated(null, null);
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), RecorderManager.getColorEffects());
    }

    @Test
    public void customDataReachesTheRendererAndIsClearedWhenGone() {
        // A one-slot array lets the lambda supplier return whatever bitmap the test has put in
        // next[0] at each frame.
        final Bitmap[] next = new Bitmap[1];
        RecorderManager.setCustomData(() -> next[0]);
        CameraPreviewView2 view = openGl();
        ShadowGL2Renderer renderer = Shadow.extract(renderer(view));
        Bitmap first = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        next[0] = first;
        draw(view, 4);
        // Runs the main-looper work the draws posted before the shadow's captured frame is
        // checked.
        idle();
        assertSame(first, renderer.customFrame);
        // Drawing again with the same bitmap must leave it unrecycled.
        draw(view, 1);
        idle();
        assertFalse(first.isRecycled());

        // A new bitmap replaces the first on the renderer, and the bitmap it replaced is recycled.
        next[0] = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        draw(view, 1);
        idle();
        assertSame(next[0], renderer.customFrame);
        assertTrue(first.isRecycled());

        // A recycled bitmap from the supplier clears the renderer's custom frame rather than being
        // passed on.
        next[0].recycle();
        draw(view, 1);
        idle();
        assertNull(renderer.customFrame);
        // Clears the supplier so it does not reach later tests through the static manager.
        RecorderManager.setCustomData(null);
    }

    @Test
    public void musicPlaysThroughTheManagerAndIsMixedIntoTheRecording() throws Exception {
        String song = new File(activity.getCacheDir(), "song.mp3").getPath();
        // The registered media lasts 3000 ms with no prepare delay, and BUFFERING_START (701)
        // fires at 500 ms of playback, which the first second of play passes.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
        info.scheduleInfoAtOffset(500, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), info);
        CameraPreviewView view = openNv21();
        List<String> events = new ArrayList<>();
        AudioPlayer player = new AudioPlayer();
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnCompletionListener(mp -> events.add("completed"));
        player.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + extra));
        player.setDataSource(song);
        player.prepareAsync();
        idle();
        // Preparing the player binds it to the open view's recorder and makes it the manager's
        // audio player.
        ShadowRecorder rec = nativeOf(view);
        assertSame(player, rec.boundPlayer);
        assertSame(player, RecorderManager.getAudioPlayer());
        assertEquals(3000, player.getDuration());

        player.start();
        assertTrue(player.isPlaying());
        // Playback runs from 0 to 1000 ms, pauses, seeks to 2000, then runs 1000 ms more, which
        // reaches the 3000 ms end and fires completion.
        idleFor(1000);
        player.pause();
        assertFalse(player.isPlaying());
        player.seekTo(2000);
        idle();
        assertEquals(2000, player.getCurrentPosition());
        player.start();
        idleFor(1000);

        RecorderManager.enableMixAudio(true);
        // A factor of 75 reaches the recorder as 0.75, as the assertion below shows.
        RecorderManager.setMixFactor(75);
        RecorderManager.startRecord(new File(activity.getCacheDir(), "mix.raw").getPath());
        await(view.recorder, "begin 1");
        assertTrue(rec.mixAudio);
        assertEquals(0.75, rec.mixFactor, 1e-9);
        assertSame(player, rec.startPlayer);
        RecorderManager.stopRecord();
        await(view.recorder, "end 1");
        RecorderManager.enableMixAudio(false);
        // Exactly three events arrive in this order: no error, one info and one completion.
        assertEquals(Arrays.asList("prepared", "info 701", "completed"), events);

        player.stop();
        player.release();
        // A path with no registered media info sends extra -1004 to the error listener on the next
        // idle, without any prepare call.
        AudioPlayer missing = new AudioPlayer();
        missing.setOnErrorListener((mp, what, extra) -> events.add("error " + extra));
        missing.setDataSource("/no/such.mp3");
        idle();
        assertEquals("error -1004", events.get(events.size() - 1));
    }
}
