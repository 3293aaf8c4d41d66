// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server:
// the view that a native ad is shown in, used as a layout root.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;
    private View headlineView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setNativeAd(NativeAd ad) {
        // The ad is only stored; the SDK also tracks this ad's clicks and impressions.
        nativeAd = ad;
    }

    public void destroy() {
        nativeAd = null;
        headlineView = null;
        removeAllViews();
    }
}
