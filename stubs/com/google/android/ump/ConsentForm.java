// Stand-in for the Google User Messaging Platform (consent) SDK, which no registry here serves. There
// is no consent server, so no form is ever shown.
package com.google.android.ump;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
