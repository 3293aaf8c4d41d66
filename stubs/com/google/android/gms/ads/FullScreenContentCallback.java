// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server:
// an interstitial that was shown reports its closing here.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
