// Stand-in for Google Play Billing's QueryPurchasesParams (com.android.billingclient:billing): the
// product type whose owned purchases are asked for.
package com.android.billingclient.api;

public class QueryPurchasesParams {

    private final String m_ProductType;

    private QueryPurchasesParams(String productType) {
        m_ProductType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return m_ProductType;
    }

    public static class Builder {
        private String m_ProductType;

        public Builder setProductType(String productType) {
            m_ProductType = productType;
            return this;
        }

        /**
         * No type: builds here, the real build() throws.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(m_ProductType);
        }
    }
}
