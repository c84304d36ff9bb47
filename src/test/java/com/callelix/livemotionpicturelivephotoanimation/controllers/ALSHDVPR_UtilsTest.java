/*
 * Checks the static helpers of ALSHDVPR_Utils under Robolectric. Bitmap tests build small
 * solid-colour bitmaps and compare pixels. Media and permission tests drive the helpers through
 * shadows: Media serves whatever cursor the test last stored in its static rows field and records
 * the sort order it was asked for. NoStoreActivity makes market: links fail so the web-store
 * fallback can be seen. Dialogs are answered by clicking the positive button and idling the main
 * looper before the next assertion.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import static com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Utils.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.callelix.livemotionpicturelivephotoanimation.ALSHDVPR_JavaActivity;
import com.callelix.livemotionpicturelivephotoanimation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ALSHDVPR_UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;

    /** Media provider answering with {@code rows}; records the sort order. */
    public static class Media extends ContentProvider {
        /**
         * Static because the registered provider instance is built by Robolectric. Tests assign it
         * just before each query; null makes query return null, which drives the helpers down
         * their no-cursor path.
         */
        static MatrixCursor rows;
        static String sort;
        @Override public boolean onCreate() { return true; }
        /**
         * URI, projection and selection are ignored, so every query gets the same rows; only the
         * order argument is kept for the sort assertion.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { sort = o; return rows; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** No store app: market: links find no activity. */
    public static class NoStoreActivity extends Activity {
        @Override public void startActivity(Intent i) {
            // Throwing here behaves like a device with no store app; other intents still start
            // normally, so the web fallback intent gets recorded.
            if ("market".equals(i.getScheme())) throw new ActivityNotFoundException();
            super.startActivity(i);
        }
    }

    private static MatrixCursor cursor(String[] cols, Object[]... rows) {
        MatrixCursor c = new MatrixCursor(cols);
        for (Object[] r : rows) c.addRow(r);
        return c;
    }

    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, ARGB);
        b.eraseColor(color);
        return b;
    }

    /**
     * Only outWidth and outHeight are set, as a bounds-only decode would leave them, and a square
     * req by req target is asked for.
     */
    private static int sampleSize(int w, int h, int req) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = w;
        o.outHeight = h;
        return calculateInSampleSize(o, req, req);
    }

    @Test
    public void inSampleSizeDoublesWhileBothHalvedSidesStillReachTheRequest() {
        // With 4000x3000 and 1000 the halves are 2000x1500, both at least 1000, so the size
        // becomes 2. At size 2 the halves shrink to 1000x750 and 750 misses, so 2 is expected. For
        // 800x600 the halves 400x300 already miss, giving 1. For 4000x4000 and 500 the size
        // doubles to 2, 4 and then 8, the last at 500x500.
        assertEquals(2, sampleSize(4000, 3000, 1000));
        assertEquals(1, sampleSize(800, 600, 1000));
        assertEquals(8, sampleSize(4000, 4000, 500));
    }

    @Test
    public void applyMaskKeepsAndCutOutErasesThePictureWhereTheMaskIsOpaque() {
        // The mask is fully transparent except for an opaque black 2x2 block over the left half,
        // so each column shows which side of the mask it lies on.
        Bitmap pic = filled(4, 2, Color.RED), mask = filled(4, 2, 0);
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) mask.setPixel(x, y, Color.BLACK);
        Bitmap kept = applyMask(pic, mask, ARGB), cut = cutOut(pic, mask, ARGB);
        for (int y = 0; y < 2; y++) for (int x = 0; x < 4; x++) {
            assertEquals(x < 2 ? Color.RED : 0, kept.getPixel(x, y));
            assertEquals(x < 2 ? 0 : Color.RED, cut.getPixel(x, y));
        }
        // A null mask makes applyMask keep nothing and cutOut erase nothing, returning a separate
        // bitmap with the same pixels.
        assertTrue(applyMask(pic, null, ARGB).sameAs(filled(4, 2, 0)));
        Bitmap copy = cutOut(pic, null, ARGB);
        assertNotSame(pic, copy);
        assertTrue(pic.sameAs(copy));
    }

    @Test
    public void pngBytesAndSavedImageDecodeBackToTheSamePixels() throws Exception {
        Bitmap b = filled(3, 2, Color.BLUE);
        b.setPixel(0, 0, Color.GREEN);
        // A half-transparent pixel checks that alpha survives the encode and decode, not just the
        // opaque colours.
        b.setPixel(2, 1, 0x80FF0000);
        assertTrue(b.sameAs(decodeBitmap(toPngBytes(b, 0))));

        String saved = saveImage(app, b, "shot").getPath();
        // The file is named after the given name plus .png and placed in the pictures folder named
        // by the images_folder string.
        assertEquals(new File(getPicturesDir(app, app.getString(R.string.images_folder)), "shot.png").getPath(), saved);
        assertTrue(b.sameAs(decodeBitmap(Files.readAllBytes(Paths.get(saved)))));
    }

    @Test
    public void appFolderIsMadeAtTheStorageRootUnderTheAppName() {
        File f = getAppFolder(app);
        assertTrue(f.isDirectory());
        assertEquals(app.getString(R.string.app_name), f.getName());
        assertEquals(Environment.getExternalStorageDirectory(), f.getParentFile());
    }

    @Test
    public void tintedDrawableDrawsInTheTintAndColoursResolve() {
        // The drawable's own size is used so that it draws unscaled.
        Drawable d = getTintedDrawable(app, R.drawable.play, Color.GREEN);
        Bitmap b = filled(d.getIntrinsicWidth(), d.getIntrinsicHeight(), 0);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        int opaque = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) {
            int p = b.getPixel(x, y);
            // Only fully opaque pixels are checked, because anti-aliased edge pixels carry partial
            // alpha.
            if (Color.alpha(p) == 255) { assertEquals(Color.GREEN, p); opaque++; }
        }
        // Guards against a drawable that draws nothing, which would otherwise pass the loop
        // trivially.
        assertTrue(opaque > 0);
        assertEquals(Color.WHITE, ALSHDVPR_Utils.getColor(app, android.R.color.white));
    }

    @Test
    public void checkPermissionsRunsTheCallbackOrRequestsWithARationaleFirstWhenDue() {
        final int[] calls = {0};
        ALSHDVPR_JavaActivity.PermissionCallback cb = new ALSHDVPR_JavaActivity.PermissionCallback() {
            @Override public void onPermissionsGranted() { calls[0]++; }
        };
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Not granted and no rationale due: false is returned and the request goes straight out
        // with code 7, with no dialog.
        assertFalse(checkPermissions(a, perms, "t", "m", 7, cb));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(perms, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        // Forcing the rationale means the dialog must come first; the request with code 8 appears
        // only after the positive click.
        shadowOf(b.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        assertFalse(checkPermissions(b, perms, "t", "m", 8, cb));
        assertNull(shadowOf(b).getLastRequestedPermission());
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(8, shadowOf(b).getLastRequestedPermission().requestCode);
        assertEquals(0, calls[0]);

        // The grant is made on the application, so it also holds for activity a.
        shadowOf(app).grantPermissions(perms);
        assertTrue(checkPermissions(a, perms, "t", "m", 9, cb));
        assertEquals(1, calls[0]);
        // The last request is still 7, so a granted check runs the callback without asking again.
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    private static void clickPositive(AlertDialog d) {
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the dialog is dismissed and any started
        // activity is recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    private static String storeLinkOpenedFrom(Activity a) {
        showProfessionalDialog(a);
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void professionalDialogOpensTheStoreAppOrElseTheWebStore() {
        String pkg = "com.callelix.livemotionpicturelivephotoanimation";
        assertEquals(pkg, getAppPackageName(app));
        assertEquals("market://details?id=" + pkg,
                storeLinkOpenedFrom(Robolectric.buildActivity(Activity.class).setup().get()));
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg,
                storeLinkOpenedFrom(Robolectric.buildActivity(NoStoreActivity.class).setup().get()));
    }

    @Test
    public void mediaQueriesReadTheFirstRowOrReportNoOrientation() {
        Robolectric.setupContentProvider(Media.class, "media");
        Uri img = Uri.parse("content://media/external/images/media/5");
        String[] col = {MediaStore.Images.Media.ORIENTATION};
        Media.rows = null;
        // A null cursor and an empty cursor both give -1. With rows 90 and 180 only the first row
        // is read.
        assertEquals(-1, getImageOrientation(img, app));
        Media.rows = cursor(col);
        assertEquals(-1, getImageOrientation(img, app));
        Media.rows = cursor(col, new Object[]{90}, new Object[]{180});
        assertEquals(90, getImageOrientation(img, app));

        String[] latest = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
        // Rows come in descending id order, matching the expected sort, so the path of the first
        // row is the one returned.
        Media.rows = cursor(latest, new Object[]{9, "/sd/new.jpg"}, new Object[]{3, "/sd/old.jpg"});
        assertEquals("/sd/new.jpg", getLatestImagePath(app, null));
        assertEquals(MediaStore.Images.ImageColumns._ID + " DESC", Media.sort);
        // The helper must close the cursor it was given.
        assertTrue(Media.rows.isClosed());
        Media.rows = cursor(latest);
        // An empty cursor and a null cursor both give null.
        assertNull(getLatestImagePath(app, null));
        Media.rows = null;
        assertNull(getLatestImagePath(app, null));
    }

    @Test
    public void scanMediaStorageScansTheStorageRoot() {
        scanMediaStorage(app);
        // The scan is recorded by path, and the external storage root must be among the saved
        // paths.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Environment.getExternalStorageDirectory().toString()));
    }
}
