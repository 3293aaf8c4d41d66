// Stand-in for the Google User Messaging Platform (consent) SDK, which no registry here serves. There
// is no consent server: an update always answers that no consent form is required, so ads may be
// requested.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // This answers at once without asking; the SDK asks a server asynchronously.
        onSuccess.onConsentInfoUpdateSuccess();
    }

    /** No consent is required where no form is, so ads may always be requested. */
    public boolean canRequestAds() {
        return true;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
