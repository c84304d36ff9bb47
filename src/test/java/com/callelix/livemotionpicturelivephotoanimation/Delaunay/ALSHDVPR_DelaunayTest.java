package com.callelix.livemotionpicturelivephotoanimation.Delaunay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Anim_control;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Projecto;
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
        return Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX())) / 2;
    }

    /** No vertex inside any triangle's circumcircle, and the triangles tile the picture. */
    private static void assertDelaunayTiling(ALSHDVPR_Delaunay delaunay, int inside) {
        List<ALSHDVPR_Ponto> vertices = new ArrayList<>();
        double total = 0;
        for (ALSHDVPR_TriBitmap t : delaunay.getTriangles()) {
            vertices.addAll(Arrays.asList(t.getVertexA(), t.getVertexB(), t.getVertexC()));
            assertTrue(area(t) > 1e-6);
            total += area(t);
        }
        for (ALSHDVPR_TriBitmap t : delaunay.getTriangles()) {
            for (ALSHDVPR_Ponto p : vertices) {
                assertFalse(t.circumcircleContains(p));
            }
        }
        assertEquals(WIDTH * HEIGHT, total, 1e-3);
        assertEquals(2 + 2 * inside, delaunay.getTriangles().size());
    }

    @Test
    public void addedPointsKeepTheMeshDelaunay() {
        ALSHDVPR_Delaunay delaunay = new ALSHDVPR_Delaunay(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        Random random = new Random(7);
        for (int i = 0; i < 25; i++) {
            delaunay.addPoint(new ALSHDVPR_Ponto(5 + random.nextInt(WIDTH - 10), 5 + random.nextInt(HEIGHT - 10)));
        }
        // A point on an edge that two triangles share splits both of them.
        ALSHDVPR_TriBitmap t = delaunay.getTriangles().get(0);
        ALSHDVPR_Ponto onEdge = null;
        for (ALSHDVPR_Ponto[] edge : new ALSHDVPR_Ponto[][]{{t.getVertexA(), t.getVertexB()}, {t.getVertexB(), t.getVertexC()}, {t.getVertexC(), t.getVertexA()}}) {
            boolean border = edge[0].getX() == edge[1].getX() && (edge[0].getX() == 0 || edge[0].getX() == WIDTH)
                    || edge[0].getY() == edge[1].getY() && (edge[0].getY() == 0 || edge[0].getY() == HEIGHT);
            if (!border) {
                onEdge = new ALSHDVPR_Ponto((edge[0].getX() + edge[1].getX()) / 2, (edge[0].getY() + edge[1].getY()) / 2);
            }
        }
        delaunay.addPoint(onEdge);
        // A point outside the picture is kept but leaves the mesh as it is.
        delaunay.addPoint(new ALSHDVPR_Ponto(-30, 50));

        assertEquals(27, delaunay.getPoints().size());
        assertDelaunayTiling(delaunay, 26);
    }

    @Test
    public void removingPointsRebuildsTheMesh() {
        ALSHDVPR_Delaunay delaunay = new ALSHDVPR_Delaunay(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        List<ALSHDVPR_Ponto> removed = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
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
                assertFalse(vertices.contains(p));
            }
        }
        assertDelaunayTiling(delaunay, 8);
    }

    @Test
    public void markedPointsFollowSelection() {
        ALSHDVPR_Projecto project = new ALSHDVPR_Projecto("t", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        ALSHDVPR_Ponto anchor = new ALSHDVPR_Ponto(100, 100);
        ALSHDVPR_Ponto mover = new ALSHDVPR_Ponto(200, 150, 220, 150);
        project.getPoints().addAll(Arrays.asList(anchor, mover));
        ALSHDVPR_Anim_control anim = ALSHDVPR_Anim_control.getOrCreate(project);
        // The project's points are in picture pixels; the working copy is 800 px wide.
        List<ALSHDVPR_Ponto> working = delaunayPoints(anim);
        assertEquals(400, working.get(1).getX(), 1e-3);
        assertFalse(anim.hasMarkedPoints());

        working.get(0).setSelected(true);
        assertTrue(anim.hasMarkedPoints());
        assertEquals(Arrays.asList(working.get(0)), anim.getMarkedPoints());

        anim.removeMarkedPoints();
        assertEquals(Arrays.asList(working.get(1)), delaunayPoints(anim));
        assertFalse(anim.hasMarkedPoints());
    }

    private static List<ALSHDVPR_Ponto> delaunayPoints(ALSHDVPR_Anim_control anim) {
        final List<ALSHDVPR_Ponto> points = new ArrayList<>();
        anim.forEachPoint(new ALSHDVPR_Anim_control.PointVisitor() {
            @Override
            public void accept(ALSHDVPR_Ponto ponto) {
                points.add(ponto);
            }
        });
        return points;
    }
}
