/*
 * Holds app-wide state for interstitial and native ads from the Google Mobile Ads SDK. Activity
 * lifecycle callbacks track the resumed activity, which is where an interstitial gets shown.
 * loadAds fills the interstitial field and a fresh NativeAdHolder in the background.
 * showInterstitialAd hands out the interstitial once and runs the caller's continuation either
 * after dismissal or at once. loadNativeAd remembers one frame and label at a time and fills them
 * when an ad arrives; destroy lets go of them.
 */
package best.blurbackground.DSLReffect.unified;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import best.blurbackground.DSLReffect.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import ads.ConsentManager;
import ads.NativeAdHolder;

/**
 * The app-wide ads helper, built once in MyApplication. It loads an interstitial and a native ad
 * ahead of time, shows them when a screen asks, and never makes navigation wait for an ad.
 */
public class GalaxyAdsUtils {
    /**
     * Replaced on every loadAds call, so a reader should fetch it after loading rather than keep
     * an older holder.
     */
    public NativeAdHolder nativeAdHolder;
    private final Application application;
    /**
     * Null until a load succeeds, after a failed load, and again as soon as an ad is handed out to
     * be shown.
     */
    private InterstitialAd interstitialAd;
    private Activity resumedActivity;
    /** The native ad loaded on demand for a screen, and the slot it goes into while it loads. */
    private NativeAd loadedNativeAd;
    private FrameLayout pendingFrame;
    private TextView pendingLabel;

    public GalaxyAdsUtils(Application application) {
        this.application = application;
        // An interstitial is shown over the activity in front.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // A pause of any other activity leaves the tracked one in place; while nothing is
                // resumed, interstitials are skipped.
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public boolean isAdsEnabled() {
        // Reads the consent singleton on every call, so an outcome of the consent flow shows up on
        // the next check.
        return ConsentManager.getInstance(application).canRequestAds();
    }

    /** Requests an interstitial and preloads a native ad into nativeAdHolder. */
    public void loadAds() {
        InterstitialAd.load(application, application.getString(R.string.interstitial_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        interstitialAd = null;
                    }
                });
        // A new holder per call means a native ad from an older request lands in a holder that is
        // no longer published.
        NativeAdHolder holder = new NativeAdHolder();
        nativeAdHolder = holder;
        new AdLoader.Builder(application, application.getString(R.string.native_id))
                .forNativeAd(holder::setNativeAd)
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /** Shows the loaded interstitial and runs then when it closes; with none, runs then at once. */
    public void showInterstitialAd(Runnable then) {
        InterstitialAd ad = interstitialAd;
        if (ad == null || resumedActivity == null) {
            then.run();
            return;
        }
        // Cleared before showing because an interstitial is shown once; a second call before the
        // next load runs its continuation straight away.
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The caller's navigation continues only here, after the user closes the ad.
                then.run();
            }
        });
        ad.show(resumedActivity);
    }

    /** Loads a native ad into the frame; when none comes, the label says so. */
    public void loadNativeAd(FrameLayout frame, TextView label) {
        // Only the last frame and label are remembered, so a second call sends any ad still
        // loading to the newer slot.
        pendingFrame = frame;
        pendingLabel = label;
        new AdLoader.Builder(application, application.getString(R.string.native_id))
                .forNativeAd(ad -> {
                    loadedNativeAd = ad;
                    // An ad that arrives after destroy is kept in loadedNativeAd but not shown.
                    if (pendingFrame != null) {
                        NativeAdView adView = (NativeAdView) LayoutInflater.from(pendingFrame.getContext()).inflate(R.layout.ad_unified, null);
                        showNativeAd(pendingFrame, adView, pendingLabel, ad);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        if (pendingLabel != null) {
                            pendingLabel.setText("No ad available");
                        }
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public void showNativeAd(FrameLayout frame, NativeAdView adView, TextView label, NativeAd ad) {
        TextView headline = adView.findViewById(R.id.ad_headline);
        headline.setText(ad.getHeadline());
        // The headline is registered as an asset view before setNativeAd, the order in which the
        // SDK binds the ad to its views.
        adView.setHeadlineView(headline);
        adView.setNativeAd(ad);
        // Any earlier ad view or placeholder in the frame is removed before the new view goes in,
        // and the label is hidden once the ad is in place.
        frame.removeAllViews();
        frame.addView(adView);
        label.setVisibility(View.GONE);
    }

    /** Lets go of the closing screen's ad slot; the helper goes on serving the next screen. */
    public void destroy() {
        pendingFrame = null;
        pendingLabel = null;
    }

    public void destroyNativeAd() {
        // A second call does nothing, because the field is cleared after the ad is destroyed.
        if (loadedNativeAd != null) {
            loadedNativeAd.destroy();
            loadedNativeAd = null;
        }
    }
}
