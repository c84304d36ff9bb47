/*
 * Runs the video export end to end under Robolectric and decodes the result with JCodec to check
 * it. A project holding a striped picture, one moving point ringed by six anchors and a frozen
 * disc in the mask is saved with a white watermark. The listener records the frame count, last
 * frame, output file and errors. The test then checks the progress dialog, the MediaStore insert,
 * the frames' number and size, and which areas move or stay still. A second test writes into a
 * missing folder and expects exactly one error naming the path, and no file.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.MediaStore;

import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Projecto;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ALSHDVPR_SaveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what Save reports (errors on the UI thread), and runs the main looper until it ends. */
    static class Recorder implements ALSHDVPR_Save.ProgressListener {
        /**
         * count comes from onFrameCountKnown, and lastFrame is the last frame number reported.
         */
        int count, lastFrame;
        File saved;
        final List<String> errors = new ArrayList<>();

        public void onFrameCountKnown(int count) {
            this.count = count;
        }

        public void onFrameSaved(int frame) {
            lastFrame = frame;
        }

        public void onSaveError(String message) {
            // Only errors delivered on the main looper are kept, so one reported from another
            // thread is dropped and the single-error check fails.
            if (Looper.myLooper() == Looper.getMainLooper()) errors.add(message);
        }

        public void onSaveComplete(File file) {
            saved = file;
        }

        void await(ALSHDVPR_Save save) throws InterruptedException {
            // Up to 1200 rounds of 50 ms (60 s), idling the main looper so that posted callbacks
            // run, until a file or an error arrives.
            for (int i = 0; i < 1200 && saved == null && errors.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // A last idle runs any callbacks posted after the loop's final check, before the
            // assertions.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Vertical stripes, so that a horizontal move changes the pixels. */
    public static Bitmap stripes(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Stripes are 8 px wide and alternate dark (30,60,90) with light (230,200,170): x
                // 0..7 is dark, x 8..15 light.
                picture.setPixel(x, y, (x / 8) % 2 == 0 ? Color.rgb(30, 60, 90) : Color.rgb(230, 200, 170));
            }
        }
        return picture;
    }

    private static int luma(Picture frame, int x, int y) {
        // Plane 0 is luma, stored row by row with getPlaneWidth(0) as the stride; its bytes are
        // offset by −128, so adding 128 gives 0..255.
        return frame.getPlaneData(0)[y * frame.getPlaneWidth(0) + x] + 128;
    }

    private static int lumaOf(int color) {
        // Uses the BT.601 weights, e.g. the dark stripe gives 0.299·30 + 0.587·60 + 0.114·90 =
        // 54.45, which rounds to 54.
        return Math.round(0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color));
    }

    private static double meanDifference(Picture a, Picture b, int x0, int y0, int x1, int y1) {
        double sum = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                sum += Math.abs(luma(a, x, y) - luma(b, x, y));
            }
        }
        // Mean absolute luma difference over the half-open box x0..x1−1, y0..y1−1.
        return sum / ((x1 - x0) * (y1 - y0));
    }

    @Test
    public void savesTheLoopAsAnMp4WithStillAndMovingAreas() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Odd sides of 159x119, so that the frame size has to round up to even.
        Bitmap picture = stripes(159, 119);
        ALSHDVPR_Projecto project = new ALSHDVPR_Projecto("my loop", picture);
        // One point moves 12 px to the right from (80,80), with six anchors set around it in a
        // hexagon.
        project.getPoints().add(new ALSHDVPR_Ponto(80, 80, 92, 80));
        for (float[] anchor : new float[][]{{62, 62}, {98, 62}, {112, 80}, {98, 98}, {62, 98}, {50, 80}}) {
            project.getPoints().add(new ALSHDVPR_Ponto(anchor[0], anchor[1]));
        }
        // The frozen area: a disc in the bottom-left corner.
        Bitmap mask = Bitmap.createBitmap(159, 119, Bitmap.Config.ARGB_8888);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(mask).drawCircle(20, 100, 15, red);
        project.setMaskBitmap(mask);
        Bitmap watermark = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        watermark.eraseColor(Color.rgb(255, 255, 255));

        File output = new File(folder.getRoot(), "loop.mp4");
        ALSHDVPR_Save save = new ALSHDVPR_Save(activity, project);
        Recorder recorder = new Recorder();
        save.setListener(recorder);
        // execute with a path and a watermark starts the save, and the progress dialog is already
        // showing right after.
        save.execute(output.getPath(), watermark);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        recorder.await(save);

        // 60 frames are counted, and the last reported frame number equals that count.
        assertEquals(60, recorder.count);
        assertEquals(60, recorder.lastFrame);
        assertEquals(output, recorder.saved);
        assertTrue(recorder.errors.isEmpty());
        assertFalse(dialog.isShowing());
        // The dialog is dismissed with its progress at 100.
        assertEquals(100, dialog.getProgress());
        // The file is registered in the external video MediaStore, with the project name as its
        // title and the absolute path as its data.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("my loop", insert.getContentValues().getAsString(MediaStore.Video.Media.TITLE));
        assertEquals(output.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Video.Media.DATA));

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(output));
        // The MP4 track metadata and the decoded stream both hold 60 frames.
        assertEquals(60, grab.getVideoTrack().getMeta().getTotalFrames());
        List<Picture> frames = new ArrayList<>();
        for (Picture frame = grab.getNativeFrame(); frame != null; frame = grab.getNativeFrame()) {
            // The decoder reuses its picture: keep a copy of each frame.
            frames.add(frame.cloneCropped());
        }
        assertEquals(60, frames.size());
        // 159x119 rounds up to even sides.
        assertEquals(160, frames.get(0).getWidth());
        assertEquals(120, frames.get(0).getHeight());

        Picture early = frames.get(5), late = frames.get(20);
        // Between frames 5 and 20, the box around the moving point (x 70..99, y 72..87) differs by
        // more than 10 luma on average.
        assertTrue(meanDifference(early, late, 70, 72, 100, 88) > 10);
        // Still areas: triangles between fixed points, and the frozen disc.
        assertTrue(meanDifference(early, late, 130, 90, 155, 115) < 3);
        for (int[] p : new int[][]{{140, 100}, {148, 110}, {20, 100}, {16, 104}}) {
            // Pixels in the fixed area and in the frozen disc, (20,100) and (16,104), keep the
            // source picture's luma within 24.
            assertEquals(lumaOf(picture.getPixel(p[0], p[1])), luma(late, p[0], p[1]), 24);
        }
        // The white watermark at the top left, 80 px wide and 10% of that from the corner, on a
        // white band that fades out to the right; the first frame draws them opaque.
        assertEquals(255, luma(frames.get(0), 40, 13), 24);
        assertEquals(255, luma(frames.get(0), 2, 13), 24);
    }

    @Test
    public void anUnwritablePathEndsInAnError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ALSHDVPR_Projecto project = new ALSHDVPR_Projecto("t", stripes(40, 30));
        // The missing subfolder is never created, so the output cannot be opened.
        File output = new File(folder.getRoot(), "missing/loop.mp4");
        ALSHDVPR_Save save = new ALSHDVPR_Save(activity, project);
        Recorder recorder = new Recorder();
        save.setListener(recorder);
        // execute is given only the path, with no watermark.
        save.execute(output.getPath());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        recorder.await(save);
        assertEquals(1, recorder.errors.size());
        // After the error the task is no longer running and the dialog is closed.
        assertFalse(save.isRunning() || dialog.isShowing());

        // The error message must contain the output path, and it also serves as the assertion's
        // failure message.
        assertTrue(recorder.errors.get(0), recorder.errors.get(0).contains(output.getPath()));
        assertNull(recorder.saved);
        assertFalse(output.exists());
    }
}
