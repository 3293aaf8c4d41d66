// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server:
// the banner view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /** No ad server: the unit and size would only be sent with a request that nobody answers. */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The size is dropped here; the SDK's view keeps it.
     */
    public void setAdSize(AdSize adSize) {
    }

    /** No ad server answers, so nothing is put in the view. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
        removeAllViews();
    }
}
