// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server:
// no native ad is ever made, so this is only the type that the app passes around.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
