// Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient:billing). The
// stand-in's purchase flow shows nothing, so it reads only the products it is given.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {

    private final List<ProductDetailsParams> m_ProductDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        m_ProductDetailsParamsList = productDetailsParamsList;
    }

    List<ProductDetailsParams> getProductDetailsParamsList() {
        return m_ProductDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> m_ProductDetailsParamsList;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            m_ProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * Builds with a null or empty list, where the real build() throws.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(m_ProductDetailsParamsList);
        }
    }

    public static class ProductDetailsParams {

        private final ProductDetails m_ProductDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            m_ProductDetails = productDetails;
        }

        ProductDetails getProductDetails() {
            return m_ProductDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails m_ProductDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                m_ProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(m_ProductDetails);
            }
        }
    }
}
