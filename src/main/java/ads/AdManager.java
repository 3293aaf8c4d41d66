/*
 * Starts the Mobile Ads SDK from a factory method. It reports whether that start has finished
 * through a flag that the SDK's completion callback sets on the instance it returns.
 */
package ads;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

/**
 * Starts the ads SDK once for the whole app.
 */
public class AdManager {
    private boolean sdkStarted;

    public static AdManager create(Application application) {
        AdManager adManager = new AdManager();
        MobileAds.initialize(application, status -> adManager.sdkStarted = true);
        return adManager;
    }

    /** Whether the ads SDK has started, so that ads can be loaded. */
    public boolean isAdLoaded() {
        return sdkStarted;
    }
}
