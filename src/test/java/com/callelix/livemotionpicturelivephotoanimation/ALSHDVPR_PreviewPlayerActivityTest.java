/*
 * Exercises the video preview screen under Robolectric, using an empty clip file in the app
 * folder. It covers playback and looping through the shadow video view's listeners, the share and
 * back interstitial ads, the delete confirmation popup, and the consent dialog shown only for an
 * EEA locale with a network. The listeners are fired by hand from the shadow, since the empty file
 * is never decoded. The static created-video flag is cleared before and after each test, because
 * the back button's target depends on it.
 */
package com.callelix.livemotionpicturelivephotoanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.InterstitialAd;
import com.callelix.livemotionpicturelivephotoanimation.controllers.ALSHDVPR_Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ALSHDVPR_PreviewPlayerActivityTest {
    /**
     * The application context, used both to find the app folder and to build launch intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private File video;

    @Before
    public void setUp() throws Exception {
        ALSHDVPR_MainActivity.videoCreated = false;
        video = new File(ALSHDVPR_Utils.getAppFolder(app), "clip.mp4");
        // createNewFile returns false when the file already exists, so a leftover clip makes setUp
        // fail instead of being reused.
        assertTrue(video.createNewFile());
    }

    @After
    public void tearDown() {
        ALSHDVPR_MainActivity.videoCreated = false;
    }

    private ALSHDVPR_PreviewPlayerActivity launch() {
        // The path travels in the "videourl" extra, the same key the editor test reads from the
        // preview intent.
        Intent i = new Intent(app, ALSHDVPR_PreviewPlayerActivity.class).putExtra("videourl", video.getPath());
        return Robolectric.buildActivity(ALSHDVPR_PreviewPlayerActivity.class, i).setup().get();
    }

    private static void assertIcon(int res, ALSHDVPR_PreviewPlayerActivity a) {
        ImageView v = a.findViewById(R.id.img_play_pause);
        // getCreatedFromResId reports which drawable resource the icon was built from, which tells
        // play from pause.
        assertEquals(res, shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void preparedVideoPlaysLoopsAndTogglesWithItsIcon() {
        ALSHDVPR_PreviewPlayerActivity a = launch();
        VideoView v = a.findViewById(R.id.videoview_offline);
        ShadowVideoView sv = shadowOf(v);
        assertEquals(video.getPath(), sv.getVideoPath());
        // The prepared listener is called with a null player and must start playback and show the
        // pause icon.
        sv.getOnPreparedListener().onPrepared(null);
        assertTrue(v.isPlaying());
        assertIcon(R.drawable.pause, a);
        // Pausing and then firing completion shows that completion restarts the video, which is
        // how the preview loops.
        v.pause();
        sv.getOnCompletionListener().onCompletion(null);
        assertTrue(v.isPlaying());
        // The play/pause button toggles both playback and its icon.
        a.findViewById(R.id.img_play_pause).performClick();
        assertFalse(v.isPlaying());
        assertIcon(R.drawable.play, a);
        a.findViewById(R.id.img_play_pause).performClick();
        assertTrue(v.isPlaying());
        assertIcon(R.drawable.pause, a);
    }

    private void assertShareChooserOpened(ALSHDVPR_PreviewPlayerActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent whose stream is a content URI with the app's provider
        // authority, not a file path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(a.getString(R.string.provider), stream.getAuthority());
    }

    @Test
    public void shareShowsTheAdThenTheChooserAndWithoutAdTheChooserDirectly() {
        ALSHDVPR_PreviewPlayerActivity a = launch();
        // The first share shows the loaded ad, which leaves it unloaded, and still opens the
        // chooser; the second share, with no ad, opens the chooser directly.
        assertTrue(a.shareInterstitialAd.isLoaded());
        a.findViewById(R.id.share).performClick();
        assertFalse(a.shareInterstitialAd.isLoaded());
        assertShareChooserOpened(a);
        a.findViewById(R.id.share).performClick();
        assertShareChooserOpened(a);
    }

    @Test
    public void deletePopupNoKeepsTheFileYesDeletesItAndCloses() {
        ALSHDVPR_PreviewPlayerActivity a = launch();
        a.findViewById(R.id.delete).performClick();
        // The popup is read from the activity field once the click has created it; No dismisses it
        // and keeps both the file and the screen, and Yes deletes the file and finishes.
        PopupWindow popup = a.popupWindow;
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.no).performClick();
        assertFalse(popup.isShowing());
        assertTrue(video.exists());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.delete).performClick();
        a.popupWindow.getContentView().findViewById(R.id.yes).performClick();
        assertFalse(video.exists());
        assertTrue(a.isFinishing());
    }

    /** Back, with the leave ad loaded or (as when none loads) used up; the screen closes after it. */
    private ShadowActivity back(boolean adUsedUp) {
        final ALSHDVPR_PreviewPlayerActivity a = launch();
        // Replaces the back ad with one whose show() checks that the screen is not finishing yet,
        // so the ad must appear before finish().
        a.backInterstitialAd = new InterstitialAd(a) {
            @Override public void show() { assertFalse(a.isFinishing()); super.show(); }
        };
        // Only the not-used-up case loads the ad; in both cases back must finish the screen.
        if (!adUsedUp) a.backInterstitialAd.loadAd(null);
        a.findViewById(R.id.img_back).performClick();
        assertTrue(a.isFinishing());
        return shadowOf(a);
    }

    @Test
    public void backAfterSaveRestartsMainOnAClearedTask() {
        // After a save, back restarts main with CLEAR_TOP and CLEAR_TASK whether or not the ad was
        // shown.
        ALSHDVPR_MainActivity.videoCreated = true;
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        for (boolean adUsedUp : new boolean[]{false, true}) {
            Intent main = back(adUsedUp).getNextStartedActivity();
            assertEquals(ALSHDVPR_MainActivity.class.getName(), main.getComponent().getClassName());
            // Masking with the flags checks that both bits are set and ignores any others.
            assertEquals(flags, main.getFlags() & flags);
        }
    }

    @Test
    public void backOtherwiseReturnsResultSave() {
        for (boolean adUsedUp : new boolean[]{false, true}) {
            ShadowActivity s = back(adUsedUp);
            // Without a save, back only sets result code 10 and starts nothing.
            assertEquals(10, s.getResultCode());
            assertNull(s.getNextStartedActivity());
        }
    }

    /** A new launch shows no dialog after {@code latest} and loads the ads at once. */
    private void assertLaunchLoadsAdsWithoutDialog(AlertDialog latest) {
        ALSHDVPR_PreviewPlayerActivity a = launch();
        // assertSame with the given dialog shows that this launch opened no new alert dialog.
        assertSame(latest, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.shareInterstitialAd.isLoaded() && a.backInterstitialAd.isLoaded());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaConsentIsAskedOnceBeforeTheAdsLoad() {
        ALSHDVPR_PreviewPlayerActivity a = launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is the one the consent builder keeps in a static field, and the share ad
        // stays null until the dialog is answered.
        assertSame(ConsentSDK.Builder.dialog, d);
        assertTrue(d.isShowing());
        assertNull(a.shareInterstitialAd);
        // Accepting stores isDone in the "consentpreff" preferences, closes the dialog and, once
        // the looper runs, loads both ads.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSharedPreferences("consentpreff", Context.MODE_PRIVATE).getBoolean("isDone", false));
        assertFalse(d.isShowing());
        assertTrue(a.shareInterstitialAd.isLoaded() && a.backInterstitialAd.isLoaded());
        // A second launch finds isDone and skips the dialog, so d is still the latest one.
        assertLaunchLoadsAdsWithoutDialog(d);
    }

    @Test
    public void outsideTheEeaAdsLoadAtOnce() {
        // Under the default locale no dialog appears at all, so the latest is null.
        assertLaunchLoadsAdsWithoutDialog(null);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaWithoutNetworkAdsLoadAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, and then with a disconnected Wi-Fi network, consent is not asked
        // and the ads load at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertLaunchLoadsAdsWithoutDialog(null);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertLaunchLoadsAdsWithoutDialog(null);
    }
}
