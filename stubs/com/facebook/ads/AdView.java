// Stand-in for the Audience Network SDK's banner AdView (not served here; ad services are not
// rebuilt): a plain view of the banner's height that loads and releases nothing, as there is no
// ad network.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    /**
     * The placement id is ignored here, while Audience Network serves ads for it.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setMinimumHeight(Math.round(adSize.getHeight() * context.getResources().getDisplayMetrics().density));
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
