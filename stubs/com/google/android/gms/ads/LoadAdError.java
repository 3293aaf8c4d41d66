// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server:
// every load ends with this error.
package com.google.android.gms.ads;

public class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public int getCode() {
        // The code is fixed here, unlike the SDK's error.
        return ERROR_CODE_NO_FILL;
    }

    public String getMessage() {
        return "No ad to show.";
    }
}
