/*
 * Shows a splash while ad consent is gathered, then after four seconds passes openMainActivity to
 * the ads helper's showInterstitialAd; openMainActivity opens MainMenu and finishes the splash.
 * Navigation can be triggered from several places: a consent error, consent that allows ad
 * requests, consent already stored, or the canRequestAds check in onCreate. The navigationStarted
 * flag makes only the first trigger schedule the delay. Back shows a toast instead of leaving, and
 * home or recent apps ends the process.
 */
package best.blurbackground.DSLReffect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import com.google.android.ump.FormError;

import java.util.concurrent.atomic.AtomicBoolean;

import ads.ConsentManager;
import ads.ConsentPreferences;

public class SplashScreen extends AppCompatActivity
{
    GalaxyAdsUtils adsUtils = MyApplication.getInstance().getAdsUtils();
    ConsentManager consentManager;
    ConsentPreferences consentHelper;
    /**
     * Per instance, so a recreated splash starts with false and may schedule again.
     */
    private final AtomicBoolean navigationStarted = new AtomicBoolean(false);
    HomeKeyReceiver homeKeyReceiver;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void scheduleMainNavigation() {
        // getAndSet returns the old value, so only the first call sees false and schedules; later
        // calls return at once.
        if (navigationStarted.getAndSet(true)) {
            return;
        }
        // Posted on the main looper's handler so onDestroy can cancel it.
        handler.postDelayed(this::showAdAndOpenMain, 4000L);
    }

    private void openMainActivity() {
        startActivity(new Intent(getApplicationContext(), MainMenu.class));
        finish();
    }

    private void showAdAndOpenMain() {
        adsUtils.showInterstitialAd(() -> openMainActivity());
    }

    /**
     * A form error still moves on to the main screen. When ads may be requested, consent is
     * recorded and ads are loaded first; if both branches run, the second schedule call is
     * ignored.
     */
    private void onConsentUpdated(FormError consentError) {
        if (consentError != null) {
            scheduleMainNavigation();
        }
        if (consentManager.canRequestAds()) {
            consentHelper.setConsentObtained(true);
            adsUtils.loadAds();
            scheduleMainNavigation();
        }
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(getApplicationContext(), "App is Loading...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        this.consentHelper = ConsentPreferences.getInstance(this);
        this.consentManager = ConsentManager.getInstance(getApplicationContext());
        // Consent is gathered only when none is stored; otherwise navigation is scheduled at once.
        if (!consentHelper.isConsentObtained()) {
            consentManager.gatherConsent(this, consentInformationError -> onConsentUpdated(consentInformationError));
        } else {
            scheduleMainNavigation();
        }

        // Runs right after the gathering call, so a consent state that already allows ad requests
        // is stored and can schedule navigation before the callback fires.
        if (consentManager.canRequestAds()) {
            consentHelper.setConsentObtained(true);
            scheduleMainNavigation();
        }
        // Quit the app when it is left while still loading.
        homeKeyReceiver = new HomeKeyReceiver(getApplicationContext());
        homeKeyReceiver.setCallback(new HomeKeyReceiver.HomeKeyCallback() {
            @Override
            public void onHomePressed() {
                // Ends the whole process, not just this activity.
                System.exit(0);
            }

            @Override
            public void onRecentAppsPressed() {
                System.exit(0);
            }
        });
        homeKeyReceiver.register();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash destroyed before its delay ends, by a rotation say, opens nothing; its new
        // instance schedules the navigation again.
        handler.removeCallbacksAndMessages(null);
        if (homeKeyReceiver != null) {
            // The receiver is unregistered before the reference is dropped, so no callback can
            // reach this destroyed splash.
            homeKeyReceiver.unregister();
            homeKeyReceiver = null;
        }
        if (adsUtils != null) {
            adsUtils.destroy();
            adsUtils = null;
        }
    }
}
