/*
 * A mutable slot for one native ad, filled by a successful load; a null ad means nothing has
 * loaded yet.
 */
package ads;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Keeps the native ad loaded ahead of time, for the first screen that shows one.
 */
public class NativeAdHolder {
    private NativeAd nativeAd;

    public boolean isLoaded() {
        return nativeAd != null;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
