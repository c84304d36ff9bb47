/*
 * Drives the picture editor screen under Robolectric through its tool buttons and synthetic
 * touches, then checks the points, mask, zoom, playback and save results held by the shared
 * animation and tools controllers. Each test opens a 200x150 striped PNG, written to a temporary
 * folder, through a VIEW intent. Touches are given in working-copy coordinates and mapped to view
 * pixels through the picture view's current image matrix, so they stay correct after zooming. The
 * static created-video flag and video length string, which the save test changes, are set back to
 * false and "6" after every test.
 */
package com.callelix.livemotionpicturelivephotoanimation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Anim_control;
import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_SaveTest;
import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Tools_control;
import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Utils;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ALSHDVPR_JavaActivityTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so the photo and the
     * missing file used by the last test belong to one test only.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Bitmap picture;
    private ALSHDVPR_JavaActivity editor;
    private ImageView foto;

    @Before
    public void openEditor() throws Exception {
        // The playback test compares frames with this picture scaled to 800x600, the working
        // copy's size.
        picture = ALSHDVPR_SaveTest.stripes(200, 150);
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value and is lossless, so the editor reads back exactly
            // these stripes.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // picture is loaded before any touch is sent.
        editor = Robolectric.buildActivity(ALSHDVPR_JavaActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        foto = editor.findViewById(R.id.imgFoto);
    }

    @After
    public void reset() {
        // The save test sets this flag and the length string; clearing them keeps later tests from
        // inheriting them.
        ALSHDVPR_MainActivity.videoCreated = false;
        ALSHDVPR_Tools_control.vid_sec = "6";
    }

    /**
     * Returns the nine values of the picture view's current image matrix; the scale and
     * translation entries map working-copy points to view pixels.
     */
    private float[] matrix() {
        float[] values = new float[9];
        foto.getImageMatrix().getValues(values);
        return values;
    }

    /** Touches at points of the 800-px working copy, turned into the picture view's pixels. */
    private void drag(float... working) {
        // The matrix is read once, before the gesture, so every point of one drag uses the mapping
        // in force when it began.
        float[] m = matrix();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < working.length; i += 2) {
            // The first pair is DOWN, the last pair UP and any pairs between are MOVE. Two equal
            // pairs, as the tap calls pass, give a DOWN then an UP at one spot; a single pair
            // would send only a DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == working.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times grow with the index so that the events stay ordered. Each point maps as
            // value·scale + shift, e.g. x 100 at scale 0.5 and shift 10 lands at view x 60.
            foto.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action,
                    working[i] * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X], working[i + 1] * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y], 0));
        }
    }

    private void tool(int id) {
        // performClick runs the button's click listener at once, which is how the tests choose the
        // editor's active tool.
        editor.findViewById(id).performClick();
    }

    /**
     * Collects the animation controller's points in the order its visitor yields them; the
     * assertions rely on this order matching the order in which the points were added.
     */
    private static List<ALSHDVPR_Ponto> points() {
        final List<ALSHDVPR_Ponto> points = new ArrayList<>();
        ALSHDVPR_Anim_control.getInstance().forEachPoint(new ALSHDVPR_Anim_control.PointVisitor() {
            @Override
            public void accept(ALSHDVPR_Ponto ponto) {
                points.add(ponto);
            }
        });
        return points;
    }

    private static void assertPoint(ALSHDVPR_Ponto p, float x, float y, float x2, float y2) {
        // Compares initial and final positions as one array with a 0.5 px tolerance, which absorbs
        // the float round trip through the view matrix.
        assertArrayEquals(new float[]{x, y, x2, y2}, new float[]{p.getInitialX(), p.getInitialY(), p.getFinalX(), p.getFinalY()}, 0.5f);
    }

    @Test
    public void pointToolsAddMovingPointsChainsAndAnchors() {
        // A motion drag makes one point from its first touch to its last; the middle touch
        // (130,100) does not appear in the result.
        tool(R.id.btMovimento);
        drag(100, 100, 130, 100, 160, 110);
        tool(R.id.btMovSequence);
        // Sequence size is measured in view pixels, so dividing by the view scale gives the step
        // in working pixels. A drag of 2.5 steps then yields two chained points, each one step
        // long and each starting where the one before ends.
        float step = ALSHDVPR_Tools_control.getInstance(editor).getSequenceSize() / matrix()[Matrix.MSCALE_X];
        drag(300, 300, 300 + step * 1.5f, 300, 300 + step * 2.5f, 300);
        tool(R.id.btEstabilizar);
        // A stabilise tap makes a fixed point whose start and end are the same.
        drag(500, 200, 500, 200);

        List<ALSHDVPR_Ponto> points = points();
        // Three moving points and one anchor.
        assertEquals(4, points.size());
        assertPoint(points.get(0), 100, 100, 160, 110);
        assertPoint(points.get(1), 300, 300, 300 + step, 300);
        assertPoint(points.get(2), 300 + step, 300, 300 + 2 * step, 300);
        assertTrue(points.get(3).isFixed());
        assertPoint(points.get(3), 500, 200, 500, 200);
    }

    @Test
    public void maskToolsPaintAndEraseTheFreezeMask() {
        // The mask tool shows the mask tools strip and a brush cursor image.
        tool(R.id.btMask);
        assertEquals(View.VISIBLE, ALSHDVPR_JavaActivity.maskToolsView.getVisibility());
        assertNotNull(((ImageView) editor.findViewById(R.id.imgCursor)).getDrawable());
        // The stroke runs from 400 to 420 in working coordinates, so the mask is painted at its
        // middle (410,300) and stays clear far away at (100,100).
        drag(400, 300, 420, 300);
        Bitmap mask = ALSHDVPR_Tools_control.getBrushBitmap();
        assertTrue(Color.alpha(mask.getPixel(410, 300)) > 200);
        assertEquals(0, Color.alpha(mask.getPixel(100, 100)));

        // The erase tool clears the same stroke back to zero alpha.
        tool(R.id.btApagarMascara);
        drag(400, 300, 420, 300);
        assertEquals(0, Color.alpha(ALSHDVPR_Tools_control.getBrushBitmap().getPixel(410, 300)));
        // A second stroke returns the area that it erases, too.
        ALSHDVPR_Tools_control t = ALSHDVPR_Tools_control.getInstance(editor);
        t.paintAt(400, 300, 1);
        t.eraseAt(100, 100, 1);
        assertTrue(Color.alpha(t.eraseAt(400, 300, 1).getPixel(400, 300)) > 200);
        // Switching to another tool hides the mask tools strip again.
        tool(R.id.btMovimento);
        assertEquals(View.GONE, ALSHDVPR_JavaActivity.maskToolsView.getVisibility());
    }

    @Test
    public void selectionTapAndRectangleThenDelete() {
        // Three anchors far apart, so that a tap or a rectangle can pick out a known subset.
        tool(R.id.btEstabilizar);
        drag(100, 100, 100, 100);
        drag(400, 300, 400, 300);
        drag(700, 500, 700, 500);
        tool(R.id.btSelect);
        View delete = editor.findViewById(R.id.btDelete);

        // A tap selects only the points near it.
        drag(402, 301, 402, 301);
        List<ALSHDVPR_Ponto> points = points();
        // The marked list must equal the sublist in order, so marked points come back in the order
        // they were added.
        assertEquals(points.subList(1, 2), ALSHDVPR_Anim_control.getInstance().getMarkedPoints());
        assertEquals(View.VISIBLE, delete.getVisibility());

        // The rectangle runs from the first touch (50,50) to the last (450,350) and holds the
        // first two anchors. Had the middle touch (300,200) closed it, only the first anchor would
        // have been marked.
        drag(50, 50, 300, 200, 450, 350);
        assertEquals(points.subList(0, 2), ALSHDVPR_Anim_control.getInstance().getMarkedPoints());
        // Delete removes every marked point and then hides itself, since nothing is left marked.
        delete.performClick();
        assertEquals(points.subList(2, 3), points());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void zoomPinchesAndMovesAndTheToolsFollow() {
        // Under the zoom tool, two fingers pinch and one finger pans.
        tool(R.id.btZoom);
        float scale = matrix()[Matrix.MSCALE_X];
        long t = SystemClock.uptimeMillis();
        foto.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_DOWN, 1, 100, 0));
        // The pointer index 1 is shifted into the action's pointer-index bits, so this is the
        // second finger going down.
        foto.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100, 140));
        foto.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 2, 100, 140));
        // Finger 0 stays at x 100 while finger 1 moves from 140 to 160 and finger 0 to 80: the gap
        // grows from 40 to 80, so the scale is expected to double.
        foto.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 2, 80, 160));
        assertEquals(2 * scale, matrix()[Matrix.MSCALE_X], 1e-3);

        // With zoom still active, a one-finger drag of (10,5) working pixels at the doubled scale
        // is 20·scale and 10·scale view pixels, the translation the checks expect.
        drag(0, 0, 10, 5, 10, 5);
        assertEquals(20 * scale, matrix()[Matrix.MTRANS_X], 1e-3);
        assertEquals(10 * scale, matrix()[Matrix.MTRANS_Y], 1e-3);

        // After zooming and panning, an anchor tap still lands on the working point given, because
        // drag maps it through the new matrix.
        tool(R.id.btEstabilizar);
        drag(300, 200, 300, 200);
        assertPoint(points().get(0), 300, 200, 300, 200);
    }

    /**
     * Builds an event with pointer ids 0 to count−1, all at y 100, the first at x0 and any second
     * one at x1.
     */
    private static MotionEvent twoFingers(long t, int action, int count, float x0, float x1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 100;
        }
        // metaState and buttonState 0, x and y precision 1, then deviceId, edgeFlags, source and
        // flags all 0.
        return MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Samples colours at (x,y) pairs in order, so that two samplings of one bitmap can be
     * compared.
     */
    private int[] pixels(Bitmap frame, int[][] at) {
        int[] values = new int[at.length];
        for (int i = 0; i < at.length; i++) {
            values[i] = frame.getPixel(at[i][0], at[i][1]);
        }
        return values;
    }

    @Test
    public void playLoopsTheAnimationAndStopEndsIt() {
        ALSHDVPR_Anim_control anim = ALSHDVPR_Anim_control.getInstance();
        // A 400 ms cycle: 100 ms steps land on different phases, and a 400 ms wait covers a whole
        // loop.
        anim.setDuration(400);
        tool(R.id.btMovimento);
        drag(400, 300, 440, 300);
        tool(R.id.btEstabilizar);
        // Six anchors ring the moving point at (400,300) and bound the moving region, so distant
        // pixels such as (700,100) stay still.
        for (int[] anchor : new int[][]{{340, 240}, {460, 240}, {500, 300}, {460, 360}, {340, 360}, {300, 300}}) {
            drag(anchor[0], anchor[1], anchor[0], anchor[1]);
        }
        tool(R.id.btMask);
        // A mask tap at (100,500) freezes that spot, one of the still samples below.
        drag(100, 500, 100, 500);

        // Play starts the loop on the main looper, which the test advances by hand with idleFor.
        editor.findViewById(R.id.btPlay).performClick();
        int[][] moving = {{400, 300}, {410, 290}, {420, 310}, {390, 305}};
        int[][] still = {{700, 100}, {100, 500}};
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap frame = ((BitmapDrawable) foto.getDrawable()).getBitmap();
        int[] first = pixels(frame, moving);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // frame is sampled again without fetching the drawable anew, so the change shows the
        // player redraws into that same bitmap between steps.
        assertFalse(Arrays.equals(first, pixels(frame, moving)));
        // Still pixels are compared with the picture scaled like the working copy, allowing 17 per
        // channel in red and blue.
        Bitmap working = Bitmap.createScaledBitmap(picture, 800, 600, true);
        for (int[] p : still) {
            int expected = working.getPixel(p[0], p[1]), actual = frame.getPixel(p[0], p[1]);
            assertEquals(Color.red(expected), Color.red(actual), 17);
            assertEquals(Color.blue(expected), Color.blue(actual), 17);
        }
        // A cycle later the loop has started over and still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotSame(frame, ((BitmapDrawable) foto.getDrawable()).getBitmap());

        // A second click on Play stops the loop: the shown bitmap no longer changes, and the
        // motion tool is enabled again.
        editor.findViewById(R.id.btPlay).performClick();
        Bitmap stopped = ((BitmapDrawable) foto.getDrawable()).getBitmap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(stopped, ((BitmapDrawable) foto.getDrawable()).getBitmap());
        assertTrue(editor.findViewById(R.id.btMovimento).isEnabled());
    }

    @Test
    public void saveWithPermissionWritesTheVideoAndOpensThePreview() throws Exception {
        // A length of "1" keeps the encoded video short.
        ALSHDVPR_Tools_control.vid_sec = "1";
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tool(R.id.btMovimento);
        drag(400, 300, 440, 300);
        editor.findViewById(R.id.btSalvar).performClick();

        Intent preview = null;
        // Saving finishes off the main thread, so this polls up to 600 times 50 ms (30 s), idling
        // the main looper each time so that posted results run, until the preview activity starts.
        for (int i = 0; i < 600 && preview == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            preview = shadowOf(editor).getNextStartedActivity();
        }
        assertEquals(ALSHDVPR_PreviewPlayerActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the video file path in the "videourl" extra.
        File video = new File(preview.getStringExtra("videourl"));
        assertTrue(video.length() > 0);
        // A successful save also sets the main screen's created flag, which reset() clears.
        assertTrue(ALSHDVPR_MainActivity.videoCreated);
    }

    @Test
    public void saveWithoutPermissionAsksForItAndWritesNothing() {
        // Without the permission granted, Save asks for write storage and the app folder stays
        // empty.
        editor.findViewById(R.id.btSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(editor).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, ALSHDVPR_Utils.getAppFolder(editor).list().length);
    }

    @Test
    public void anUnreadablePictureEndsTheScreen() {
        // none.png is never created, so the picture cannot be read; the screen finishes and shows
        // the toast.
        ALSHDVPR_JavaActivity broken = Robolectric.buildActivity(ALSHDVPR_JavaActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(folder.getRoot(), "none.png")))).setup().get();
        assertTrue(broken.isFinishing());
        assertEquals("Could not open the picture", ShadowToast.getTextOfLatestToast());
    }
}
