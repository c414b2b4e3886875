// Stand-in for Google Play Billing, which no registry here serves; written for this project.
package com.android.billingclient.api;

/** The stand-in acknowledges every purchase, so the token is not kept. */
public final class AcknowledgePurchaseParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Token dropped; the real builder keeps it for acknowledgement.
         */
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
