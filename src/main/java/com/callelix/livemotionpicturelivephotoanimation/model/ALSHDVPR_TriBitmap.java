/*
 * Triangles hold references to shared points, so moving a point reshapes every triangle that uses
 * it. contains, circumcircleContains, getSharedEdge and getOppositeAngle are the standard tests of
 * a Delaunay triangulation, and all read current positions. draw textures the triangle with the
 * bitmap through an affine matrix from initial to current positions. createInitialTriangles seeds
 * a mesh with two triangles over the picture's corners.
 */
package com.callelix.livemotionpicturelivephotoanimation.model;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

/**
 * A triangle of three shared points over the source bitmap. It draws the part of the bitmap under
 * its vertices' initial positions onto their current positions.
 */
public class ALSHDVPR_TriBitmap {

    /**
     *  - TAMANHO DO TRACO DOS CONTORNOS TRACEJADOS, NA TELA
     */
    public static float dashLength = 10f;

    /**
     * Shared by all triangles. drawOutline resets its width and dash pattern on every call.
     */
    private static final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
    }

    private final ALSHDVPR_Ponto vertexA;
    private final ALSHDVPR_Ponto vertexB;
    private final ALSHDVPR_Ponto vertexC;
    private Bitmap bitmap;
    /**
     * Carries a BitmapShader over bitmap. It is null after release, and draw then does nothing.
     */
    private Paint paint;

    public ALSHDVPR_TriBitmap(Bitmap bitmap, ALSHDVPR_Ponto a, ALSHDVPR_Ponto b, ALSHDVPR_Ponto c) {
        this.vertexA = a;
        this.vertexB = b;
        this.vertexC = c;
        setBitmap(bitmap);
    }

    /**
     *  - DOIS TRIANGULOS SOBRE OS QUATRO CANTOS FIXOS DA IMAGEM
     */
    public static List<ALSHDVPR_TriBitmap> createInitialTriangles(Bitmap bitmap) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // The corners are anchors, so both seed triangles are fixed. They split along the top-left
        // to bottom-right diagonal.
        ALSHDVPR_Ponto topLeft = new ALSHDVPR_Ponto(0, 0);
        ALSHDVPR_Ponto topRight = new ALSHDVPR_Ponto(width, 0);
        ALSHDVPR_Ponto bottomRight = new ALSHDVPR_Ponto(width, height);
        ALSHDVPR_Ponto bottomLeft = new ALSHDVPR_Ponto(0, height);
        List<ALSHDVPR_TriBitmap> triangles = new ArrayList<>();
        // Both triangles hold the same topLeft and bottomRight objects, so getSharedEdge finds
        // that diagonal between them.
        triangles.add(new ALSHDVPR_TriBitmap(bitmap, topLeft, topRight, bottomRight));
        triangles.add(new ALSHDVPR_TriBitmap(bitmap, topLeft, bottomRight, bottomLeft));
        return triangles;
    }

    public ALSHDVPR_Ponto getVertexA() {
        return vertexA;
    }

    public ALSHDVPR_Ponto getVertexB() {
        return vertexB;
    }

    public ALSHDVPR_Ponto getVertexC() {
        return vertexC;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // CLAMP repeats the edge pixels wherever a warp samples just outside the bitmap.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    /**
     * Drops the bitmap and its shader; setBitmap makes the triangle drawable again.
     */
    public void release() {
        bitmap = null;
        paint = null;
    }

    /**
     * The triangles whose three vertices are fixed never move: they belong to the still layer.
     */
    public boolean isFixed() {
        return vertexA.isFixed() && vertexB.isFixed() && vertexC.isFixed();
    }

    private boolean has(ALSHDVPR_Ponto p) {
        // Compares identity, because Ponto keeps Object equality. Two objects with equal
        // coordinates are still different vertices.
        return p == vertexA || p == vertexB || p == vertexC;
    }

    private ALSHDVPR_Ponto[] vertices() {
        return new ALSHDVPR_Ponto[]{vertexA, vertexB, vertexC};
    }

    private static double cross(ALSHDVPR_Ponto o, ALSHDVPR_Ponto p, ALSHDVPR_Ponto q) {
        // Twice the signed area of o, p and q. Its sign tells which side of line o-p q lies on,
        // and it is zero when q lies on the line. The arithmetic is done in doubles.
        return ((double) p.getX() - o.getX()) * ((double) q.getY() - o.getY())
                - ((double) p.getY() - o.getY()) * ((double) q.getX() - o.getX());
    }

    /**
     * True inside the triangle and on its edges.
     */
    public boolean contains(ALSHDVPR_Ponto p) {
        double d1 = cross(vertexA, vertexB, p);
        double d2 = cross(vertexB, vertexC, p);
        double d3 = cross(vertexC, vertexA, p);
        // The point is inside when no two signs disagree, whichever winding the triangle has. A
        // point on edge AB has d1 = 0 and still counts as inside.
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    public boolean hasEdge(ALSHDVPR_Ponto p, ALSHDVPR_Ponto q) {
        // p != q makes an edge from a point to itself false.
        return p != q && has(p) && has(q);
    }

    public ALSHDVPR_VerticeModel getSharedEdge(ALSHDVPR_TriBitmap other) {
        List<ALSHDVPR_Ponto> shared = new ArrayList<>();
        for (ALSHDVPR_Ponto v : vertices()) {
            if (other.has(v)) {
                shared.add(v);
            }
        }
        // Exactly two shared vertices form an edge. Sharing one vertex or none gives null.
        return shared.size() == 2 ? new ALSHDVPR_VerticeModel(shared.get(0), shared.get(1)) : null;
    }

    public ALSHDVPR_Ponto getOppositeVertex(ALSHDVPR_VerticeModel edge) {
        for (ALSHDVPR_Ponto v : vertices()) {
            // Returns the first vertex that is neither end of the edge.
            if (v != edge.start && v != edge.end) {
                return v;
            }
        }
        return null;
    }

    /**
     * The angle, in radians, at the vertex opposite the edge: pi when that vertex lies on the edge.
     */
    public double getOppositeAngle(ALSHDVPR_VerticeModel edge) {
        ALSHDVPR_Ponto o = getOppositeVertex(edge);
        double ux = edge.start.getX() - o.getX();
        double uy = edge.start.getY() - o.getY();
        double vx = edge.end.getX() - o.getX();
        double vy = edge.end.getY() - o.getY();
        // atan2 of the absolute cross product and the dot product gives the unsigned angle in [0,
        // pi]. Example: o at the origin with ends (1,0) and (0,1) gives atan2(1, 0) = pi/2.
        return Math.atan2(Math.abs(ux * vy - uy * vx), ux * vx + uy * vy);
    }

    /**
     * True when p lies strictly inside the circle through the three vertices; a flat triangle has
     * no such circle.
     */
    public boolean circumcircleContains(ALSHDVPR_Ponto p) {
        double ax = vertexA.getX(), ay = vertexA.getY();
        double bx = vertexB.getX(), by = vertexB.getY();
        double cx = vertexC.getX(), cy = vertexC.getY();
        // d is zero exactly when the three vertices are collinear, and then no circumcentre
        // exists.
        double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
        if (d == 0) {
            return false;
        }
        double a2 = ax * ax + ay * ay, b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
        // (ux, uy) is the circumcentre, the point equally distant from all three vertices.
        double ux = (a2 * (by - cy) + b2 * (cy - ay) + c2 * (ay - by)) / d;
        double uy = (a2 * (cx - bx) + b2 * (ax - cx) + c2 * (bx - ax)) / d;
        double radius2 = (ax - ux) * (ax - ux) + (ay - uy) * (ay - uy);
        double distance2 = (p.getX() - ux) * (p.getX() - ux) + (p.getY() - uy) * (p.getY() - uy);
        // The 1e-9 relative margin makes points on the circle, or within rounding of it, count as
        // outside. For example, a rectangle's fourth corner lies on the circle through the other
        // three and gives false.
        return distance2 < radius2 * (1 - 1e-9);
    }

    private Path path() {
        Path path = new Path();
        path.moveTo(vertexA.getX(), vertexA.getY());
        path.lineTo(vertexB.getX(), vertexB.getY());
        path.lineTo(vertexC.getX(), vertexC.getY());
        path.close();
        return path;
    }

    /**
     *  - DESENHA A IMAGEM DAS POSICOES INICIAIS NAS POSICOES ATUAIS (MAPA AFIM)
     */
    public void draw(Canvas canvas, Bitmap.Config config) {
        if (paint == null) {
            return;
        }
        float[] initial = {vertexA.getInitialX(), vertexA.getInitialY(), vertexB.getInitialX(), vertexB.getInitialY(), vertexC.getInitialX(), vertexC.getInitialY()};
        float[] current = {vertexA.getX(), vertexA.getY(), vertexB.getX(), vertexB.getY(), vertexC.getX(), vertexC.getY()};
        // setPolyToPoly with 3 points fits the affine map that sends each initial vertex to its
        // current one. Used as the shader's local matrix, it carries the bitmap pixels under the
        // initial triangle onto the current one.
        Matrix matrix = new Matrix();
        // A flat triangle has no affine map and covers no pixels.
        if (!matrix.setPolyToPoly(initial, 0, current, 0, 3)) {
            return;
        }
        paint.getShader().setLocalMatrix(matrix);
        // Only the current triangle's path is filled, so the warped bitmap appears nowhere else.
        canvas.drawPath(path(), paint);
    }

    public void drawOutline(Canvas canvas, float scale) {
        // Width and dashes are divided by scale so they stay 1.5 and dashLength screen px at any
        // zoom.
        outlinePaint.setStrokeWidth(1.5f / scale);
        outlinePaint.setPathEffect(new DashPathEffect(new float[]{dashLength / scale, dashLength / scale}, 0));
        canvas.drawPath(path(), outlinePaint);
    }
}
