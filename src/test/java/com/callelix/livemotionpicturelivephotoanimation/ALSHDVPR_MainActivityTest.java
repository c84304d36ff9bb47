/*
 * Checks the launch screen. Setting it up creates the activity controller instance, and the
 * choose-photo button starts a GET_CONTENT pick for images. A RESULT_OK carrying a content URI
 * starts the editor with that URI as its data, while a cancelled pick starts nothing.
 */
package com.callelix.livemotionpicturelivephotoanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Activity_control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ALSHDVPR_MainActivityTest {

    @Test
    public void launchAndPickPhotoOpensEditorWithItsUri() {
        Activity main = Robolectric.buildActivity(ALSHDVPR_MainActivity.class).setup().get();
        // This only checks that the controller's getInstance is non-null once the screen is set
        // up.
        assertEquals(false, ALSHDVPR_Activity_control.getInstance() == null);

        main.findViewById(R.id.btEscolherFoto).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // receiveResult delivers the result to the activity as if the picker had returned.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(ALSHDVPR_JavaActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo, editor.getData());
    }

    @Test
    public void cancelledPickStaysOnMainScreen() {
        Activity main = Robolectric.buildActivity(ALSHDVPR_MainActivity.class).setup().get();
        main.findViewById(R.id.btEscolherFoto).performClick();
        ShadowActivity shadow = shadowOf(main);
        // A cancelled result with null data must not start the editor.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
    }
}
