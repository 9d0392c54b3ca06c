// Stand-in for Google Play Billing's ConsumeParams (com.android.billingclient:billing): the token of
// the purchase the request is for.
package com.android.billingclient.api;

public class ConsumeParams {

    private final String m_PurchaseToken;

    private ConsumeParams(String purchaseToken) {
        m_PurchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return m_PurchaseToken;
    }

    public static class Builder {
        private String m_PurchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            m_PurchaseToken = purchaseToken;
            return this;
        }

        /**
         * No token: builds here, the real build() throws.
         */
        public ConsumeParams build() {
            return new ConsumeParams(m_PurchaseToken);
        }
    }
}
