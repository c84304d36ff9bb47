/*
 * Drives a project's animation. loadProject resizes the project image so its longer side is 800
 * pixels and feeds the project's points into a new ALSHDVPR_Delaunay mesh, which the editing
 * methods then query, add to and remove from. renderFrame draws an editing preview. startAnimation
 * runs a CountDownTimer that every 33 ms asks ALSHDVPR_Frame_control for two frames half a cycle
 * apart, cross-fades them and hands the result to the FrameListener. One static instance is
 * shared, and getOrCreate must run before getInstance, getScaledWidth or getScaledHeight, which
 * read it without a null check.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.CountDownTimer;

import com.callelix.livemotionpicturelivephotoanimation.Delaunay.ALSHDVPR_Delaunay;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Projecto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_TriBitmap;

import java.util.LinkedList;
import java.util.List;

public class ALSHDVPR_Anim_control {
    /**
     *  - DURAÇÃO DA ANIMAÇÃO
     */
    public int duration = 10000; // ms

    /**
     *  - IMAGEM SOBREPOSTA A CADA FRAME
     */
    Bitmap composite;

    /**
     *  - CONTROLDOR DE FRAME
     */
    private ALSHDVPR_Frame_control frameControl;
    /**
     * The project image resized so its longer side is 800 pixels; the mesh, the previews and every
     * animation frame use its size.
     */
    private Bitmap scaledBitmap;

    /**
     *  - IMAGEM DO PROJECTO
     */
    public ALSHDVPR_Projecto project;

    /**
     *  -> DELAUNAY
     */
    private ALSHDVPR_Delaunay delaunay;

    /**
     *  -> TIMER
     */
    private CountDownTimer timer;

    /**
     *  - INSTANCIA DESTA CLASSE
     */
    private static ALSHDVPR_Anim_control instance;

    /**
     * loadProject runs first, so the mesh exists before the frame controller and paint are set up.
     * SRC_IN keeps drawn pixels only where the target already has alpha.
     */
    private ALSHDVPR_Anim_control(ALSHDVPR_Projecto project){
        loadProject(project);

        this.frameControl = ALSHDVPR_Frame_control.getInstance();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public static ALSHDVPR_Anim_control getInstance() {
        return instance;
    }

    public static ALSHDVPR_Anim_control getOrCreate(ALSHDVPR_Projecto project){
        // The first call builds the instance; later calls keep it and load the new project, which
        // replaces the mesh.
        if(instance == null){
            instance = new ALSHDVPR_Anim_control(project);
        }else{
            instance.loadProject(project);
        }
        return instance;
    }

    private void loadProject(ALSHDVPR_Projecto project){
        this.project = project;
        float width = project.getSourceBitmap().getWidth();
        float height = project.getSourceBitmap().getHeight();
        // For example, a 1600x1200 image gives scale 800/1600 = 0.5 and an 800x600 copy; a 600x900
        // image gives 800/900, about 0.889, and 533x800.
        float scale = width > height ? 800f / width : 800f / height;

        scaledBitmap = Bitmap.createScaledBitmap(project.getSourceBitmap(), Math.round(width * scale), Math.round(height * scale), true);
        // The previous mesh is released before it is replaced, so loading another project frees
        // its triangles.
        if(delaunay != null) delaunay.release();
        delaunay = new ALSHDVPR_Delaunay(scaledBitmap);
        for(ALSHDVPR_Ponto ponto : project.getPoints()){
            // Points are inserted in project order, and each addPoint refines the mesh left by the
            // earlier ones.
            delaunay.addPoint(ponto.scaled(1.f / (project.getScale())));
        }
    }

    /**
     *  - LARGURA DA IMAGEM REDIMENSIONADA
     */
    public static int getScaledWidth(){
        // Throws a NullPointerException if no instance has been created yet; getScaledHeight
        // behaves the same way.
        return instance.scaledBitmap.getWidth();
    }

    /**
     *  - ALTURA DA IMAGEM REDIMENSIONADA
     */
    public static int getScaledHeight(){
        return instance.scaledBitmap.getHeight();
    }

    /**
     * //TODO canvas - desenhar a matriz delaunay
     */
    private Canvas canvas;

    /**
     * //TODO paint - A caneta a ser usada desenhar na tela
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Bitmap renderFrame(boolean showTriangles, float scale) {

        // A mutable ARGB_8888 copy, so the drawing below never touches scaledBitmap.
        Bitmap render = this.scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Non-fixed points go back to their starting positions before drawing, so the preview does
        // not show them mid-animation.
        delaunay.updatePoints();

        canvas = new Canvas(render);

        if(showTriangles){
            for(ALSHDVPR_TriBitmap tri : delaunay.getTriangles()){
                tri.drawOutline(canvas, scale);
            }
        }
        // Non-fixed points get their path drawn before the point itself, so the marker sits on top
        // of the path.
        for(ALSHDVPR_Ponto ponto : delaunay.getPoints()){
            if(!ponto.isFixed()) {
                ponto.drawPath(canvas, 255, scale);
            }
            ponto.draw(canvas, 255, scale);
        }
        // The selected point is drawn last so it stays above the others, whether or not it is in
        // the mesh.
        if(selectedPoint != null){
            selectedPoint.draw(canvas, 255, scale);
        }
        return render;
    }

    public void setDuration(int duration){
        this.duration = duration;
    }

    /**
     * //TODO stop - A função par parar a mudanca de frames
     */
    public void stop(Context context){
        // Cancelling stops both further ticks and the restart in onFinish.
        if(timer != null)
            timer.cancel();
        delaunay.release();
    }

    public void removePoints(List<ALSHDVPR_Ponto> removedPoints){
        delaunay.removePoints(removedPoints);
    }

    public interface PointVisitor{
        void accept(ALSHDVPR_Ponto ponto);
    }

    public interface FrameListener{
        void onFrameReady(Bitmap bitmap);
    }

    private FrameListener frameListener = null;

    public void setFrameListener(FrameListener listener){
        this.frameListener = listener;
    }

    public void forEachPoint(PointVisitor visitor){
        List<ALSHDVPR_Ponto> points = delaunay.getPoints();
        for(ALSHDVPR_Ponto point : points){
            visitor.accept(point);
        }
    }

    public boolean containsPoint(ALSHDVPR_Ponto originalPoint){
        List<ALSHDVPR_Ponto> points = delaunay.getPoints();
        for(ALSHDVPR_Ponto point : points){
            // Matching uses equals, so the result follows ALSHDVPR_Ponto's own equality and not
            // object identity.
            if(point.equals(originalPoint)){
                return true;
            }
        }
        return false;
    }

    /**
     *  - INICIA A ANIMACAO; AO TERMINAR, RECOMECA
     */
    public void startAnimation() {

        // Any running timer is cancelled first so only one loop ticks at a time; onFinish also
        // comes back through here.
        if (timer != null) {
            timer.cancel();
        }


        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // The mesh now takes its texture from the scaled image cut out by the brush bitmap, and
        // render draws the fixed triangles from that texture.
        delaunay.replaceBitmap(
                ALSHDVPR_Utils.cutOut(
                        scaledBitmap,
                        ALSHDVPR_Tools_control.getBrushBitmap(),
                        config
                )
        );
        Bitmap render = delaunay.render(Bitmap.Config.ARGB_8888);

        // The brush mask applied to the scaled image gives a layer that is drawn over the rendered
        // triangles into renderWithTorso.
        Bitmap rendTorso = ALSHDVPR_Utils.applyMask(
                scaledBitmap,
                ALSHDVPR_Tools_control.getBrushBitmap(),
                Bitmap.Config.ARGB_4444
        );

        Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap renderWithTorso = Bitmap.createBitmap(render);
        Canvas tmpCanvas = new Canvas(renderWithTorso);
        tmpCanvas.drawBitmap(rendTorso, 0, 0, layerPaint);

        // This bitmap starts as a copy of scaledBitmap and becomes output. Each tick draws over it
        // in place, and the listener receives this same object every time.
        this.composite = Bitmap.createBitmap(
                scaledBitmap.getWidth(),
                scaledBitmap.getHeight(),
                config
        );
        Canvas canvas = new Canvas(this.composite);
        canvas.drawBitmap(scaledBitmap, 0f, 0f, layerPaint);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);

        // O canvas desenha na imagem de saida; a sobreposicao passa a ser o render com o torso
        Bitmap output = this.composite;
        // From here the composite field is renderWithTorso, which onTick lays over both frames.
        // The canvas used in onTick is the local one drawing into output, not the canvas field.
        this.composite = renderWithTorso;

        // Ticks every 33 ms, about 30 per second, for duration milliseconds; then onFinish sets
        // everything up again.
        timer = new CountDownTimer(duration, 33){
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed time in the cycle: with duration 10000 and 7000 ms left, time is 3000.
                final float time = duration - millisUntilFinished;
                Bitmap first = frameControl.renderFrame(
                        delaunay,
                        duration,
                        30f,
                        time,
                        config
                );
                // The second frame runs half a cycle ahead and wraps around: time 3000 gives 8000,
                // and time 7000 gives (5000 + 7000) % 10000 = 2000.
                float time2 = (duration / 2f + time) % duration;
                Bitmap second = frameControl.renderFrame(
                        delaunay,
                        duration,
                        30f,
                        time2,
                        config
                );
                // Draw first frame
                paint.setAlpha(frameControl.getAlpha(duration, time));
                // Each frame is blended with the alpha getAlpha gives for its own time, so the two
                // cross-fade. Nothing clears output between ticks, so each tick paints over the
                // previous one.
                canvas.drawBitmap(first, 0f, 0f, paint);
                // Draw second frame
                paint.setAlpha(frameControl.getAlpha(duration, time2));
                canvas.drawBitmap(second, 0f, 0f, paint);
                // The torso overlay is drawn last so it stays on top of both moving frames.
                canvas.drawBitmap(composite, 0, 0, layerPaint);

                if(frameListener != null){
                    frameListener.onFrameReady(output);
                }
            }

            @Override
            public void onFinish() {
                // Rebuilds the cut-out, the mask and the timer, so a different brush bitmap from
                // ALSHDVPR_Tools_control is picked up at the start of each cycle.
                startAnimation();
            }
        }.start();
    }

    /**
     * Drawn by renderFrame on top of the mesh points; when null, nothing extra is drawn.
     */
    private ALSHDVPR_Ponto selectedPoint;

    public void setSelectedPoint(ALSHDVPR_Ponto selectedPoint) {
        this.selectedPoint = selectedPoint;
    }

    public void addPoint(ALSHDVPR_Ponto point){
        // Goes straight into the mesh without scaling, unlike the project points in loadProject.
        delaunay.addPoint(point);
    }

    public List<ALSHDVPR_Ponto> getMarkedPoints(){
        // A new list on each call, so changing it does not touch the mesh.
        List<ALSHDVPR_Ponto> marked = new LinkedList<>();
        for(ALSHDVPR_Ponto point : delaunay.getPoints()){
            if(point.isMarked()){
                marked.add(point);
            }
        }
        return marked;
    }

    public boolean hasMarkedPoints(){
        for(ALSHDVPR_Ponto point : delaunay.getPoints()){
            if(point.isMarked()){
                return true;
            }
        }
        return false;
    }

    public void removeMarkedPoints(){
        // Goes through ALSHDVPR_Delaunay.removePoints, which rebuilds the whole mesh from the
        // points that remain.
        removePoints(getMarkedPoints());
    }
}
