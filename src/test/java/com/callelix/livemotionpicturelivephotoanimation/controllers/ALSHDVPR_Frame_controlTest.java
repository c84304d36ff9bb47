/*
 * Checks the frame renderer's cross-fade weight and its triangle warping. Over a 2000 ms cycle,
 * getAlpha rises from 0 at the ends to 255 at half and 128 at a quarter. Any two times half a
 * cycle apart sum to 255, so two layers offset by half a cycle blend to full opacity at every
 * step. The warp test places a red square under a moving vertex and expects it to follow that
 * vertex, while triangles between fixed points stay empty in the moving frame.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.callelix.livemotionpicturelivephotoanimation.Delaunay.ALSHDVPR_Delaunay;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ALSHDVPR_Frame_controlTest {

    private final ALSHDVPR_Frame_control frames = ALSHDVPR_Frame_control.getInstance();

    @Test
    public void crossFadeWeightsPeakMidCycleAndAddUpTo255() {
        assertEquals(0, frames.getAlpha(2000, 0));
        assertEquals(255, frames.getAlpha(2000, 1000));
        assertEquals(128, frames.getAlpha(2000, 500));
        assertEquals(0, frames.getAlpha(2000, 2000));
        // 1000f/30f steps through one cycle at 30 frames per second, and other is the same time
        // shifted by 1000 ms modulo 2000.
        for (float time = 0; time < 2000; time += 1000f / 30f) {
            float other = (time + 1000) % 2000;
            assertEquals(255, frames.getAlpha(2000, time) + frames.getAlpha(2000, other));
        }
    }

    @Test
    public void movingTrianglesCarryThePixelUnderAMovedVertex() {
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int x = 47; x <= 53; x++) {
            for (int y = 47; y <= 53; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        ALSHDVPR_Delaunay delaunay = new ALSHDVPR_Delaunay(picture);
        // Five fixed anchors surround the centre, plus one point that moves from (50,50) to
        // (70,50).
        for (float[] anchor : new float[][]{{20, 20}, {80, 20}, {90, 50}, {80, 80}, {20, 80}}) {
            delaunay.addPoint(new ALSHDVPR_Ponto(anchor[0], anchor[1]));
        }
        delaunay.addPoint(new ALSHDVPR_Ponto(50, 50, 70, 50));

        // At time 0 the red square sits at the start point; at time 1000 it has followed the
        // vertex to (70,50), and (60,58) shows blue.
        Bitmap start = frames.renderFrame(delaunay, 1000, 30, 0, Bitmap.Config.ARGB_8888);
        Bitmap end = frames.renderFrame(delaunay, 1000, 30, 1000, Bitmap.Config.ARGB_8888);
        assertEquals(Color.RED, start.getPixel(50, 50));
        assertEquals(Color.RED, end.getPixel(70, 50));
        assertEquals(Color.BLUE, end.getPixel(60, 58));
        // Triangles between fixed points are left to the still layer.
        assertEquals(0, Color.alpha(end.getPixel(5, 50)));
        // The full still render draws blue at (5,50), where the moving frame left alpha 0.
        assertTrue(delaunay.render(Bitmap.Config.ARGB_8888).getPixel(5, 50) == Color.BLUE);
    }
}
