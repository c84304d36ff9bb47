// Stand-in for the Google Mobile Ads SDK's AdRequest (not served here; ad services are not rebuilt).
package com.google.android.gms.ads;

/**
 * Built with plain new here; the SDK builds requests with AdRequest.Builder.
 */
public class AdRequest {
}
