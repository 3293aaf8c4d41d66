// Stand-in for the Google User Messaging Platform (consent) SDK, which no registry here serves. There
// is no consent server, so no form and no form error ever comes; this is only the type.
package com.google.android.ump;

public class FormError {
}
