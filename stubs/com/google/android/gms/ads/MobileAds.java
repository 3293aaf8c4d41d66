// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server:
// starting the SDK needs none, so it reports its start at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // This is synchronous with a null status; the SDK passes one.
        listener.onInitializationComplete(null);
    }
}
