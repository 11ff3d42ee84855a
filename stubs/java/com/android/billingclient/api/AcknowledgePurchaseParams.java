/*
 * Stand-in for Google Play Billing: which purchase to acknowledge, by its token. The stand-in
 * acknowledges any purchase, so nothing reads it.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
