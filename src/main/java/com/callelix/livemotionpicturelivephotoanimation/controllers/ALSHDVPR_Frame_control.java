/*
 * Renders one animation frame. Moving points are placed by linear interpolation between their
 * start and end. Then only triangles with at least one moving vertex are warped onto a new bitmap
 * of the mesh's size, which leaves the fixed areas to the still layer. getAlpha gives each of two
 * layers half a cycle apart a complementary blending weight.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.callelix.livemotionpicturelivephotoanimation.Delaunay.ALSHDVPR_Delaunay;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_TriBitmap;

/**
 * Draws the moving part of the mesh at a time of the animation's cycle. Shared single instance.
 */
public class ALSHDVPR_Frame_control {

    private static final ALSHDVPR_Frame_control instance = new ALSHDVPR_Frame_control();

    private ALSHDVPR_Frame_control() {
    }

    public static ALSHDVPR_Frame_control getInstance() {
        return instance;
    }

    /**
     *  - NOVA IMAGEM COM OS TRIANGULOS QUE SE MOVEM, COM CADA PONTO EM inicio + (fim - inicio) * time / duration
     */
    public Bitmap renderFrame(ALSHDVPR_Delaunay delaunay, float duration, float fps, float time, Bitmap.Config config) {
        Bitmap frame = Bitmap.createBitmap(delaunay.getBitmap().getWidth(), delaunay.getBitmap().getHeight(), config);
        // progress runs from 0 to 1 over one cycle. At time 750 of a 1500 duration, a point moving
        // from x 0 to 100 is placed at 50.
        float progress = time / duration;
        for (ALSHDVPR_Ponto p : delaunay.getPoints()) {
            // Points are moved in place, so the triangles drawn next see the new positions. Fixed
            // points keep their positions.
            if (!p.isFixed()) {
                p.setPosition(p.getInitialX() + (p.getFinalX() - p.getInitialX()) * progress,
                        p.getInitialY() + (p.getFinalY() - p.getInitialY()) * progress);
            }
        }
        Canvas canvas = new Canvas(frame);
        for (ALSHDVPR_TriBitmap tri : delaunay.getTriangles()) {
            // Fully fixed triangles are skipped. Their pixels stay unset in this frame.
            if (!tri.isFixed()) {
                tri.draw(canvas, config);
            }
        }
        return frame;
    }

    /**
     * The cross-fade weight of a layer, 0 at the cycle's start and end and 255 at its middle. A
     * layer half a cycle away gets 255 minus it, so two such layers always add up to 255.
     */
    public int getAlpha(float duration, float time) {
        // In whole milliseconds, so that the two layers' float times give exactly complementary
        // weights.
        int half = Math.round(duration) / 2;
        // Example: duration 2000 and time 2500 give t = 500, half = 1000 and weight 128. The layer
        // at 3500 gives t = 1500 and weight 255 - 128 = 127.
        int t = Math.round(time) % Math.round(duration);
        if (t < half) {
            return Math.round(255f * t / half);
        }
        return 255 - Math.round(255f * (t - half) / half);
    }
}
