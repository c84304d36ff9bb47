/*
 * Start screen. It initialises ALSHDVPR_Activity_control, lets the user pick an image through the
 * system content picker, and opens the editor with the chosen Uri as the intent's data.
 */
package com.callelix.livemotionpicturelivephotoanimation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Activity_control;

public class ALSHDVPR_MainActivity extends Activity {

    /**
     * Set by the editor when it opens the preview after a save; the preview then restarts this
     * screen on a cleared task when it is left.
     */
    public static boolean videoCreated = false;

    /**
     * Request code that onActivityResult checks to recognise the result of the photo pick.
     */
    private static final int PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Initialisation runs before either button can be pressed.
        ALSHDVPR_Activity_control.init(this);

        findViewById(R.id.btEscolherFoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                // Any image MIME type is offered. The editor closes itself if it cannot decode the
                // chosen data.
                pick.setType("image/*");
                startActivityForResult(pick, PICK_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick brings no data and keeps this screen.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The Uri travels as intent data, which the editor reads with getIntent().getData().
            Intent editor = new Intent(this, ALSHDVPR_JavaActivity.class);
            editor.setData(data.getData());
            startActivity(editor);
        }
    }
}
