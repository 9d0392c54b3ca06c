// Stand-in for Google Play Billing's PendingPurchasesParams (com.android.billingclient:billing).
// The stand-in has no pending purchases, so the settings change nothing.
package com.android.billingclient.api;

public class PendingPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
