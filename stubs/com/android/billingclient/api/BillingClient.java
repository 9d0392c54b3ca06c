// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing). No Play
// service is behind it and it answers unpaid: it connects, knows no products and owns no purchases
// unless a test adds them (addProduct, addPurchase), and every purchase flow shows nothing and ends
// as cancelled by the user, or answers ITEM_ALREADY_OWNED for an owned product. Answers arrive later
// on the main thread, as from the real service.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The stand-in service's catalogue and the account's owned purchases (with their product type).
    private static final List<ProductDetails> s_Products = new ArrayList<>();
    /**
     * Static, so every client sees the same products and purchases until reset(); tests share
     * them.
     */
    private static final Map<Purchase, String> s_Purchases = new LinkedHashMap<>();

    /** Only a test calls this: the service then knows the product. */
    public static void addProduct(ProductDetails details) {
        s_Products.add(details);
    }

    /** Only a test calls this: the account then owns the purchase. */
    public static void addPurchase(String productType, Purchase purchase) {
        s_Purchases.put(purchase, productType);
    }

    /** Back to no products and no purchases. */
    public static void reset() {
        s_Products.clear();
        s_Purchases.clear();
    }

    public static class Builder {
        private PurchasesUpdatedListener m_Listener;

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_Listener = listener;
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases, where the real builder's
         * build() throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(m_Listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener m_Listener;
    private int m_ConnectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_Listener = listener;
    }

    public int getConnectionState() {
        return m_ConnectionState;
    }

    public void startConnection(BillingClientStateListener listener) {
        m_ConnectionState = ConnectionState.CONNECTING;
        m_Handler.post(() -> {
            m_ConnectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            for (ProductDetails details : s_Products) {
                if (details.getProductId().equals(product.getProductId()) && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        m_Handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    /** Shows nothing; an owned product is ITEM_ALREADY_OWNED, else the flow ends as cancelled by the user. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        for (Purchase purchase : s_Purchases.keySet()) {
            if (purchase.getProducts().contains(productId)) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        m_Handler.post(() -> m_Listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        for (Map.Entry<Purchase, String> entry : s_Purchases.entrySet()) {
            if (entry.getValue().equals(params.getProductType())) {
                owned.add(entry.getKey());
            }
        }
        m_Handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Answers OK for any token, owned or not, unlike the real service.
        m_Handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    /** A consumed purchase is no longer owned; a token the account does not own is ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : s_Purchases.keySet()) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                s_Purchases.remove(purchase);
                code = BillingResponseCode.OK;
                break;
            }
        }
        final int responseCode = code;
        m_Handler.post(() -> listener.onConsumeResponse(result(responseCode), params.getPurchaseToken()));
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("").build();
    }
}
