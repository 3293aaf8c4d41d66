// Stand-in for the Google User Messaging Platform (consent) SDK, which no registry here serves. There
// is no consent server: no form is required, so none is shown and the dismissal comes at once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // The form is dismissed at once; the SDK shows one when it is required.
        listener.onConsentFormDismissed(null);
    }
}
