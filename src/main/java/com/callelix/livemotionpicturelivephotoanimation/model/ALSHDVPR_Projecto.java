/*
 * Holds the source picture with its points and freeze mask, in the picture's own pixel
 * coordinates. The editor fills these before saving, and getScale converts from the 800-px working
 * copy to those coordinates.
 */
package com.callelix.livemotionpicturelivephotoanimation.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture being animated, with its points and freeze mask in the picture's own pixels.
 */
public class ALSHDVPR_Projecto {

    /**
     *  - LADO MAIOR DA COPIA DE TRABALHO
     */
    private static final float WORKING_SIZE = 800f;

    private final String title;
    private final Bitmap sourceBitmap;
    private final List<ALSHDVPR_Ponto> points = new ArrayList<>();
    /**
     * Null when no mask has been set.
     */
    private Bitmap maskBitmap;

    public ALSHDVPR_Projecto(String title, Bitmap sourceBitmap) {
        this.title = title;
        this.sourceBitmap = sourceBitmap;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    /**
     * The size comes from the source bitmap, so a mask scaled to getWidth and getHeight matches it
     * pixel for pixel.
     */
    public int getWidth() {
        return sourceBitmap.getWidth();
    }

    public int getHeight() {
        return sourceBitmap.getHeight();
    }

    /**
     * The moving and fixed points; callers fill this list.
     */
    public List<ALSHDVPR_Ponto> getPoints() {
        return points;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    /**
     * The picture's longer side over 800: 1600x1200 gives 2, so a working-copy point times 2 is a
     * picture point.
     */
    public float getScale() {
        return Math.max(getWidth(), getHeight()) / WORKING_SIZE;
    }
}
