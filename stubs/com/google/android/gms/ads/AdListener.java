// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server:
// a load reports its failure here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
