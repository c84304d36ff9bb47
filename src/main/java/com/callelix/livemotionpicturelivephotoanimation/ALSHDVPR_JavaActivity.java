/*
 * Edits the animation of one picture. onCreate decodes the chosen picture into a project and links
 * it to the shared animation and tool controllers. Each touch is then mapped from screen to
 * working-copy coordinates and given to the active tool, after which redraw renders a still frame
 * with the tool overlay. Playback replaces that still redraw with frames pushed by the animation
 * controller, and the tools stay disabled until it stops. Saving copies the editor's points and
 * brush mask into the project at picture scale and hands the project to ALSHDVPR_Save, whose
 * completion opens the preview. scale, showFrame and onTouch all use zoom, panX and panY, so
 * drawing and hit-testing share one mapping.
 */
package com.callelix.livemotionpicturelivephotoanimation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Anim_control;
import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Save;
import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Tools_control;
import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Utils;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Projecto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The editor: the picture's Uri comes as the intent's data. Touches on the picture go to the tool
 * that ALSHDVPR_Tools_control has selected, in the coordinates of the 800-px working copy.
 */
public class ALSHDVPR_JavaActivity extends Activity implements ALSHDVPR_Tools_control.ToolsListener,
        ALSHDVPR_Save.ProgressListener, View.OnTouchListener {

    /**
     *  - LINHA DAS FERRAMENTAS DE MASCARA
     */
    public static View maskToolsView;

    /**
     * Passed to ALSHDVPR_Utils.checkPermissions with REQUEST_SAVE. The save button's callback
     * starts saveVideo, and onRequestPermissionsResult also starts it when the request with that
     * code is granted.
     */
    public interface PermissionCallback {
        void onPermissionsGranted();
    }

    private static final int REQUEST_SAVE = 1;
    /**
     * Width and height bound given to the sample-size choice in loadPicture. The decoded picture,
     * not the 800-px working copy, is what the project and the saved video use.
     */
    private static final int MAX_PICTURE_SIZE = 1024;

    private ImageView imgFoto, imgCursor, btPlay;
    private ALSHDVPR_Projecto project;
    private ALSHDVPR_Anim_control animControl;
    private ALSHDVPR_Tools_control tools;
    private ALSHDVPR_Save save;
    /**
     * True between two togglePlay calls. While it is set, touches are swallowed and onDestroy
     * stops the animation.
     */
    private boolean playing = false;

    /**
     *  - ZOOM E DESLOCAMENTO DA IMAGEM NA TELA
     */
    private float zoom = 1f, panX = 0f, panY = 0f;
    /**
     * The zoom tool's previous finger position and two-finger distance, in screen pixels. A
     * lastSpan of 0 means no pinch is in progress, so the next pinch move only records its span.
     */
    private float lastX, lastY, lastSpan;

    /**
     *  - INICIO DO TOQUE, NAS COORDENADAS DA COPIA DE TRABALHO
     */
    private ALSHDVPR_Ponto touchStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_java);
        imgFoto = findViewById(R.id.imgFoto);
        imgCursor = findViewById(R.id.imgCursor);
        btPlay = findViewById(R.id.btPlay);
        maskToolsView = findViewById(R.id.maskTools);

        // A missing data Uri or an undecodable picture throws into the catch below, which closes
        // the editor before either controller is created.
        Uri uri = getIntent().getData();
        try {
            project = new ALSHDVPR_Projecto(uri.getLastPathSegment(), loadPicture(uri));
        } catch (Exception e) {
            Toast.makeText(this, "Could not open the picture", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Both controllers must exist before the redraw at the end of onCreate and before any
        // touch reaches onTouch.
        animControl = ALSHDVPR_Anim_control.getOrCreate(project);
        tools = ALSHDVPR_Tools_control.getInstance(this);
        tools.setListener(this);
        // The tools start enabled. togglePlay turns them off during playback and back on when it
        // stops.
        tools.setEnabled(true);

        imgFoto.setOnTouchListener(this);
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        findViewById(R.id.btSalvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ALSHDVPR_Utils.checkPermissions(ALSHDVPR_JavaActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        "Storage", "The video is saved in your storage.", REQUEST_SAVE, new PermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                saveVideo();
                            }
                        });
            }
        });
        // Draws the first still frame. If the view has not been laid out yet, scale uses the
        // display size.
        redraw();
    }

    /**
     *  - LE A IMAGEM REDUZIDA E GIRADA CONFORME A SUA ORIENTACAO
     */
    private Bitmap loadPicture(Uri uri) throws IOException {
        // Reads the picture in two passes. The first reads only the bounds and the second decodes
        // with the chosen sample size, so a large picture is not decoded whole at its original
        // size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        // The stream is reopened for the second pass because the bounds pass has already read the
        // first one.
        options.inSampleSize = ALSHDVPR_Utils.calculateInSampleSize(options, MAX_PICTURE_SIZE, MAX_PICTURE_SIZE);
        options.inJustDecodeBounds = false;
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // decodeStream yields null for data it cannot decode. Throwing IOException sends that case
        // to the catch in onCreate.
        if (bitmap == null) {
            throw new IOException("Not a picture: " + uri);
        }
        int orientation = ALSHDVPR_Utils.getImageOrientation(uri, this);
        // Only a positive orientation rotates the bitmap. postRotate takes degrees, so 90 turns a
        // 1000x750 decode into 750x1000.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Screen pixels per working pixel: the working copy fitted into the view, times the zoom.
     */
    private float scale() {
        // Before layout the view reports a size of 0, so the display size is used instead.
        int width = imgFoto.getWidth() > 0 ? imgFoto.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = imgFoto.getHeight() > 0 ? imgFoto.getHeight() : getResources().getDisplayMetrics().heightPixels;
        // Example: a 1080x1920 view and an 800x600 working size give min(1.35, 3.2) = 1.35, which
        // is then multiplied by zoom.
        return zoom * Math.min(width / (float) ALSHDVPR_Anim_control.getScaledWidth(), height / (float) ALSHDVPR_Anim_control.getScaledHeight());
    }

    private void showFrame(Bitmap frame) {
        float scale = scale();
        Matrix matrix = new Matrix();
        // Scale is applied before pan, so panX and panY are in screen pixels. onTouch inverts this
        // as (screen - pan) / scale.
        matrix.postScale(scale, scale);
        matrix.postTranslate(panX, panY);
        imgFoto.setImageMatrix(matrix);
        imgFoto.setImageBitmap(frame);
    }

    private void redraw() {
        float scale = scale();
        // The overlay is drawn into the rendered frame itself, in working-copy coordinates. scale
        // is passed so that strokes keep a constant screen size.
        Bitmap frame = animControl.renderFrame(true, scale);
        tools.drawOverlay(frame, scale);
        showFrame(frame);
    }

    private void togglePlay() {
        if (!playing) {
            playing = true;
            tools.setEnabled(false);
            btPlay.setImageResource(R.drawable.pause);
            // During playback, frames go straight to showFrame, without the tool overlay.
            animControl.setFrameListener(new ALSHDVPR_Anim_control.FrameListener() {
                @Override
                public void onFrameReady(Bitmap bitmap) {
                    showFrame(bitmap);
                }
            });
            animControl.startAnimation();
        } else {
            animControl.stop(this);
            playing = false;
            tools.setEnabled(true);
            btPlay.setImageResource(R.drawable.play);
            // After the animation stops, redraw brings back the still frame with its overlay.
            redraw();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // During playback, touches are consumed but ignored.
        if (playing) {
            return true;
        }
        float scale = scale();
        // Maps screen to working copy. A touch at x = 400 with panX 100 and scale 1.5 maps to x =
        // 200.
        float x = (event.getX() - panX) / scale;
        float y = (event.getY() - panY) / scale;
        int action = event.getActionMasked();
        // Every handled mode reaches redraw at the end. An unknown mode returns early without
        // redrawing.
        switch (tools.getMode()) {
            case 1: // Motion: a drag from A to B
                if (action == MotionEvent.ACTION_DOWN) {
                    touchStart = new ALSHDVPR_Ponto(x, y);
                } else if (action == MotionEvent.ACTION_UP) {
                    // Releasing clears the point shown under the finger. A drag that ends exactly
                    // where it began adds nothing.
                    animControl.setSelectedPoint(null);
                    if (touchStart.getX() != x || touchStart.getY() != y) {
                        animControl.addPoint(new ALSHDVPR_Ponto(touchStart.getX(), touchStart.getY(), x, y));
                    }
                } else {
                    // While the finger moves, a zero-length moving point follows it.
                    animControl.setSelectedPoint(new ALSHDVPR_Ponto(x, y, x, y));
                }
                break;
            case 5: // Sequence: a moving point every getSequenceSize() screen pixels along the path
                if (action == MotionEvent.ACTION_DOWN) {
                    touchStart = new ALSHDVPR_Ponto(x, y);
                    break;
                }
                // step converts the screen spacing into working pixels: 40 screen px at scale 2
                // gives 20.
                float step = tools.getSequenceSize() / scale;
                ALSHDVPR_Ponto finger = new ALSHDVPR_Ponto(x, y);
                // Each pass adds one arrow of exactly step length toward the finger and moves the
                // start to its tip. A move of 65 working px with a step of 20 adds three arrows
                // and leaves 5 px for the next event.
                for (float distance = touchStart.distanceTo(finger); distance >= step; distance = touchStart.distanceTo(finger)) {
                    float nextX = touchStart.getX() + (x - touchStart.getX()) * step / distance;
                    float nextY = touchStart.getY() + (y - touchStart.getY()) * step / distance;
                    animControl.addPoint(new ALSHDVPR_Ponto(touchStart.getX(), touchStart.getY(), nextX, nextY));
                    touchStart = new ALSHDVPR_Ponto(nextX, nextY);
                }
                break;
            case 2: // Stabilize: a tap adds an anchor
                if (action == MotionEvent.ACTION_UP) {
                    animControl.addPoint(new ALSHDVPR_Ponto(x, y));
                }
                break;
            case 3: // Mask
            case 6: // Eraser
                // Painting or erasing happens on down and move. Up only hides the brush circle.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    if (tools.getMode() == 3) {
                        tools.paintAt(x, y, scale);
                    } else {
                        tools.eraseAt(x, y, scale);
                    }
                }
                tools.setShowBrushCircle(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
                break;
            case 4: // Select: a drag selects the points in its rectangle, a tap those near it
                // Each event redraws the rectangle from the down position to the finger. On up the
                // rectangle is hidden but the selection remains.
                if (action == MotionEvent.ACTION_DOWN) {
                    touchStart = new ALSHDVPR_Ponto(x, y);
                }
                tools.setSelection(touchStart, new ALSHDVPR_Ponto(x, y), scale);
                if (action == MotionEvent.ACTION_UP) {
                    tools.setShowSelectionRect(false);
                }
                // The delete control is offered only while at least one point is marked.
                tools.setDeleteVisible(animControl.hasMarkedPoints());
                break;
            case 7: // Zoom: two fingers pinch, one finger moves the picture
                // A pinch multiplies zoom by the span ratio, so going from 200 to 220 px gives
                // x1.1. The first pinch move only records the span.
                if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
                    float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    if (lastSpan > 0) {
                        zoom *= span / lastSpan;
                    }
                    lastSpan = span;
                    break;
                }
                // A one-finger move pans by the finger's change since the previous event.
                if (action == MotionEvent.ACTION_MOVE) {
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                }
                // The finger that stays down goes on moving the picture.
                int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                // Resetting lastSpan on every non-pinch event makes each new pinch start from its
                // own span, so zoom does not jump.
                lastSpan = 0;
                break;
            default:
                return true;
        }
        redraw();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because onCreate asks for a single permission.
        if (requestCode == REQUEST_SAVE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveVideo();
        }
    }

    /**
     *  - SALVA O VIDEO COM OS PONTOS E A MASCARA DO EDITOR, NO TAMANHO DA IMAGEM
     */
    private void saveVideo() {
        // The project's list is rebuilt on every save, so saving twice does not duplicate points.
        // Each editor point is copied from working to picture pixels, for example scaled by 2 for
        // a 1600x1200 picture.
        project.getPoints().clear();
        animControl.forEachPoint(new ALSHDVPR_Anim_control.PointVisitor() {
            @Override
            public void accept(ALSHDVPR_Ponto ponto) {
                project.getPoints().add(ponto.scaled(project.getScale()));
            }
        });
        Bitmap mask = ALSHDVPR_Tools_control.getBrushBitmap();
        // The working-size mask is stretched to the picture's size. When there is no mask, the
        // project's mask stays null.
        project.setMaskBitmap(mask == null ? null : Bitmap.createScaledBitmap(mask, project.getWidth(), project.getHeight(), true));

        save = new ALSHDVPR_Save(this, project);
        save.setListener(this);
        // vid_sec is parsed as whole seconds, so "5" gives 5000 ms.
        save.setDurationMs(Integer.parseInt(ALSHDVPR_Tools_control.vid_sec) * 1000);
        // The file name includes the current time in milliseconds, so each save gets a new name.
        File output = new File(ALSHDVPR_Utils.getAppFolder(this), "LiveMotion_" + System.currentTimeMillis() + ".mp4");
        save.execute(output.getPath(), BitmapFactory.decodeResource(getResources(), R.drawable.watermark));
    }

    @Override
    public void onFrameCountKnown(int count) {
    }

    @Override
    public void onFrameSaved(int frame) {
    }

    @Override
    public void onSaveError(String message) {
        // Save reports it on the UI thread, after dismissing its progress dialog.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSaveComplete(File file) {
        // The flag is set before the preview opens, which is where the main screen's restart
        // depends on it.
        ALSHDVPR_MainActivity.videoCreated = true;
        Intent preview = new Intent(this, ALSHDVPR_PreviewPlayerActivity.class);
        preview.putExtra("videourl", file.getPath());
        startActivity(preview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a running animation needs to be stopped.
        if (playing) {
            animControl.stop(this);
        }
    }

    @Override
    public void onDeleteSelected() {
        animControl.removeMarkedPoints();
        // After deletion, the delete control stays visible only if marked points remain.
        tools.setDeleteVisible(animControl.hasMarkedPoints());
        redraw();
    }

    @Override
    public void onSizeChanged(int value, Bitmap cursor) {
        // A null cursor keeps the current cursor image.
        if (cursor != null) {
            imgCursor.setImageBitmap(cursor);
        }
    }

    @Override
    public void onBrushChanged(int size, Bitmap cursor) {
        // Brush changes use the same cursor handling as size changes.
        onSizeChanged(size, cursor);
    }

    /**
     * Each tool switch redraws so the overlay matches the newly selected tool.
     */
    @Override
    public void onStabilizeSelected() {
        redraw();
    }

    @Override
    public void onMotionSelected() {
        redraw();
    }

    @Override
    public void onSequenceSelected() {
        redraw();
    }

    @Override
    public void onSelectionSelected() {
        redraw();
    }

    @Override
    public void onZoomSelected() {
        redraw();
    }

    @Override
    public void onMaskSelected() {
        redraw();
    }

    @Override
    public void onEraserSelected() {
        redraw();
    }

    @Override
    public void onCountChanged(int count) {
    }

    @Override
    public void onValueChanged(int value) {
    }

    @Override
    public void onPanelHidden() {
    }

    @Override
    public void onPanelShown() {
    }
}
