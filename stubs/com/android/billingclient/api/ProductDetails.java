// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient:billing): a product
// the stand-in service knows, with its one-time offer (none for a subscription).
package com.android.billingclient.api;

public class ProductDetails {

    private final String m_ProductId;
    private final String m_ProductType;
    private final String m_Title;
    private final String m_Description;
    private final OneTimePurchaseOfferDetails m_OneTimePurchaseOfferDetails;

    /**
     * Takes the values directly, while the Play library's ProductDetails is read from the
     * service's JSON; there is no getSubscriptionOfferDetails here.
     */
    public ProductDetails(String productId, String productType, String title, String description, OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        m_ProductId = productId;
        m_ProductType = productType;
        m_Title = title;
        m_Description = description;
        m_OneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public String getProductId() {
        return m_ProductId;
    }

    public String getProductType() {
        return m_ProductType;
    }

    public String getTitle() {
        return m_Title;
    }

    public String getDescription() {
        return m_Description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return m_OneTimePurchaseOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String m_FormattedPrice;
        private final long m_PriceAmountMicros;
        private final String m_PriceCurrencyCode;

        public OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            m_FormattedPrice = formattedPrice;
            m_PriceAmountMicros = priceAmountMicros;
            m_PriceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return m_FormattedPrice;
        }

        public long getPriceAmountMicros() {
            return m_PriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return m_PriceCurrencyCode;
        }
    }
}
