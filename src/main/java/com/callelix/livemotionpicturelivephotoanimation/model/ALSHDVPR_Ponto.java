/*
 * Keeps a vertex's current position apart from its unchanging start and end. Rendering moves x and
 * y with setPosition while the initial and final values stay put, so every frame interpolates from
 * the same ends. The draw methods size their marks as screen constants divided by the view scale,
 * so the marks look the same at any zoom. All of them share one static Paint and set the style,
 * colour and alpha they need before drawing.
 */
package com.callelix.livemotionpicturelivephotoanimation.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A vertex of the mesh. A fixed point (an anchor) stays where it is; a moving point travels from
 * its initial position toward its final one. Points are shared by reference between the mesh's
 * list and its triangles, so equals stays Object's.
 */
public class ALSHDVPR_Ponto {

    /**
     *  - TAMANHOS NA TELA, DIVIDIDOS PELA ESCALA DA VISTA
     */
    private static final float RADIUS = 8f;
    private static final float END_RADIUS = 4f;
    private static final float STROKE = 3f;
    private static final float ARROW_HEAD = 14f;

    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float x;
    private float y;
    private final float initialX;
    private final float initialY;
    private final float finalX;
    private final float finalY;
    private final boolean fixed;
    /**
     * The marked state, reported by isMarked, draws the dot in yellow.
     */
    private boolean selected = false;

    /**
     *  - PONTO FIXO (ANCORA)
     */
    public ALSHDVPR_Ponto(float x, float y) {
        // Anchor: its start and end are the same position.
        this(x, y, x, y, true);
    }

    /**
     *  - PONTO QUE SE MOVE DE (x, y) PARA (x2, y2)
     */
    public ALSHDVPR_Ponto(float x, float y, float x2, float y2) {
        // A moving point starts its current position at (x, y).
        this(x, y, x2, y2, false);
    }

    private ALSHDVPR_Ponto(float x, float y, float x2, float y2, boolean fixed) {
        this.x = x;
        this.y = y;
        this.initialX = x;
        this.initialY = y;
        this.finalX = x2;
        this.finalY = y2;
        this.fixed = fixed;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getInitialX() {
        return initialX;
    }

    public float getInitialY() {
        return initialY;
    }

    public float getFinalX() {
        return finalX;
    }

    public float getFinalY() {
        return finalY;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isMarked() {
        return selected;
    }

    public float distanceTo(ALSHDVPR_Ponto other) {
        return (float) Math.hypot(x - other.x, y - other.y);
    }

    /**
     * The test is inclusive: a point exactly distance away counts as near.
     */
    public boolean isNear(ALSHDVPR_Ponto other, double distance) {
        return distanceTo(other) <= distance;
    }

    /**
     *  - COPIA COM O INICIO E O FIM MULTIPLICADOS POR factor
     */
    public ALSHDVPR_Ponto scaled(float factor) {
        // The copy's current position starts at its scaled initial position. It begins unmarked,
        // whatever this point's mark is.
        return new ALSHDVPR_Ponto(initialX * factor, initialY * factor, finalX * factor, finalY * factor, fixed);
    }

    public void draw(Canvas canvas, int alpha, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? Color.YELLOW : fixed ? Color.BLUE : Color.GREEN);
        paint.setAlpha(alpha);
        // The radius is 8 screen px, so at scale 2 the circle is 4 working px.
        canvas.drawCircle(x, y, RADIUS / scale, paint);
    }

    /**
     *  - SETA DO INICIO AO FIM DE UM PONTO QUE SE MOVE
     */
    public void drawPath(Canvas canvas, int alpha, float scale) {
        drawLine(canvas, alpha, scale);
        // The arrow head is two strokes ARROW_HEAD screen px long, 30 degrees either side of the
        // reversed direction. They use the white stroke paint that drawLine has just set.
        double angle = Math.atan2(finalY - initialY, finalX - initialX);
        float head = ARROW_HEAD / scale;
        Path arrow = new Path();
        arrow.moveTo((float) (finalX - head * Math.cos(angle - Math.PI / 6)), (float) (finalY - head * Math.sin(angle - Math.PI / 6)));
        arrow.lineTo(finalX, finalY);
        arrow.lineTo((float) (finalX - head * Math.cos(angle + Math.PI / 6)), (float) (finalY - head * Math.sin(angle + Math.PI / 6)));
        canvas.drawPath(arrow, paint);
    }

    public void drawLine(Canvas canvas, int alpha, float scale) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE / scale);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        // The line runs from the initial to the final position, not from the current position.
        canvas.drawLine(initialX, initialY, finalX, finalY, paint);
    }

    public void drawPoints(Canvas canvas, int alpha, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        paint.setAlpha(alpha);
        canvas.drawCircle(initialX, initialY, END_RADIUS / scale, paint);
        canvas.drawCircle(finalX, finalY, END_RADIUS / scale, paint);
    }
}
