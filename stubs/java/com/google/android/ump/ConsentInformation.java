// Stand-in for the Google User Messaging Platform (consent), which no registry here serves; written for this project.
package com.google.android.ump;

import android.app.Activity;

/**
 * Lacks the SDK's getConsentStatus, isConsentFormAvailable and reset.
 */
public interface ConsentInformation {

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

    boolean canRequestAds();

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
