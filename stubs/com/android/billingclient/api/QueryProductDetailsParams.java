// Stand-in for Google Play Billing's QueryProductDetailsParams (com.android.billingclient:billing):
// the products (id and type) a details query asks for.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {

    private final List<Product> m_ProductList;

    private QueryProductDetailsParams(List<Product> productList) {
        m_ProductList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<Product> getProductList() {
        return m_ProductList;
    }

    public static class Builder {
        private List<Product> m_ProductList;

        public Builder setProductList(List<Product> productList) {
            m_ProductList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(m_ProductList);
        }
    }

    public static class Product {
        private String m_ProductId;
        private String m_ProductType;

        public static Builder newBuilder() {
            return new Builder();
        }

        String getProductId() {
            return m_ProductId;
        }

        String getProductType() {
            return m_ProductType;
        }

        public static class Builder {
            private final Product m_Product = new Product();

            public Builder setProductId(String productId) {
                m_Product.m_ProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                m_Product.m_ProductType = productType;
                return this;
            }

            /**
             * Returns the builder's one object, so setters called after build still change that
             * product, and a missing id or type passes, where the Play library rejects it.
             */
            public Product build() {
                return m_Product;
            }
        }
    }
}
