/*
 * Renders a project's animated picture into an MP4 file on a background thread and then registers
 * the file with the media store. onPreExecute derives the frame count from durationMs at 30 frames
 * per second, reports it and shows the progress dialog. doInBackground sizes the output,
 * triangulates the scaled source, and for each frame cross-fades two renders half a cycle apart
 * beneath a static masked layer and an optional watermark before handing the frame to the encoder.
 * Progress flows through publishProgress to the dialog and listener on the UI thread, and the task
 * ends in onPostExecute or, after a reported failure, onCancelled. The size, duration, watermark
 * and listener setters only take effect if called before execute.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.view.WindowManager;

import com.callelix.livemotionpicturelivephotoanimation.Delaunay.ALSHDVPR_Delaunay;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Projecto;

import java.io.File;

public class ALSHDVPR_Save extends AsyncTask<Object, Integer, Object> {

    private ALSHDVPR_Projecto project;
    private ProgressListener listener;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Length in pixels of the output's longer side; the shorter side is derived from the project's
     * aspect ratio.
     */
    private int size;
    private boolean showWatermark = true;
    private boolean running = false;
    /**
     * Set only in onPreExecute, so doInBackground depends on that having run first; 2000 ms gives
     * round(2000 * 30 / 1000) = 60 frames.
     */
    private int frameCount;
    private int durationMs = 2000;
    private String outputPath;
    private File outputFile;
    /**
     * Message passed to onSaveError; it is replaced by the exception's message when encoding
     * fails.
     */
    private String errorMessage = "Cancelado";


    public ALSHDVPR_Save(Context context, 
            ALSHDVPR_Projecto project) {
        this.context = context;
        this.project = project;
        // By default the output keeps the project's own resolution, taking its larger dimension as
        // the long side.
        size = project.getWidth() > project.getHeight() ? project.getWidth() : project.getHeight();
    }


    public void setSize(int tamanho) {
        this.size = tamanho;
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Set to false to hide the watermark
     */
    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
    }

    /**
     * Receives the 0-based frame index; with index 29 of 60 frames the dialog shows round(30 / 60
     * * 100) = 50 percent and the listener gets frame 30.
     */
    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (progressDialog != null) {
            progressDialog.setProgress(Math.round((values[0] + 1f) / frameCount * 100));
        }
        if (listener != null) {
            listener.onFrameSaved(values[0] + 1);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The dialog is built only once and then reused; the window flags keep the screen on and let
     * touches outside it reach the windows behind.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setTitle("Please Wait....");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressDialog.show();
    }

    public void setDurationMs(int duracaoMs) {
        this.durationMs = duracaoMs;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected Object doInBackground(Object... objects) {
        // The first argument must be the output path; a second argument, if present, is the
        // watermark bitmap. Any file already at the path is deleted before encoding starts.
        outputPath = (String) objects[0];
        Bitmap watermarkBitmap = null;
        if (objects.length > 1) {
            watermarkBitmap = (Bitmap) objects[1];
        }
        outputFile = new File(outputPath);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {

            // For a 600x800 project with size 1080 this gives width round(1080 * 0.75) = 810 and
            // height 1080; an 800x600 project gives 1080x810. Any odd result is rounded up to an
            // even number.
            int width = 0;
            if (project.getWidth() <= project.getHeight()) {
                width = Math.round(size * (project.getWidth() / (float) project.getHeight()));
            } else {
                width = size;
            }
            if (width % 2 != 0) {
                width++;
            }

            int height = 0;
            if (project.getWidth() < project.getHeight()) {
                height = size;
            } else {
                height = Math.round(size * (project.getHeight() / (float) project.getWidth()));
            }
            if (height % 2 != 0) {
                height++;
            }

            ALSHDVPR_VideoEncoder videoEncoder = new ALSHDVPR_VideoEncoder(outputFile, width,
                    height, 30f, durationMs);

            // The watermark takes 15 percent of the longer side, at least 80 px, so a 1080 px
            // video gets a 162 px wide mark.
            float watermarkWidth = 0.15f * Math.max(width, height);
            float minWatermarkWidth = 80;

            if (watermarkWidth < minWatermarkWidth) {
                watermarkWidth = minWatermarkWidth;
            }

            if (watermarkBitmap != null) {
                float aspectratio = watermarkBitmap.getHeight() / (float) watermarkBitmap.getWidth();

                watermarkBitmap = Bitmap.createScaledBitmap(watermarkBitmap, Math.round(watermarkWidth), Math.round(aspectratio * watermarkWidth), true);
            }

            Paint watermarkPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            watermarkPaint.setFilterBitmap(true);

            Paint watermarkFadePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            watermarkFadePaint.setFilterBitmap(true);
            watermarkFadePaint.setStyle(Paint.Style.FILL);
            watermarkFadePaint.setColor(Color.WHITE);

            if (watermarkBitmap != null) {
                // A horizontal gradient running from opaque white at the left edge to transparent
                // at mid-width, used to paint the band behind the watermark.
                watermarkFadePaint.setShader(new LinearGradient(0, watermarkBitmap.getHeight(), width / 2, watermarkBitmap.getHeight(), Color.WHITE, Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP));
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(project.getSourceBitmap(), width, height, true);

            // Maps project coordinates to output pixels; the same factor scales both the mask and
            // the control points, keeping them aligned with scaledBitmap.
            float scale = width / (float) project.getWidth();

            Bitmap mask = null;
            if (project.getMaskBitmap() != null) {
                mask = Bitmap.createScaledBitmap(project.getMaskBitmap(), Math.round(project.getMaskBitmap().getWidth() * scale), Math.round(project.getMaskBitmap().getHeight() * scale), true);

            }
            ALSHDVPR_Delaunay delaunay = new ALSHDVPR_Delaunay(ALSHDVPR_Utils.cutOut(scaledBitmap, mask, Bitmap.Config.ARGB_8888));

            for (ALSHDVPR_Ponto point : project.getPoints()) {
                delaunay.addPoint(point.scaled(scale));
            }
            delaunay.replaceBitmap(ALSHDVPR_Utils.cutOut(scaledBitmap, mask, Bitmap.Config.ARGB_8888));

            Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

            // Frozen copy of the triangulated render, onto which the masked source is drawn so
            // that masked areas stay still above the moving frames.
            Bitmap stillLayer = Bitmap.createBitmap(delaunay.render(Bitmap.Config.ARGB_8888));


            // Draw the source bitmap, kept only inside the mask, over the triangulated render
            Canvas canvas = new Canvas(stillLayer);
            canvas.drawBitmap(ALSHDVPR_Utils.applyMask(scaledBitmap, mask, Bitmap.Config.ARGB_8888), 0, 0, layerPaint);

            Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            framePaint.setFilterBitmap(true);
            framePaint.setAntiAlias(true);

            // A single frame bitmap is reused for every frame; the still source is drawn once
            // below and each iteration paints over it.
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(frame);

            // Background: the still source image
            canvas.drawBitmap(scaledBitmap, 0, 0, framePaint);

            for (int i = 0; i < frameCount; i++) {
                // Frame time in milliseconds at 30 fps; frame 45 falls at 1500 ms.
                float time = i * 1000f / 30f;

                // Cross fade from frame to frame
                Bitmap frameA = ALSHDVPR_Frame_control.getInstance().renderFrame(
                        delaunay, durationMs, 30f, time, Bitmap.Config.ARGB_8888
                );

                // Second render runs half a cycle ahead: with time 1500 and duration 2000, tb =
                // (1500 + 1000) % 2000 = 500.
                float tb = (time + durationMs / 2f) % durationMs;
                Bitmap frameB = ALSHDVPR_Frame_control.getInstance().renderFrame(
                    delaunay, durationMs, 30f, tb, Bitmap.Config.ARGB_8888
                );

                // Each render is given the alpha that Frame_control returns for its own time, so
                // the two phases blend.
                framePaint.setAlpha(ALSHDVPR_Frame_control.getInstance().getAlpha(durationMs, time));
                canvas.drawBitmap(frameA, 0, 0, framePaint);
                framePaint.setAlpha(ALSHDVPR_Frame_control.getInstance().getAlpha(durationMs, tb));
                canvas.drawBitmap(frameB, 0, 0, framePaint);

                // Draw the still layer, the masked picture in it, over the moving frames
                canvas.drawBitmap(stillLayer, 0, 0, framePaint);

                if (showWatermark && watermarkBitmap != null) {
                    float padding = watermarkWidth * 0.10f;
                    // The gradient band extends 5 px above and below the watermark across the full
                    // width.
                    canvas.drawRect(0, padding - 5, width, padding + watermarkBitmap.getHeight() + 5, watermarkFadePaint);
                    canvas.drawBitmap(watermarkBitmap, padding, padding, watermarkPaint);
                }

                // Write frame to encoder
                videoEncoder.addFrame(frame);

                // Runs onProgressUpdate on the UI thread with the current index.
                publishProgress(i, frameCount);
            }

            // The file is registered with MediaStore by its title, MIME type and absolute path
            // only after the encoder has finished.
            videoEncoder.finish();

            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Video.Media.TITLE, project.getTitle());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, outputFile.getAbsolutePath());
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                // onCancelled reports it on the UI thread.
                errorMessage = e.getMessage();
                cancel(true);
            }
        }

        return null;
    }

    /**
     * Called in place of onPostExecute once cancel has been requested, so no completion callback
     * follows.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        running = false;
        dismissProgressDialog();
        if (listener != null) {
            listener.onSaveError(errorMessage);
        }
    }

    /**
     * Reports the output file, which is set at the start of doInBackground.
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        running = false;
        if (listener != null) {
            listener.onSaveComplete(outputFile);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        frameCount = Math.round(durationMs * 30f / 1000f);
        if (listener != null) {
            listener.onFrameCountKnown(frameCount);
        }

        showProgressDialog();
        running = true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    /**
     * Callbacks arrive on the UI thread: onFrameCountKnown first, then onFrameSaved with 1 through
     * the frame count, then either onSaveError or onSaveComplete.
     */
    public interface ProgressListener {
        void onFrameCountKnown(int count);

        void onFrameSaved(int frame);

        void onSaveError(String message);

        void onSaveComplete(File file);
    }
}
