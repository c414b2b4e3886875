// Stand-in for Google Play Billing, which no registry here serves; written for this project.
package com.android.billingclient.api;

/** The stand-in owns no purchases of any type, so the type is not kept. */
public final class QueryPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        /**
         * Succeeds with no product type set, where the library's build() throws.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
