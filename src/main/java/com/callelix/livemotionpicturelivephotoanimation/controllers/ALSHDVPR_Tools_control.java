/*
 * Runs a photo-animation editor's tool bar as one shared controller. It binds the tool buttons
 * found in the current Activity, keeps an integer mode for the chosen tool, and turns clicks and
 * size-slider moves into ToolsListener callbacks. A nested Brush keeps a persistent mask bitmap:
 * paintAt and eraseAt change it and return only the pixels each stroke added or removed.
 * drawOverlay tints that mask onto a frame and adds the dashed selection rectangle and the brush
 * circle, while point selection is pushed to ALSHDVPR_Anim_control through visitors. getInstance
 * must run before the static getters, and each call rebuilds the views and the brush; setListener
 * must be called before any button or slider is used, since the click and slider paths call the
 * listener directly.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.callelix.livemotionpicturelivephotoanimation.ALSHDVPR_JavaActivity;
import com.callelix.livemotionpicturelivephotoanimation.R;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_TriBitmap;

/**
 * One instance serves as the click listener for every tool button, its hover twin and the delete
 * button; onClick tells them apart by view id.
 */
public class ALSHDVPR_Tools_control implements View.OnClickListener {

    /**
     * Singleton instance, and below it the Activity last handed to getInstance, which setupViews
     * searches for its views.
     */
    private static ALSHDVPR_Tools_control instance;
    private static Activity activity;
    public static String vid_sec = "6";
    /**
     * Bounds of the sequence length in pixels: MAX_SIZE rounds 240.0024 to 240 and MIN_SIZE rounds
     * 24.00024 to 24, so the slider in mode 5 spans 216 steps.
     */
    public static final int MAX_SIZE = Math.round(240f*1.00001f);
    public static final int MIN_SIZE = Math.round(240f*0.100001f);
    /**
     * Rounds 64.00008 to 64, the starting sequence length, which the slider shows as progress 40.
     */
    private static final int DEFAULT_SIZE = Math.round(240f*0.266667f);

    /**
     * Outline width for the overlay paints and the cursor margin; drawOverlay divides it by the
     * view scale.
     */
    private static float strokeWidth = 4f;
    private ImageView sequence, select_btn, zoom_btn, stabilizer_btn, motion, delete_btn,mask, eraser_btn, detailsTop;

    private Paint rectPaint, circlePaint, brushPaint;
    private Brush brush;
    private boolean showBrushCircle = false;
    /**
     * Last position passed to paintAt or eraseAt, where drawOverlay centers the brush circle.
     */
    private float touchX;
    private float touchY;
    private boolean showSelectionRect = false;
    private ALSHDVPR_Ponto pointA;
    private ALSHDVPR_Ponto pointB;
    private boolean panelVisible = false;
    /**
     * Brush radius in screen pixels, kept in 3..100 by the slider mapping progress + 3.
     */
    private int brushSize = 20;
    private int sequenceSize = DEFAULT_SIZE;
    private int pendingValue = 10000;
    private SeekBar sizeSeekBar;
    private ToolsListener listener;
    private RelativeLayout sizetoolrl;
    /**
     * Set by onClick from the button pressed: 1 motion, 2 stabilize, 3 mask, 4 select, 5 sequence,
     * 6 eraser, 7 zoom, and 0 for any other view id.
     */
    private int mode = 0;
    /**
     * Applied to the mask overlay in setupViews, and also the value getBrushAlpha returns before
     * an instance exists.
     */
    private int brushAlpha = 150;
    private boolean enabled = true;
    private boolean clicked = false;


    private ImageButton eraser_btn_hover;
    private ImageButton sequence_btn_hover;
    private ImageButton select_btn_hover;
    private ImageButton zoom_btn_hover;
    private ImageButton stabilizer_btn_hover;
    private ImageButton motion_btn_hover;
    private ImageButton mask_btn_hover;
    private ALSHDVPR_Tools_control() {
    }



    /**
     * Creates the singleton once, but every call replaces the stored Activity and reruns
     * setupViews. That builds a new Brush, so any painted mask is dropped, and all tool buttons
     * start disabled until setEnabled(true) is called.
     */
    public static ALSHDVPR_Tools_control getInstance(Activity c) {
        if (instance == null) {
            instance = new ALSHDVPR_Tools_control();
        }
        ALSHDVPR_Tools_control.activity = c;
        instance.setupViews();

        ALSHDVPR_Tools_control.reset();
        return instance;
    }

