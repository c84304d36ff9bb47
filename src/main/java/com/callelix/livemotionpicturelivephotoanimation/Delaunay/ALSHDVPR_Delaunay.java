/*
 * Maintains an incremental Delaunay-style triangulation over a bitmap. Construction seeds the mesh
 * with ALSHDVPR_TriBitmap.createInitialTriangles. addPoint splits the triangle holding a new point
 * into three, then calls refine on each old edge; refine flips edges through splitAcross and
 * recurses on the edges each flip exposes. The points and triangles lists are shared state.
 * removePoints and rebuild discard the mesh and re-insert the stored points in order, and the
 * getters hand out these same lists for drawing and editing.
 */
package com.callelix.livemotionpicturelivephotoanimation.Delaunay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_Ponto;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_TriBitmap;
import com.callelix.livemotionpicturelivephotoanimation.model.ALSHDVPR_VerticeModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ALSHDVPR_Delaunay {
    /**
     *  - VARIAVEIS DE CLASSE
     */
    private Bitmap source;
    /**
     * Every point passed to addPoint lands here, even one that no triangle contains, and rebuild
     * re-inserts them in this order. Copy-on-write iterators walk a snapshot, so the list can
     * change during a loop without a ConcurrentModificationException.
     */
    private List<ALSHDVPR_Ponto> points = new CopyOnWriteArrayList<>();
    /**
     * The current mesh; splitAcross and addPoint add and remove entries in place, and getTriangles
     * returns this same list.
     */
    private List<ALSHDVPR_TriBitmap> triangles = new CopyOnWriteArrayList<>();

    /**
     *  - CONSTRUTOR DE CLASSE
     */
    public ALSHDVPR_Delaunay(Bitmap bitmap){
        this.source = bitmap;
        this.triangles.addAll(ALSHDVPR_TriBitmap.createInitialTriangles(bitmap));
    }

    /**
     *  - TROCA A ARESTA PARTILHADA POR DOIS TRIANGULOS E DEVOLVE OS DOIS NOVOS TRIANGULOS
     */
    private List<ALSHDVPR_TriBitmap> splitAcross(ALSHDVPR_TriBitmap a, ALSHDVPR_TriBitmap b) {
        List<ALSHDVPR_TriBitmap> result = new CopyOnWriteArrayList<>();
        triangles.remove(a);
        triangles.remove(b);
        a.release();
        b.release();
        ALSHDVPR_VerticeModel edge = a.getSharedEdge(b);
        ALSHDVPR_Ponto oppositeA = a.getOppositeVertex(edge);
        ALSHDVPR_Ponto oppositeB = b.getOppositeVertex(edge);
        // The new diagonal joins oppositeA to oppositeB, replacing the shared edge; newA keeps
        // edge.start and newB keeps edge.end, so the pair still covers the same four vertices.
        ALSHDVPR_TriBitmap newA = new ALSHDVPR_TriBitmap(source, oppositeA, edge.start, oppositeB);
        ALSHDVPR_TriBitmap newB = new ALSHDVPR_TriBitmap(source, oppositeA, edge.end, oppositeB);
        triangles.add(newA);
        triangles.add(newB);
        // Order matters: refine takes index 0 and index 1 for its two recursive calls.
        result.add(newA);
        result.add(newB);
        return result;
    }

    /**
     *  - PROCURA O OUTRO TRIANGULO QUE PARTILHA A ARESTA
     */
    private ALSHDVPR_TriBitmap findNeighbor(ALSHDVPR_TriBitmap a, ALSHDVPR_VerticeModel edge) {
        // Linear scan; the first other triangle that has both ends of the edge is returned, and
        // null means no other triangle has that edge.
        for (ALSHDVPR_TriBitmap b : triangles) {
            if (b.equals(a)) continue;
            if (b.hasEdge(edge.start, edge.end)) {
                return b;
            }
        }
        return null;
    }

    /**
     *  - TROCA A ARESTA QUANDO NECESSARIO E REPETE NAS NOVAS ARESTAS
     */
    private void refine(ALSHDVPR_Ponto center, ALSHDVPR_TriBitmap a, ALSHDVPR_VerticeModel base){
        // A null neighbour ends the recursion for this edge.
        ALSHDVPR_TriBitmap b = findNeighbor(a, base);
        if (b != null) {
            ALSHDVPR_Ponto oppositeA = b.getOppositeVertex(base);
            double angle1 = a.getOppositeAngle(base);
            double angle2 = b.getOppositeAngle(base);
            double sum = angle1 + angle2;
            // This is the in-circle test: the vertex of b across the base lying inside a's
            // circumcircle calls for a flip. The angle sum is a second trigger; for example,
            // opposite angles of 1.8 and 1.5 radians sum to 3.3, above PI (about 3.14), so the
            // edge flips even if the circle test says no.
            boolean flip = containsPoint(a, oppositeA);
            if (flip || sum > Math.PI) {
                List<ALSHDVPR_TriBitmap> newTriangles = splitAcross(b, a);
                // After the flip the new edge joins the inserted point to oppositeA. Each
                // recursive call then checks the edge from an end of the old base to oppositeA,
                // which is a side the new triangle took from the old neighbour.
                ALSHDVPR_VerticeModel newBase = new ALSHDVPR_VerticeModel(center, oppositeA);
                ALSHDVPR_Ponto oppositeB1 = newTriangles.get(0).getOppositeVertex(newBase);
                ALSHDVPR_Ponto oppositeB2 = newTriangles.get(1).getOppositeVertex(newBase);
                refine(center, newTriangles.get(0), new ALSHDVPR_VerticeModel(oppositeB1, oppositeA));
                refine(center, newTriangles.get(1), new ALSHDVPR_VerticeModel(oppositeA, oppositeB2));
            }
        }
    }

    /**
     *  - RETORNA BOOLEON TRUE SE CONTIVER O PONTO OU FALSE, CASO O CONTRÁRIO.
     */
    private boolean containsPoint(ALSHDVPR_TriBitmap triBitmap, ALSHDVPR_Ponto ponto){
        return triBitmap.circumcircleContains(ponto);
    }

    public Bitmap render(Bitmap.Config config){
        // The output starts blank at the source size, and only triangles reporting isFixed are
        // drawn, so areas under the other triangles are left untouched.
        Bitmap render = Bitmap.createBitmap(
                source.getWidth(),
                source.getHeight(),
                config
        );
        Canvas canvas = new Canvas(render);
        for(ALSHDVPR_TriBitmap tri : getTriangles()){
            if(tri.isFixed()){
                tri.draw(canvas, config);
            }
        }
        return render;
    }


    public void release(){
        for (ALSHDVPR_TriBitmap t : triangles) {
            t.release();
        }
        System.gc();
    }

    public void replaceBitmap(Bitmap bitmap){
        this.source = bitmap;
        // Only the texture changes; every triangle keeps its vertices and the points list stays as
        // it is.
        for (ALSHDVPR_TriBitmap t : triangles) {
            t.setBitmap(source);
        }
    }

    public void removePoints(List<ALSHDVPR_Ponto> removedPoints){
        // removeAll drops every equal entry; the mesh is then rebuilt from scratch instead of
        // removing triangles one by one.
        this.points.removeAll(removedPoints);
        rebuild();
    }

    public void addPoint(ALSHDVPR_Ponto ponto){
        this.points.add(ponto);
        // Only the first triangle whose contains test passes is split. If none passes, the point
        // stays in points but adds no triangles.
        ALSHDVPR_TriBitmap base = null;
        for (ALSHDVPR_TriBitmap t : triangles) {
            if(t.contains(ponto)){
                base = t;
                break;
            }
        }
        if(base != null) {
            // The three new triangles fan out from the point to the three sides of base, so
            // together they cover base.
            ALSHDVPR_TriBitmap a = new ALSHDVPR_TriBitmap(source, base.getVertexA(), base.getVertexB(), ponto);
            ALSHDVPR_TriBitmap b = new ALSHDVPR_TriBitmap(source, base.getVertexB(), base.getVertexC(), ponto);
            ALSHDVPR_TriBitmap c = new ALSHDVPR_TriBitmap(source, base.getVertexC(), base.getVertexA(), ponto);

            triangles.add(a);
            triangles.add(b);
            triangles.add(c);
            // base's vertices are still read below to build the three edges that refine checks,
            // which are the sides of the split triangle.
            triangles.remove(base);

            refine(ponto, a, new ALSHDVPR_VerticeModel(base.getVertexA(), base.getVertexB()));
            refine(ponto, b, new ALSHDVPR_VerticeModel(base.getVertexB(), base.getVertexC()));
            refine(ponto, c, new ALSHDVPR_VerticeModel(base.getVertexC(), base.getVertexA()));
        }
    }

    public Bitmap getBitmap() {
        return source;
    }

    public List<ALSHDVPR_TriBitmap> getTriangles() {
        return triangles;
    }

    public List<ALSHDVPR_Ponto> getPoints() {
        return points;
    }

    public void rebuild(){
        // A copy is taken because addPoint appends to points; clearing points first keeps each
        // saved point from appearing twice.
        List<ALSHDVPR_Ponto> saved = new CopyOnWriteArrayList<>(points);
        triangles.clear();
        points.clear();
        triangles.addAll(ALSHDVPR_TriBitmap.createInitialTriangles(source));
        for (ALSHDVPR_Ponto savedPoint : saved) {
            addPoint(savedPoint);
        }
    }

    /**
     *  -> Volta os pontos nao fixos a posição inicial
     */
    public void updatePoints(){
        for(ALSHDVPR_Ponto p : this.getPoints()){
            if(!p.isFixed()){
                p.setPosition(p.getInitialX(), p.getInitialY());
            }
        }
    }
}
