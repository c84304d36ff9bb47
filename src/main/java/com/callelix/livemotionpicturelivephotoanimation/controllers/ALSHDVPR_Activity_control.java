/*
 * Keeps one static instance holding an Activity; each init call replaces it with a new one, and
 * getInstance returns null until init has run.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import android.app.Activity;

public class ALSHDVPR_Activity_control {

    public static String keyOne = "123";
    public static String keyTwo = "123";
    public static String keyThree = "123";
    public static String keyFour = "123";

    private Activity activity;

    private static ALSHDVPR_Activity_control instance;

    private ALSHDVPR_Activity_control(Activity activity){
        this.activity = activity;
    }

    public static ALSHDVPR_Activity_control getInstance() {
        return instance;
    }

    public static void init(Activity activity){
        instance = new ALSHDVPR_Activity_control(activity);
    }
}
