/*
 * Plays a local video file named by the launching intent in a loop, with a play/pause toggle, a
 * share action and a delete action behind a confirmation popup. onCreate adds a banner, then loads
 * the interstitials either straight away or after the consent dialog. The consent dialog is shown
 * only for users in the EEA, with a network, and with no stored consent. Share and back each show
 * their own interstitial if it is loaded and run their action in onAdClosed, otherwise they run it
 * at once. The static videoUrl holds the path that playback, sharing and deleting all use, and
 * view sizes are scaled from screen pixels against a 1080 by 1920 reference.
 */
package com.callelix.livemotionpicturelivephotoanimation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class ALSHDVPR_PreviewPlayerActivity extends Activity implements View.OnClickListener {

    private VideoView videoview_offline;

    int currentPosition = 0;
    /**
     * Set in onPrepared to the player the VideoView prepared; being static, it is shared by every
     * instance of this screen.
     */
    static MediaPlayer mp;
    /**
     * Filled from the "videourl" extra and used both as the VideoView path and as a File path, so
     * it must name a file on the device.
     */
    public static String videoUrl;

    private ImageView img_play_pause;

    RelativeLayout frame_header, main;
    LinearLayout alertLay;

    PopupWindow popupWindow;

    ImageView share, delete, yes, no, img_back;

    /**
     * Result code handed back to the caller by onBackPressed when
     * ALSHDVPR_MainActivity.videoCreated is false.
     */
    int SAVE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initBannerAd();

        initConsentSDK(this);

        // In the consent branch, loadInterstitials runs only inside the callback, after the user
        // answers; in every other case it runs immediately.
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(this)) {
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                    // Storing the flag makes isConsentDone return true next time, so the dialog is
                    // not shown again.
                    setPref();
                    ConsentSDK.Builder.dialog.dismiss();
                   // load ad here
                    loadInterstitials();
                }
            });
        } else {
            //load ad here
            loadInterstitials();
        }

        frame_header = findViewById(R.id.frame_header);
        main = findViewById(R.id.main);

        videoview_offline = findViewById(R.id.videoview_offline);

        // The launching intent must carry extras with a "videourl" string, because getExtras() is
        // dereferenced directly.
        videoUrl = getIntent().getExtras().getString("videourl");

        // Posting defers setVideoPath until after onCreate returns, so the prepared and completion
        // listeners below are already registered when loading starts.
        new Handler(Looper.myLooper()).post(new Runnable() {
            @Override
            public void run() {
                videoview_offline.setVideoPath(videoUrl);
            }
        });

        videoview_offline.setBackgroundColor(Color.TRANSPARENT);
        img_play_pause = findViewById(R.id.img_play_pause);

        img_play_pause.setOnClickListener(this);

        videoview_offline.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {


                // The class name is needed because the parameter mp shadows the static field.
                ALSHDVPR_PreviewPlayerActivity.mp = mp;
                videoview_offline.start();
                img_play_pause.setImageResource(R.drawable.pause);

            }
        });

        // Restarting on completion makes the video loop; the icon stays on pause because playback
        // never stops.
        videoview_offline.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoview_offline.start();
            }
        });

        setViews();

        share=findViewById(R.id.share);
        delete=findViewById(R.id.delete);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMe();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              delete();
            }
        });
        // Must run after setViews and the share/delete lookups, since it sets layout params on
        // img_back, share and delete.
        setLayout();

    }

    private void setViews() {
        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    void setLayout() {
        // Integer scaling against 1080x1920: on a 720x1280 screen the header is 720 by
        // 1280*150/1920 = 100 px, and each 84-unit icon is 720*84/1080 = 56 by 1280*84/1920 = 56
        // px.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels * 150 / 1920);
        frame_header.setLayoutParams(layoutParams1);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 84 / 1080, getResources().getDisplayMetrics().heightPixels * 84 / 1920);
        layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
        // The 35 px margins are fixed and do not scale with the screen.
        layoutParams2.leftMargin = 35;
        img_back.setLayoutParams(layoutParams2);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 84 / 1080, getResources().getDisplayMetrics().heightPixels * 84 / 1920);
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams3.rightMargin=35;
        delete.setLayoutParams(layoutParams3);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 84 / 1080, getResources().getDisplayMetrics().heightPixels * 84 / 1920);
        layoutParams4.addRule(RelativeLayout.CENTER_VERTICAL);
        // Share is placed relative to delete's ID, so delete must keep an ID in the layout for
        // this rule to take effect.
        layoutParams4.addRule(RelativeLayout.LEFT_OF, delete.getId());
        layoutParams4.rightMargin=35;
        share.setLayoutParams(layoutParams4);
        // The central play button uses 163 units, e.g. 163 by 163 px on a 1080x1920 screen.
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 163 / 1080, getResources().getDisplayMetrics().heightPixels * 163 / 1920);
        layoutParams5.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_play_pause.setLayoutParams(layoutParams5);
    }

    public void shareMe(){
        // Both branches build the same ACTION_SEND chooser; with a loaded ad the chooser opens
        // only once the ad is closed.
        if (shareInterstitialAd.isLoaded()) {
            shareInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/mp4");
                    // getUriForFile turns the path into a content URI under the authority in
                    // R.string.provider; it throws IllegalArgumentException if the file lies
                    // outside the paths configured for that provider.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ALSHDVPR_PreviewPlayerActivity.this, getString(R.string.provider), new File(videoUrl)));
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                }
            });
            shareInterstitialAd.show();
        }else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ALSHDVPR_PreviewPlayerActivity.this, getString(R.string.provider), new File(videoUrl)));
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        }

    }

    public void delete() {

        // A new popup view is inflated on every call, and alertLay, yes and no are reassigned to
        // it, so dialogParam always sizes the current popup.
        View customView = getLayoutInflater().inflate(R.layout.conform_alert, null);
        alertLay = customView.findViewById(R.id.alertLay);
        yes = customView.findViewById(R.id.yes);
        no = customView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the file is removed, leaving goes through onBackPressed, so deleting
                // follows the same ad and result rules as the back button.
                new File(videoUrl).delete();
                popupWindow.dismiss();
                onBackPressed();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // MATCH_PARENT in both directions makes the popup cover the screen; the visible box inside
        // it is sized by dialogParam.
        popupWindow = new PopupWindow(
                customView,
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT
        );
        // showAtLocation needs main to be attached to the window, which holds once the content
        // view is showing.
        popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);

        // Must follow the lookups above because it sets params on alertLay, yes and no.
        dialogParam();

    }

    @Override
    public void onBackPressed() {
        // No super call: it would finish the screen before the ad shows and the result is set.

        // Leaving waits on the ad the same way. When ALSHDVPR_MainActivity.videoCreated is true, the
        // main screen is restarted on a cleared task. Otherwise the caller gets result code SAVE.
        if (backInterstitialAd.isLoaded()) {
            backInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if (ALSHDVPR_MainActivity.videoCreated) {
                        Intent intent = new Intent(getApplicationContext(), ALSHDVPR_MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        setResult(SAVE, new Intent());
                    }
                    finish();
                }
            });
            backInterstitialAd.show();
        } else {
            if (ALSHDVPR_MainActivity.videoCreated) {
                Intent intent = new Intent(ALSHDVPR_PreviewPlayerActivity.this, ALSHDVPR_MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                setResult(SAVE, new Intent());
            }
            finish();
        }
    }

    void dialogParam() {
        // On a 1080x1920 screen the alert box is 950 by 700 px and each button 280 by 130 px; yes
        // and no share one params object and so always match.
        LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 950 / 1080,
                getResources().getDisplayMetrics().heightPixels * 700 / 1920);
        alertLay.setLayoutParams(layoutParams0);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 280 / 1080,
                getResources().getDisplayMetrics().heightPixels * 130 / 1920);
        yes.setLayoutParams(layoutParams1);
        no.setLayoutParams(layoutParams1);
    }

    @Override
    public void onClick(View v) {
        // Only the play/pause view is routed here; share, delete and back have their own
        // listeners.
        if (v.getId() == R.id.img_play_pause) {
            // The icon shows pause while the video plays and play while it is paused, matching the
            // state just set.
            if (!videoview_offline.isPlaying()) {
                videoview_offline.start();
                img_play_pause.setImageResource(R.drawable.pause);
            } else {
                videoview_offline.pause();
                img_play_pause.setImageResource(R.drawable.play);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before the superclass teardown runs.
        adView.destroy();
        super.onDestroy();
    }

    //ads

    private AdView adView;
    /**
     * shareInterstitialAd is shown before sharing and backInterstitialAd when leaving. Each needs
     * its own load, because one is shown at most once.
     */
    InterstitialAd interstitialAd, shareInterstitialAd, backInterstitialAd;

    /**
     * The three loaders differ only in which field they fill; each uses the same fullscreen unit
     * and a request built by ConsentSDK.getAdRequest.
     */
    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(this.getString(R.string.fullscreen_id));
        interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }

    private void loadShareInterstitial() {
        shareInterstitialAd = new InterstitialAd(this);
        shareInterstitialAd.setAdUnitId(this.getString(R.string.fullscreen_id));
        shareInterstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }

    private void loadBackInterstitial() {
        backInterstitialAd = new InterstitialAd(this);
        backInterstitialAd.setAdUnitId(this.getString(R.string.fullscreen_id));
        backInterstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }

    private void initBannerAd() {

        // The banner is a 50-high Audience Network view added to banner_container, and it loads
        // without waiting for the consent check.
        adView=new AdView(this,this.getResources().getString(R.string.banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);

        adView.loadAd();

    }

    private ConsentSDK consentSDK;

    private void initConsentSDK(Context context) {
        // The builder takes this activity rather than the passed context, and it supplies the
        // privacy link and publisher ID the consent dialog needs.
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG")
                .addPrivacyPolicy(getString(R.string.privacy_link))
                .addPublisherId(getString(R.string.publisher_id))
                .build();
    }

    /**
     * Loads all three interstitials. Share and back dereference shareInterstitialAd and
     * backInterstitialAd, so this must run first.
     */
    private void loadInterstitials() {
        loadInterstitial();
        loadBackInterstitial();
        loadShareInterstitial();
    }

    void setPref() {
        // Same preferences file and key that isConsentDone reads; apply writes asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences("consentpreff", MODE_PRIVATE).edit();
        editor.putBoolean("isDone", true);
        editor.apply();
    }

    boolean isConsentDone() {
        SharedPreferences prefs = getSharedPreferences("consentpreff", Context.MODE_PRIVATE);
        // Defaults to false, so a first launch counts as no consent recorded.
        return prefs.getBoolean("isDone", false);
    }

    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, which this treats as
        // offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
}
