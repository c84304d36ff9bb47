/*
 * Checks that the Delaunay mesh over a picture stays a valid triangulation as points are added and
 * removed. The helper requires that every triangle has positive area, that no triangle's
 * circumcircle contains any mesh vertex, and that the areas sum to the picture's area. A rectangle
 * split by one diagonal gives two triangles, and each point inside adds two more, so 2 + 2·inside
 * triangles are expected.
 */
package com.callelix.livemotionpicturelivephotoanimation.Delaunay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_TriBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ALSHDVPR_DelaunayTest {

    private static final int WIDTH = 200, HEIGHT = 100;

    private static double area(ALSHDVPR_TriBitmap t) {
        ALSHDVPR_Ponto a = t.getVertexA(), b = t.getVertexB(), c = t.getVertexC();
        // Half the absolute cross product of AB and AC, e.g. (0,0), (4,0), (0,3) gives |4·3 − 0·0|
        // / 2 = 6.
        return Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX())) / 2;
    }

    /** No vertex inside any triangle's circumcircle, and the triangles tile the picture. */
    private static void assertDelaunayTiling(ALSHDVPR_Delaunay delaunay, int inside) {
        List<ALSHDVPR_Ponto> vertices = new ArrayList<>();
        double total = 0;
        for (ALSHDVPR_TriBitmap t : delaunay.getTriangles()) {
            vertices.addAll(Arrays.asList(t.getVertexA(), t.getVertexB(), t.getVertexC()));
            // The 1e-6 floor rejects flat triangles built from collinear points.
            assertTrue(area(t) > 1e-6);
            total += area(t);
        }
        for (ALSHDVPR_TriBitmap t : delaunay.getTriangles()) {
            for (ALSHDVPR_Ponto p : vertices) {
                assertFalse(t.circumcircleContains(p));
            }
        }
        // The sum must equal 200 · 100 = 20000 within 1e-3.
        assertEquals(WIDTH * HEIGHT, total, 1e-3);
        assertEquals(2 + 2 * inside, delaunay.getTriangles().size());
    }

    @Test
    public void addedPointsKeepTheMeshDelaunay() {
        ALSHDVPR_Delaunay delaunay = new ALSHDVPR_Delaunay(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        // The picture's centre lies on the diagonal that the first two triangles share.
        delaunay.addPoint(new ALSHDVPR_Ponto(WIDTH / 2, HEIGHT / 2));
        Random random = new Random(7);
        for (int i = 0; i < 25; i++) {
            // Seed 7 makes the 25 points repeatable; nextInt keeps them 5 px inside the border,
            // with x in 5..194 and y in 5..94.
            delaunay.addPoint(new ALSHDVPR_Ponto(5 + random.nextInt(WIDTH - 10), 5 + random.nextInt(HEIGHT - 10)));
        }
        // A point outside the picture is kept but leaves the mesh as it is.
        delaunay.addPoint(new ALSHDVPR_Ponto(-30, 50));

        // 27 points are kept (the centre, 25 random ones and the outside one), yet only 26 count
        // as inside.
        assertEquals(27, delaunay.getPoints().size());
        assertDelaunayTiling(delaunay, 26);
    }

    @Test
    public void removingPointsRebuildsTheMesh() {
        ALSHDVPR_Delaunay delaunay = new ALSHDVPR_Delaunay(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        List<ALSHDVPR_Ponto> removed = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Twelve moving points zigzag between y 30 and y 70; those at i = 0, 3, 6 and 9 are
            // removed, which leaves 8.
            ALSHDVPR_Ponto p = new ALSHDVPR_Ponto(10 + i * 15, i % 2 == 0 ? 30 : 70, 12 + i * 15, 50);
            delaunay.addPoint(p);
            if (i % 3 == 0) {
                removed.add(p);
            }
        }
        delaunay.removePoints(removed);

        assertEquals(8, delaunay.getPoints().size());
        for (ALSHDVPR_TriBitmap t : delaunay.getTriangles()) {
            List<ALSHDVPR_Ponto> vertices = Arrays.asList(t.getVertexA(), t.getVertexB(), t.getVertexC());
            for (ALSHDVPR_Ponto p : removed) {
                // No triangle may still use a removed point as a vertex.
                assertFalse(vertices.contains(p));
            }
        }
        assertDelaunayTiling(delaunay, 8);
    }
}
