// Stand-in for the Google User Messaging Platform (consent) SDK, which no registry here serves. There
// is no consent server: a request carries nothing.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
