// Stand-in for the ConsentSDK library (GDPR consent for ads; not served here, and ad services are
// not rebuilt). It tells from the device locale's country whether the user is in the EEA, and asks
// for consent in a plain dialog that links the privacy policy.
package com.ayoubfletcher.consentsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.google.android.gms.ads.AdRequest;

import java.util.Arrays;
import java.util.List;

public class ConsentSDK {

    private static final List<String> EEA_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS",
            "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI",
            "ES", "SE");

    public interface ConsentCallback {
        void onResult(boolean isRequestLocationInEeaOrUnknown);
    }

    private final Context context;
    private final String privacyPolicy;

    private ConsentSDK(Builder builder) {
        this.context = builder.context;
        this.privacyPolicy = builder.privacyPolicy;
    }

    /**
     * Reads only the locale's country here, whereas ConsentSDK takes this from Google's consent
     * information.
     */
    public static boolean isUserLocationWithinEea(Context context) {
        String country = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.getResources().getConfiguration().getLocales().get(0).getCountry()
                : context.getResources().getConfiguration().locale.getCountry();
        return EEA_COUNTRIES.contains(country.toUpperCase());
    }

    /**
     * Always an empty request here, whereas ConsentSDK adds a non-personalized-ads flag when
     * consent is not personalized.
     */
    public static AdRequest getAdRequest(Context context) {
        return new AdRequest();
    }

    public void checkConsent(final ConsentCallback callback) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(isUserLocationWithinEea(context));
            }
        };
        Builder.dialog = new AlertDialog.Builder(context)
                .setTitle("Your privacy")
                .setMessage("We use ads to keep this app free. Privacy policy: " + privacyPolicy)
                .setCancelable(false)
                .setPositiveButton("Agree", answer)
                .setNegativeButton("Disagree", answer)
                .create();
        Builder.dialog.show();
    }

    public static class Builder {
        public static AlertDialog dialog;

        private final Context context;
        private String privacyPolicy;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addCustomLogTag(String tag) {
            return this;
        }

        public Builder addPrivacyPolicy(String privacyPolicy) {
            this.privacyPolicy = privacyPolicy;
            return this;
        }

        public Builder addPublisherId(String publisherId) {
            return this;
        }

        public ConsentSDK build() {
            return new ConsentSDK(this);
        }
    }
}
