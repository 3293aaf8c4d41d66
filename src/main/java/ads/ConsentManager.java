/*
 * Keeps the User Messaging Platform's consent information in a process-wide singleton.
 * gatherConsent first refreshes the consent status, then shows the form only when the platform
 * says one is needed, and reports the end of either step to one listener. canRequestAds then reads
 * the status that flow left behind.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Runs the consent flow: updates the consent information, shows the consent form when one is
 * required, and tells whether ads may be requested.
 */
public class ConsentManager {
    private static ConsentManager instance;
    private final ConsentInformation consentInformation;

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    private ConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    /** The listener gets the form error, or null once the flow has ended without one. */
    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        // Uses the default request parameters. A failed update skips the form and hands its error
        // straight to the listener.
        consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener::consentGatheringComplete),
                listener::consentGatheringComplete);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }
}