    /**
     * Returns the brush's live mask bitmap, not a copy; null when no instance exists or the mask
     * was cleared or never painted.
     */
    public static Bitmap getBrushBitmap() {
        return instance != null ? instance.brush.maskBitmap : null;
    }

    /**
     * Reads the instance without a null check, so getInstance must have run first. The cursor,
     * blur and stroke radii all derive from this value.
     */
    public static int getBrushSize() {
        return instance.brushSize;
    }

    public static int getBrushAlpha() {
        return instance == null ? 150 : instance.brushAlpha;
    }

    /**
     * Falls back to opaque red before any instance exists; afterward it is the overlay paint's
     * color, whose alpha follows the latest Brush.setAlpha.
     */
    public static int getColor() {
        return instance == null ? 0xFFFF0000 : instance.brush.getColor();
    }

    /**
     * Builds the sequence preview icon, sequenceSize + 10 wide and 10 high, with a Ponto spanning
     * (5,5) to (sequenceSize+5,5) so 5 pixels of margin sit at each end; the default size 64 gives
     * a 74×10 bitmap.
     */
    private Bitmap createSequenceBitmap() {

        Bitmap sequenceIcon = Bitmap.createBitmap(sequenceSize + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sequenceIcon);
        ALSHDVPR_Ponto pm = new ALSHDVPR_Ponto(5, 5, sequenceSize + 5, 5);
        pm.drawLine(canvas, 255, 1.0f);
        pm.drawPoints(canvas, 255, 1.0f);
        return sequenceIcon;
    }

    /**
     * Square cursor just big enough for the circle plus its outline: brush 20 and stroke 4 give
     * round(40 + 8) = 48 pixels, with the circle centered at 24 and radius 20. The fill is red in
     * mask mode (3) and green otherwise, and the white outline is drawn over it.
     */
    private Bitmap createCursorBitmap() {
        int neededSize = Math.round((getBrushSize() * 2 + strokeWidth * 2));
        Bitmap cursor = Bitmap.createBitmap(neededSize, neededSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cursor);
        circlePaint.setStrokeWidth(strokeWidth);
        if (mode == 3) {
            brushPaint.setColor(Color.RED);
        } else {
            brushPaint.setColor(Color.GREEN);
        }
        canvas.drawCircle(Math.round(cursor.getWidth() / 2f), Math.round(cursor.getHeight() / 2f), getBrushSize(), brushPaint);
        canvas.drawCircle(Math.round(cursor.getWidth() / 2f), Math.round(cursor.getHeight() / 2f), getBrushSize(), circlePaint);
        return cursor;
    }

    /**
     * Stores the touch point for the brush circle that drawOverlay draws, then returns the region
     * this stroke removed from the mask, or null when no mask exists yet.
     */
    public Bitmap eraseAt(float safeX, float safeY, float scale) {
        touchX = safeX;
        touchY = safeY;
        return brush.eraseAt(safeX, safeY, scale);
    }

    /**
     * Null only before setupViews has built a brush; scale must be nonzero.
     */
    public BlurMaskFilter getBlurFilter(float scale) {
        return brush != null ? brush.getBlurFilter(scale) : null;
    }

    public void setPendingValue(int pendingValue) {
        this.pendingValue = pendingValue;
    }

