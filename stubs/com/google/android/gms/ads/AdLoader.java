// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server:
// a native ad load always answers through the listener that none is available.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final AdListener listener;

    private AdLoader(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            // This call comes at once, inside loadAd; the SDK answers asynchronously.
            listener.onAdFailedToLoad(new LoadAdError());
        }
    }

    public static class Builder {
        private AdListener listener;

        /**
         * The context and unit id are ignored.
         */
        public Builder(Context context, String adUnitId) {
        }

        /** Never called back here: there is no ad to hand over. */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener loadedListener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}
