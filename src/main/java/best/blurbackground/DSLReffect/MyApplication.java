/*
 * Sets up app-wide state once per process: the default serif font, an AdManager and a
 * GalaxyAdsUtils. It keeps itself in a static field so activities can reach these objects.
 */
package best.blurbackground.DSLReffect;

import android.app.Application;

import ads.AdManager;
import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

public class MyApplication extends Application {
    AdManager adManager;
    private GalaxyAdsUtils adsUtils;
    /**
     * Null until onCreate runs, so getInstance and getAdsUtils return usable values only after the
     * application has been created.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public boolean isAdsLoaded() {
        return adManager.isAdLoaded();
    }

    public GalaxyAdsUtils getAdsUtils() {
        return adsUtils;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FontsOverride.setDefaultFont(getApplicationContext(), "SERIF", "JosefinSans-Italic.ttf");
        adManager = AdManager.create(this);
        adsUtils = new GalaxyAdsUtils(this);
    }
}
