// Stand-in for the Google User Messaging Platform (consent), which no registry here serves; written for this project.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
