/*
 * Pairs two point references, start and end, in final fields set once by the constructor and never
 * reassigned.
 */
package com.callelix.livemotionpicturelivephotoanimation.model;

/**
 * An edge of the mesh between two shared points.
 */
public class ALSHDVPR_VerticeModel {
    public final ALSHDVPR_Ponto start;
    public final ALSHDVPR_Ponto end;

    public ALSHDVPR_VerticeModel(ALSHDVPR_Ponto start, ALSHDVPR_Ponto end) {
        this.start = start;
        this.end = end;
    }
}
