/*
 * Static helpers for bitmap masking, sample-size calculation, storage folders, media store
 * queries, drawable tinting, permission requests and store links. The static block sets up two
 * shared Paints once: maskPaint keeps only the pixels under a mask and cutPaint removes them, and
 * these back applyMask and cutOut, which are complements of each other. A static dialog field
 * allows only one upgrade dialog to be shown at a time.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;

import com.callelix.livemotionpicturelivephotoanimation.ALSHDVPR_JavaActivity;
import com.callelix.livemotionpicturelivephotoanimation.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ALSHDVPR_Utils {

    private static AlertDialog dialog;
    /**
     * DST_IN keeps the destination where the mask is opaque and scales it by the mask's alpha.
     */
    private static final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * DST_OUT erases the destination where the mask is opaque, leaving the rest.
     */
    private static final Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        cutPaint.setFilterBitmap(true);
    }

    /**
     * Context.getColor exists from API 23; earlier versions go through ResourcesCompat with no
     * theme.
     */
    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        } else {
            return ResourcesCompat.getColor(context.getResources(), id, null);
        }
    }

    /**
     * The options must already hold outWidth and outHeight, as after a bounds-only decode. For
     * 4000x3000 and a requested 1000x750 the halves are 2000x1500; the loop doubles to 2 (2000 >=
     * 1000, 1500 >= 750) and then to 4 (1000 >= 1000, 750 >= 750), then stops at 500 < 1000,
     * returning 4. The result is always a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
// regitra tamanho da imagem
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double the sample size while both halved sides stay at least the requested size
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns -1 when the query gives no cursor or the cursor has no row, so callers must treat -1
     * as unknown.
     */
    public static int getImageOrientation(Uri imageUri, Context context) {

        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};

        Cursor cursor = context.getContentResolver().query(imageUri,
                orientationColumn, null, null, null);

        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(orientationColumn[0])) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * The mask is drawn at the origin without scaling, so it must match bmp's size. Without a mask
     * the result is a new bitmap of that size with nothing drawn on it.
     */
    public static Bitmap applyMask(Bitmap bmp, Bitmap mask, Bitmap.Config config) {
        Bitmap resultado = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), config);
        Canvas mCanvas = new Canvas(resultado);

        if (mask != null) {
            mCanvas.drawBitmap(bmp, 0f, 0f, null);
            mCanvas.drawBitmap(mask, 0f, 0f, maskPaint);
        }

        return resultado;
    }

    /**
     * BitmapFactory returns null when the bytes cannot be decoded.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * @return a tinted drawable
     */
    public static Drawable getTintedDrawable(Context contexto, int drawableId, int color) {

        Drawable drawable = getDrawableCompat(contexto, drawableId);
        tintDrawable(drawable, color);
        return drawable;
    }

    /**
     * Writes a PNG into the images subfolder of the app's pictures directory. Write errors are
     * only printed, and the Uri built from the plain path is returned in either case.
     */
    public static Uri saveImage(Context context, Bitmap bitmap, String nomeArquivo) {

        File file = new File(getPicturesDir(context, context.getResources().getString(R.string.images_folder)), nomeArquivo + ".png");
        FileOutputStream fOut = null;

        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.parse(file.getPath());
    }

    /**
     * Returns the directory whether mkdirs created it or it already existed.
     */
    public static File getPicturesDir(Context contexto, String nome) {
        File diretorio = new File(contexto.getExternalFilesDir(Environment.DIRECTORY_PICTURES), nome);
        diretorio.mkdirs();
        return diretorio;
    }

    /**
     * Folder named after the app_name string, placed at the root of external storage and created
     * if absent.
     */
    public static File getAppFolder(Context context) {
        String pasta = String.valueOf(Environment.getExternalStorageDirectory());
        String nomeApresentacao = context.getResources().getString(R.string.app_name);

        File file = new File(pasta + "/" + nomeApresentacao);

        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * Sorting by _ID descending makes the first row the most recently added image.
     */
    @Deprecated
    public static String getLatestImagePath(Context context, Uri uri) {
        String result, columnPath;
        Cursor cursor;

        columnPath = MediaStore.Images.ImageColumns.DATA;


        String[] columns = {MediaStore.Images.ImageColumns._ID, columnPath};
        String orderBy = MediaStore.Images.ImageColumns._ID + " DESC";
        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, orderBy);

        // No cursor or no image gives null.
        if (cursor == null) {
            return null;
        }
        try {
            result = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(columnPath)) : null;
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Tries the market scheme first and falls back to the web page only when no activity can
     * handle it.
     */
    public static void openPlayStore(Activity activity) {
        try {
            String appPackageName = getAppPackageName(activity);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            openUrl("https://play.google.com/store/apps/details?id=" + getAppPackageName(activity), activity);
        }
    }

    /**
     * Scans the whole external storage root. The listener does nothing with the result.
     */
    public static void scanMediaStorage(Context context) {
        MediaScannerConnection.scanFile(context,
                new String[]{Environment.getExternalStorageDirectory().toString()},
                null,
                new ScanLogListener());
    }

    /**
     * From API 21 the drawable's tint is used; before that an SRC_IN color filter paints the color
     * over the drawable's opaque pixels.
     */
    public static void tintDrawable(Drawable drawable, int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTint(color);
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * startActivity throws ActivityNotFoundException if no app can open the URL.
     */
    public static void openUrl(String url, Activity context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * Returns true, and runs the callback, only when every permission is already granted.
     * Otherwise the permissions are requested right away, or after an explanatory dialog if any
     * one of them needs a rationale; the outcome arrives in the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static boolean checkPermissions(final Activity activity, final String[] permissions,
                                           String titulo, String mensagem, final int requestCode, ALSHDVPR_JavaActivity.PermissionCallback callback) {
        boolean permissionsGranted = true;
        boolean rationalize = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                rationalize = true;
            }
        }
        if (!permissionsGranted) {
            if (rationalize) {
                new AlertDialog.Builder(activity)
                        .setTitle(titulo)
                        .setMessage(mensagem)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        } else {
            callback.onPermissionsGranted();
        }
        return permissionsGranted;
    }

    /**
     * PNG is lossless, so Android ignores the quality argument for this format.
     */
    public static byte[] toPngBytes(Bitmap bitmap, int compressionQuality) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, compressionQuality, stream);
        return stream.toByteArray();

    }

    /**
     * Starts from a mutable copy in the given config, redraws the source over it, then erases the
     * areas where the mask is opaque. Without a mask the plain copy is returned.
     */
    public static Bitmap cutOut(Bitmap bitmap, Bitmap mask, Bitmap.Config config) {

        Bitmap resultado = bitmap.copy(config, true);

        if (bitmap != null && mask != null) {

            Canvas mCanvas = new Canvas(resultado);
            mCanvas.drawBitmap(bitmap, 0f, 0f, null);
            mCanvas.drawBitmap(mask, 0f, 0f, cutPaint);
        }

        return resultado;
    }

    public static Drawable getDrawableCompat(Context context, int resource) {

        // Context.getDrawable exists from API 21; older versions use AppCompatResources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(resource);
        } else {
            return AppCompatResources.getDrawable(context, resource);
        }
    }

    public static String getAppPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    public static void showProfessionalDialog(final Activity activity) {
        // Only one such dialog is shown at a time. The static field keeps it while it shows.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.msg_professional_titulo))
                    .setMessage(activity.getString(R.string.msg_professional_mensagem))
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(R.string.msg_professional_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The confirm button sends the user to the app's store page.
                            openPlayStore(activity);
                        }
                    })
                    .setNeutralButton(activity.getString(R.string.msg_professional_cancel), new NoOpClickListener())
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dismissed) {
                            // Lets go of the dialog, and of the activity that it holds.
                            dialog = null;
                        }
                    })
                    .show();
        }
    }

    /**
     * Gives the neutral button a listener that does nothing; the dialog still closes when it is
     * pressed.
     */
    static class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    static class ScanLogListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }
}
