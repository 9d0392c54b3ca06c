// Stand-in for Google Play Billing's QueryProductDetailsResult (com.android.billingclient:billing):
// the details found for a product query.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {

    private final List<ProductDetails> m_ProductDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        m_ProductDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return m_ProductDetailsList;
    }
}
