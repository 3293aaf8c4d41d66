// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server:
// this is the SDK's start callback.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(Object status);
}