    /**
     * A null bitmap drops the mask; otherwise the brush keeps a mutable copy, so later strokes
     * never write into the caller's bitmap.
     */
    public void setBrushBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            brush.clear();
        } else {
            brush.setBitmap(bitmap);
        }
    }

    /**
     * Draws onto outputBitmap in place: first the tinted mask, then, when they are shown, the
     * dashed selection rectangle and the brush circle. scaleX converts screen sizes into bitmap
     * pixels, so the outline stays near 4 screen pixels at any zoom.
     */
    public void drawOverlay(Bitmap outputBitmap, float scaleX) {
        brush.drawOverlay(outputBitmap);
        Canvas canvas = new Canvas(outputBitmap);
        // The stroke never drops below half of strokeWidth: scaleX 0.5 gives 4 / 0.5 = 8, while
        // scaleX 4 gives max(1, 2) = 2.
        float size = Math.max(strokeWidth / scaleX, strokeWidth / 2);
        if (pointA != null && pointB != null && showSelectionRect) {
            // Dashes are dashLength long with gaps twice that, both divided by scaleX so they look
            // the same at any zoom.
            rectPaint.setPathEffect(new DashPathEffect(new float[]{ALSHDVPR_TriBitmap.dashLength / scaleX, ALSHDVPR_TriBitmap.dashLength * 2 / scaleX}, 0));
            rectPaint.setStrokeWidth(size);
            canvas.drawRect(pointA.getX(), pointA.getY(), pointB.getX(), pointB.getY(), rectPaint);
        }
        if (showBrushCircle) {
            circlePaint.setStrokeWidth(size);
            // Radius brushSize / scaleX matches the circle that paintAt and eraseAt apply when the
            // same value is passed as their scale.
            canvas.drawCircle(touchX, touchY, getBrushSize() / scaleX, circlePaint);
        }
    }

    /**
     * Keeps the two corners for drawOverlay and marks every animation point inside their
     * normalized rectangle as selected, clearing all others. When the corners lie within 20 ×
     * scale of each other, the gesture counts as a tap: points that isNear reports close to a are
     * also selected, and the delete button appears. Scale 1.5 gives a 30-pixel threshold.
     */
    public void setSelection(ALSHDVPR_Ponto a, ALSHDVPR_Ponto b, float scale) {
        this.pointA = a;
        this.pointB = b;
        // Corners are ordered with min and max so a drag in any direction yields a valid Rect; a =
        // (50,80) and b = (10,20) give left 10, top 20, right 50, bottom 80.
        Rect rect = new Rect(
                Math.round(b.getX() < a.getX() ? b.getX() : a.getX()),
                Math.round(b.getY() < a.getY() ? b.getY() : a.getY()),
                Math.round(b.getX() > a.getX() ? b.getX() : a.getX()),
                Math.round(b.getY() > a.getY() ? b.getY() : a.getY()));
        showSelectionRect = true;
        ALSHDVPR_Anim_control.getInstance().forEachPoint(new ALSHDVPR_Anim_control.PointVisitor() {
            @Override
            public void accept(ALSHDVPR_Ponto step) {
                // Rect.contains excludes the right and bottom edges, so a point whose rounded
                // position equals right or bottom stays unselected.
                step.setSelected(rect.contains(Math.round(step.getX()), Math.round(step.getY())));

            }
        });
        // Runs after the rectangle pass, so it can only add selections to the ones just made.
        if (a.distanceTo(b) <= 20.0 * scale) {
            ALSHDVPR_Anim_control.getInstance().forEachPoint(new ALSHDVPR_Anim_control.PointVisitor() {
                @Override
                public void accept(ALSHDVPR_Ponto stepData) {
                    if (stepData.isNear(a, 20.0 * scale)) {
                        stepData.setSelected(true);
                        delete_btn.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    public void setListener(ToolsListener listener) {
        this.listener = listener;
    }

    public void setShowSelectionRect(boolean showSelectionRect) {
        this.showSelectionRect = showSelectionRect;
    }

    /**
     * Same as eraseAt, but it adds to the mask and returns only the pixels this dab newly covered.
     */
    public Bitmap paintAt(float safeX, float safeY, float scale) {
        touchX = safeX;
        touchY = safeY;
        return brush.paintAt(safeX, safeY, scale);
    }

    /**
     * Clears the selected flag on every animation point and hides the delete button that a
     * selection may have revealed.
     */
    public void clearPoints() {
        ALSHDVPR_Anim_control.getInstance().forEachPoint(new DeselectVisitor());
        delete_btn.setVisibility(View.GONE);
    }

    /**
     * Resets all seven tool buttons to their unpressed drawable; onClick then sets the chosen one,
     * so only one button shows as pressed.
     */
    public void unpress(){
        eraser_btn.setBackgroundResource(R.drawable.eraser_unpressed);
        mask.setBackgroundResource(R.drawable.mask_unpressed);
        motion.setBackgroundResource(R.drawable.motion_unpressed);
        sequence.setBackgroundResource(R.drawable.sequence_unpressed);
        stabilizer_btn.setBackgroundResource(R.drawable.stabilize_unpressed);
        select_btn.setBackgroundResource(R.drawable.selection_unpressed);
        zoom_btn.setBackgroundResource(R.drawable.zoom_unpressed);
    }

    public void setShowBrushCircle(boolean showBrushCircle) {
        this.showBrushCircle = showBrushCircle;
    }

    public void setDeleteVisible(boolean b) {
        delete_btn.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public int getSequenceSize() {
        return sequenceSize;
    }

    public void setSizeToolVisible(boolean b) {
        sizetoolrl.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Going from disabled to enabled also clears the panel flag and hides the size slider and the
     * delete button. Only the seven main buttons are toggled; the hover buttons keep the state
     * that setupViews gave them.
     */
    public void setEnabled(boolean b) {
        if (b && !this.enabled) {
            panelVisible = false;
            sizetoolrl.setVisibility(View.GONE);
            delete_btn.setVisibility(View.GONE);
        }
        this.enabled = b;

        stabilizer_btn.setEnabled(b);
        motion.setEnabled(b);
        sequence.setEnabled(b);
        mask.setEnabled(b);
        eraser_btn.setEnabled(b);
        select_btn.setEnabled(b);
        zoom_btn.setEnabled(b);
    }

    public boolean isPanelVisible() {
        return panelVisible;
    }

    /**
     * The flag changes first and the listener, if one is set, is told afterwards, so a callback
     * that reads isPanelVisible sees the new value.
     */
    public void hidePanel() {
        panelVisible = false;
        if (listener != null) {
            listener.onPanelHidden();
        }
    }

    public void showPanel() {
        panelVisible = true;
        if (listener != null) {
            listener.onPanelShown();
        }
    }

    /**
     * Rebinds every view from the stored Activity and rebuilds the paints and a fresh Brush. It
     * then returns to a neutral state: all tool buttons disabled, the delete button and size
     * slider hidden, and the panel flag false. The Activity must already be set, as getInstance
     * does.
     */
    public void setupViews() {
        brush = new Brush();

        detailsTop = activity.findViewById(R.id.detalhesTopo);
        detailsTop.setVisibility(View.GONE);

        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setFilterBitmap(true);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(0xFFFFFFFF);
        rectPaint.setStrokeWidth(strokeWidth);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setFilterBitmap(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(0xFFFFFFFF);
        circlePaint.setStrokeWidth(strokeWidth);
        brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushPaint.setFilterBitmap(true);
        brushPaint.setStyle(Paint.Style.FILL);
        brushPaint.setAlpha(brush.getAlpha());


        brushPaint.setColor(brush.getColor());
        motion = activity.findViewById(R.id.btMovimento);
        motion.setEnabled(false);
        motion.setOnClickListener(this);

        motion_btn_hover = activity.findViewById(R.id.btMovimento_hover);
        motion_btn_hover.setEnabled(false);
        motion_btn_hover.setOnClickListener(this);


        sequence = activity.findViewById(R.id.btMovSequence);
        sequence.setEnabled(false);
        sequence.setOnClickListener(this);

        sequence_btn_hover = activity.findViewById(R.id.btMovSequence_hover);
        sequence_btn_hover.setEnabled(false);
        sequence_btn_hover.setOnClickListener(this);

        select_btn = activity.findViewById(R.id.btSelect);
        select_btn.setEnabled(false);
        select_btn.setOnClickListener(this);

        select_btn_hover = activity.findViewById(R.id.btSelect_hover);
        select_btn_hover.setEnabled(false);
        select_btn_hover.setOnClickListener(this);

        zoom_btn = activity.findViewById(R.id.btZoom);
        zoom_btn.setEnabled(false);
        zoom_btn.setOnClickListener(this);

        zoom_btn_hover = activity.findViewById(R.id.btZoom_hover);
        zoom_btn_hover.setEnabled(false);
        zoom_btn_hover.setOnClickListener(this);

        stabilizer_btn = activity.findViewById(R.id.btEstabilizar);
        stabilizer_btn.setEnabled(false);
        stabilizer_btn.setOnClickListener(this);

        stabilizer_btn_hover = activity.findViewById(R.id.btEstabilizar_hover);
        stabilizer_btn_hover.setEnabled(false);
        stabilizer_btn_hover.setOnClickListener(this);

        mask = activity.findViewById(R.id.btMask);
        mask.setEnabled(false);
        mask.setOnClickListener(this);

        mask_btn_hover = activity.findViewById(R.id.btMask_hover);
        mask_btn_hover.setEnabled(false);
        mask_btn_hover.setOnClickListener(this);



        eraser_btn = activity.findViewById(R.id.btApagarMascara);
        eraser_btn.setEnabled(false);
        eraser_btn.setOnClickListener(this);

        eraser_btn_hover = activity.findViewById(R.id.btApagarMascara_hover);
        eraser_btn_hover.setEnabled(false);
        eraser_btn_hover.setOnClickListener(this);

        // Button size scales from a 1080×1920 design, using width × 166 / 1080 and height × 132 /
        // 1920 in integer math with the multiply first; a 720×1280 screen gives 110×88 pixels.
        LinearLayout.LayoutParams lps =
                new LinearLayout.LayoutParams(activity.getResources().getDisplayMetrics().widthPixels * 166 /1080, activity.getResources().getDisplayMetrics().heightPixels * 132 /1920);

        lps.setMargins(5,5,5,5);

        mask.setLayoutParams(lps);
        zoom_btn.setLayoutParams(lps);
        eraser_btn.setLayoutParams(lps);
        motion.setLayoutParams(lps);

        // Same size as lps, but with a 15-pixel left margin instead of 5 for these three buttons.
        LinearLayout.LayoutParams lpss =
                new LinearLayout.LayoutParams(activity.getResources().getDisplayMetrics().widthPixels * 166 /1080, activity.getResources().getDisplayMetrics().heightPixels * 132 /1920);

        lpss.setMargins(15,5,5,5);

        sequence.setLayoutParams(lpss);
        stabilizer_btn.setLayoutParams(lpss);
        select_btn.setLayoutParams(lpss);


        delete_btn = activity.findViewById(R.id.btDelete);
        delete_btn.setVisibility(View.GONE);
        delete_btn.setOnClickListener(this);

        // The delete button is 84/1080 of the width by 84/1920 of the height, pinned to the bottom
        // right with 30-pixel margins.
        RelativeLayout.LayoutParams lpdi =
                new RelativeLayout.LayoutParams(activity.getResources().getDisplayMetrics().widthPixels * 84 /1080, activity.getResources().getDisplayMetrics().heightPixels * 84 /1920);
        lpdi.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpdi.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpdi.rightMargin = 30;
        lpdi.bottomMargin = 30;
        delete_btn.setLayoutParams(lpdi);


        sizeSeekBar = activity.findViewById(R.id.seekTamanhoPincel);
        sizeSeekBar.setOnSeekBarChangeListener(new SizeSeekListener());
        sizetoolrl = activity.findViewById(R.id.subToolTamMascara);

        sizetoolrl.setVisibility(View.GONE);
        brush.clear();
        // The overlay alpha starts at 150, the transparency drawOverlay uses to tint the mask over
        // a frame.
        brush.setAlpha(brushAlpha);
        panelVisible = false;
    }

    public static void reset() {
    }

    /**
     * Every click first hides the size slider and the delete button. The matching case then
     * presses its button, switches maskToolsView, clears the point selection (zoom keeps it),
     * hides the panel, sets mode and tells the listener. The delete button keeps the current mode,
     * and views not matched by id, such as the hover buttons, set mode 0.
     */
    @Override
    public void onClick(View v) {
        sizetoolrl.setVisibility(View.GONE);
        delete_btn.setVisibility(View.GONE);
        clicked = false;
        switch (v.getId()) {
            case R.id.btApagarMascara:
                unpress();
                eraser_btn.setBackgroundResource(R.drawable.eraser_pressed);
                ALSHDVPR_JavaActivity.maskToolsView.setVisibility(View.VISIBLE);
                clearPoints();
                hidePanel();
                clicked = true;
                mode = 6;
                sizetoolrl.setVisibility(View.VISIBLE);
                // setMax comes before setProgress so the new progress is not clamped by the
                // previous range. A programmatic setProgress reports fromUser false, so
                // SizeSeekListener ignores it; brush 20 shows as progress 17.
                sizeSeekBar.setMax(97);
                sizeSeekBar.setProgress(brushSize - 3);
                listener.onEraserSelected();
                listener.onBrushChanged(getBrushSize(), createCursorBitmap());

                break;
            case R.id.btDelete:
                hidePanel();
                listener.onDeleteSelected();
                break;
            case R.id.btEstabilizar:
                clearPoints();
                unpress();
                stabilizer_btn.setBackgroundResource(R.drawable.stabilize_pressed);
                ALSHDVPR_JavaActivity.maskToolsView.setVisibility(View.GONE);
                hidePanel();
                mode = 2;
                listener.onStabilizeSelected();
                break;
            case R.id.btMask:
                unpress();
                ALSHDVPR_JavaActivity.maskToolsView.setVisibility(View.VISIBLE);
                mask.setBackgroundResource(R.drawable.mask_pressed);
                clearPoints();
                hidePanel();
                mode = 3;
                sizetoolrl.setVisibility(View.VISIBLE);
                sizeSeekBar.setMax(97);
                sizeSeekBar.setProgress(brushSize - 3);
                listener.onMaskSelected();
                listener.onBrushChanged(getBrushSize(), createCursorBitmap());
                break;
            case R.id.btMovSequence:

                clearPoints();
                unpress();
                sequence.setBackgroundResource(R.drawable.sequence_pressed);
                hidePanel();
                mode = 5;
                sizetoolrl.setVisibility(View.VISIBLE);
                // Slider range 0..216 maps to sequence lengths 24..240, with the default 64 at
                // progress 40. Setting the max first matters here because 216 exceeds the brush
                // range of 97.
                sizeSeekBar.setMax(MAX_SIZE - MIN_SIZE);
                sizeSeekBar.setProgress(sequenceSize - MIN_SIZE);
                listener.onSequenceSelected();
                listener.onSizeChanged(sequenceSize, createSequenceBitmap());
                break;
            case R.id.btMovimento:
                clearPoints();
                unpress();
                ALSHDVPR_JavaActivity.maskToolsView.setVisibility(View.GONE);
                motion.setBackgroundResource(R.drawable.motion_pressed);
                hidePanel();
                mode = 1;
                listener.onMotionSelected();
                break;
            case R.id.btSelect:
                unpress();
                ALSHDVPR_JavaActivity.maskToolsView.setVisibility(View.GONE);
                select_btn.setBackgroundResource(R.drawable.selection_pressed);
                clearPoints();
                hidePanel();
                mode = 4;
                listener.onSelectionSelected();
                break;
            case R.id.btZoom:
                unpress();
                ALSHDVPR_JavaActivity.maskToolsView.setVisibility(View.GONE);
                zoom_btn.setBackgroundResource(R.drawable.zoom_pressed);
                hidePanel();
                mode = 7;
                listener.onZoomSelected();
                break;
            default:
                mode = 0;
                break;
        }
    }

    public void setFlag(boolean flag) {
    }

    /**
     * Callbacks to the editor. onClick and SizeSeekListener call them without a null check, while
     * the panel callbacks are skipped when no listener is set.
     */
    public interface ToolsListener {
        void onCountChanged(int count);
        void onValueChanged(int value);
        void onStabilizeSelected();
        void onMotionSelected();
        void onSequenceSelected();
        void onSelectionSelected();
        void onZoomSelected();
        void onDeleteSelected();
        void onSizeChanged(int value, Bitmap cursor);
        void onMaskSelected();
        void onEraserSelected();
        void onBrushChanged(int size, Bitmap cursor);
        void onPanelHidden();
        void onPanelShown();
    }

    /**
     * Owns the persistent mask bitmap and its canvas, which are always replaced together so that
     * strokes land on the current mask. maskPaint is shared by painting and erasing, and its
     * transfer mode is switched between draws.
     */
    private class Brush {
        private Canvas maskCanvas;
        private Bitmap maskBitmap;
        /**
         * The blur radius is this fraction of the brush radius measured in bitmap pixels.
         */
        private float blurRadius = 0.1f;
        private BlurMaskFilter blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        protected Brush() {
            overlayPaint.setAntiAlias(true);
            overlayPaint.setFilterBitmap(true);
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setAlpha(150);
            // setColor after setAlpha resets alpha to red's full 255, so the overlay alpha is
            // decided by later setAlpha calls.
            overlayPaint.setColor(Color.RED);
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            overlayPaint.setMaskFilter(blurFilter);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setFilterBitmap(true);
            maskPaint.setColor(Color.RED);
            maskPaint.setMaskFilter(blurFilter);
        }

        public int getColor() {
            return overlayPaint.getColor();
        }

        /**
         * Allocates the mask lazily at ALSHDVPR_Anim_control's scaled size. It draws the blurred
         * circle onto a blank output, cuts out whatever the mask already holds with DST_OUT, and
         * only then adds the circle to the mask. Updating the mask first would leave the output
         * empty, because DST_OUT would then remove the whole new circle.
         */
        public Bitmap paintAt(float safeX, float safeY, float scale) {
            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(ALSHDVPR_Anim_control.getScaledWidth(), ALSHDVPR_Anim_control.getScaledHeight(), Bitmap.Config.ARGB_8888);
                maskCanvas = new Canvas(maskBitmap);
            }
            maskPaint.setMaskFilter(getBlurFilter(scale));
            Bitmap outputBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas outputCanvas = new Canvas(outputBitmap);
            // Plain source-over for the first circle, since the previous call may have left
            // DST_OUT or CLEAR on the shared paint.
            maskPaint.setXfermode(null);
            // Brush size is in screen pixels; dividing by scale turns it into mask-bitmap pixels.
            outputCanvas.drawCircle(safeX, safeY, getBrushSize() * (1 / scale), maskPaint);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            outputCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            maskPaint.setXfermode(null);
            maskCanvas.drawCircle(safeX, safeY, getBrushSize() * (1 / scale), maskPaint);
            return outputBitmap;
        }

        public BlurMaskFilter getBlurFilter(float scale) {
            // Blur grows with the brush in bitmap units: brush 20 at scale 2 gives a radius of 10
            // and a blur of 10 × 0.1 = 1.0. scale must be nonzero.
            float relativeSize = getBrushSize() * (1 / scale);
            return new BlurMaskFilter(relativeSize * blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        public void setAlpha(int alpha) {
            overlayPaint.setAlpha(alpha);
        }

        public void setBitmap(Bitmap bitmap) {
            this.maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            maskCanvas = new Canvas(maskBitmap);
        }

        public int getAlpha() {
            return overlayPaint.getAlpha();
        }

        /**
         * Works as the inverse of paintAt. The blurred circle is intersected with the mask by
         * DST_IN to get the pixels about to be removed, then CLEAR wipes that circle from the
         * mask. With no mask there is nothing to erase, so null is returned.
         */
        public Bitmap eraseAt(float safeX, float safeY, float scale) {
            if (maskBitmap == null) {
                return null;
            }
            Bitmap outputBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas outputCanvas = new Canvas(outputBitmap);
            maskPaint.setMaskFilter(getBlurFilter(scale));
            // Reset because the last eraseAt left CLEAR on this shared paint, as in paintAt.
            maskPaint.setXfermode(null);
            outputCanvas.drawCircle(safeX, safeY, getBrushSize() * (1 / scale), maskPaint);

            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            outputCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

            // CLEAR zeroes the pixels under the circle in maskBitmap only; the output computed
            // above is a separate bitmap and keeps its content.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            maskCanvas.drawCircle(safeX, safeY, getBrushSize() * (1 / scale), maskPaint);
            return outputBitmap;
        }

        /**
         * Blends the mask onto the frame using overlayPaint's alpha; nothing is drawn when there
         * is no mask.
         */
        public void drawOverlay(Bitmap outputBitmap) {
            if (maskBitmap != null){
                Canvas outputCanvas = new Canvas(outputBitmap);
                outputCanvas.drawBitmap(maskBitmap, 0, 0, overlayPaint);
            }
        }

        /**
         * After clearing, the next paintAt allocates a blank mask, and eraseAt returns null until
         * that happens.
         */
        public void clear() {
            if (maskBitmap != null) {
                this.maskBitmap = null;
            }
        }
    }

    /**
     * Unselects each point it visits; clearPoints runs it over all animation points.
     */
    class DeselectVisitor implements ALSHDVPR_Anim_control.PointVisitor {
        @Override
        public void accept(ALSHDVPR_Ponto i) {
            i.setSelected(false);
        }
    }

    /**
     * Only user drags change sizes, and the mapping depends on mode. Mask and eraser set brushSize
     * = progress + 3 (progress 17 gives 20) and send a new cursor. Sequence sets sequenceSize = 24
     * + progress (progress 40 gives 64) and sends a new icon. Other modes ignore the slider.
     */
    class SizeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (mode) {
                    case 3: // Mask brush
                        brushSize = progress + 3;
                        listener.onBrushChanged(getBrushSize(), createCursorBitmap());
                        return;
                    case 5:
                        sequenceSize = MIN_SIZE + progress;
                        listener.onSizeChanged(sequenceSize, createSequenceBitmap());
                        return;
                    case 6:
                        brushSize = progress + 3;
                        listener.onBrushChanged(getBrushSize(), createCursorBitmap());
                        return;
                    default:
                        return;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            listener.onSizeChanged(sequenceSize, null);
        }
    }
}
