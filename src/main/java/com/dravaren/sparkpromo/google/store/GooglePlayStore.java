/*
 * Connects Google Play Billing to native code. Each public request (purchase, consume, restore,
 * purchase details, product details) starts an asynchronous billing call and returns a token, and
 * its outcome is later passed to a native notify* callback together with that same token. Purchase
 * and consume use the product id as the token; the other requests use a new Object. One m_*Token
 * field per request kind marks a request in flight, a second request of that kind is rejected, and
 * the finishing handle* methods clear the field before notifying. Owned purchases found by queries
 * are cached per product id in m_PurchaseInfo, which consume and getPurchaseDetails read.
 */
package com.dravaren.sparkpromo.google.store;

import android.app.Activity;
import android.content.Intent;
import android.util.JsonWriter;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dravaren.sparkpromo.IStoreEventListener;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as the billing client's purchase listener in the constructor, so results of
 * launchBillingFlow arrive in onPurchasesUpdated.
 */
public class GooglePlayStore implements IStoreEventListener, PurchasesUpdatedListener {
    private final String TAG = "GooglePlayStore";

    private final Activity  m_Activity;
    private final BillingClient	m_BillingClient;

    /**
     * Called once when updatePurchaseInfoAsync finishes, with the billing result of its last
     * query.
     */
    private interface IUpdatePurchaseInfoListener {
        void onReady(BillingResult result);
    }

    /**
     * Cached fields of one owned purchase: productId and purchaseToken are parsed out of
     * purchaseData, the purchase's JSON, which is kept whole together with its signature.
     */
    private static class PurchaseInfo {
        public String productId;
        public String purchaseToken;

        public String purchaseData;
        public String purchaseSignature;
    };

    /**
     * Codes given to setProductType. Ids with no code set are treated as PRODUCT_TYPE_UNDEFINED,
     * which purchase refuses and getProductDetails leaves out.
     */
    private static final int PRODUCT_TYPE_NON_CONSUMABLE = 0;
    private static final int PRODUCT_TYPE_CONSUMABLE     = 1;
    private static final int PRODUCT_TYPE_SUBSCRIPTION   = 2;
    private static final int PRODUCT_TYPE_UNDEFINED      = 3;

    /**
     * Only picks which log message handleServiceReady writes.
     */
    private boolean m_IsFirstRun = true;
    /**
     * Product id of the purchase in flight, or null when none. Every handlePurchase* method sets
     * it back to null.
     */
    private String  m_PurchaseToken = null;
    /**
     * Copy of m_PurchaseToken taken at pause. While it is non-null, onPurchasesUpdated ignores
     * updates and the check run at resume settles the purchase instead.
     */
    private String  m_PurchaseTokenOnPause = null;
    /**
     * Product id of the consume in flight, or null when none.
     */
    private String  m_ConsumeToken = null;
    /**
     * Tokens of the restore, purchase-details and product-details requests in flight; each is null
     * when none of that kind is running.
     */
    private Object  m_RestoreToken = null;
    private Object  m_PurchaseDetailsToken = null;
    private Object  m_QueryToken = null;

    /**
     * Guarded by its own lock rather than the object's, since it is read and written from billing
     * callbacks that are not synchronized methods.
     */
    private final Map<String, PurchaseInfo> m_PurchaseInfo = new HashMap<>();
    private final Map<String, Integer> m_ProductTypes = new HashMap<>();

    /**
     * Implemented in native code; every outcome of this class reaches the native side through one
     * of these calls.
     */
    private native void notifyServiceReady();
    private native void notifyServiceNotReady();
    private native void notifyServiceNotSupported(int result, String message);
    private native void notifyPurchaseSucceeded(Object purchaseToken, String productId, String purchaseData, String purchaseSignature);
    private native void notifyPurchaseFailed(Object purchaseToken, String productId, int result, String message);
    private native void notifyPurchaseRestored(Object purchaseToken, String productId);
    private native void notifyPurchaseCancelled(Object purchaseToken, String productId);
    private native void notifyConsumeSucceeded(Object consumeToken, String productId);
    private native void notifyConsumeFailed(Object consumeToken, String productId, int result, String message);
    private native void notifyRestoreProduct(Object restoreToken, String productId);
    private native void notifyRestoreSucceeded(Object restoreToken);
    private native void notifyRestoreFailed(Object restoreToken, int result, String message);
    private native void notifyPurchaseDetailsSucceeded(Object purchaseDetailsToken, String productId, String purchaseData, String purchaseSignature);
    private native void notifyPurchaseDetailsFailed(Object purchaseDetailsToken, String productId, int result, String message);
    private native void notifyQuerySucceeded(Object queryToken, String[] result);
    private native void notifyQueryFailed(Object queryToken, int result, String message);

    /**
     * Builds the client with automatic reconnection and pending one-time purchases enabled, then
     * starts connecting at once; readiness is reported later through the listener in
     * startConnection.
     */
    public GooglePlayStore(Activity activity) {

        m_Activity = activity;

        BillingClient.Builder builder = BillingClient.newBuilder(m_Activity);
        builder.enableAutoServiceReconnection();
        builder.enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build());
        // Makes onPurchasesUpdated receive the results of the purchase flows started by purchase.
        builder.setListener(this);

        m_BillingClient = builder.build();

        startConnection();
	}
    
    @Override
	public void destroy() {
    }

    /**
     * Left empty: purchase results come back through the billing listeners, not through activity
     * results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void pause() {

        // The pending purchase is checked again at resume.

        Log.d(TAG, "Pause");

        // With no purchase pending this stores null, and updates keep flowing to
        // handleOnPurchasesUpdated as before.
        m_PurchaseTokenOnPause = m_PurchaseToken;
    }

    @Override
    public void resume() {

        Log.d(TAG, "Resume");

        // Settles a purchase that was pending when the activity paused.
        queryPurchasesAfterResume();
    }

    /**
     * Does nothing when no purchase is pending. Only one-time (INAPP) purchases are queried.
     */
    private void queryPurchasesAfterResume() {

        // Checks whether the pending purchase is owned; if it is not, the purchase is reported as cancelled.

        if (m_PurchaseToken != null) {

            QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();

            m_BillingClient.queryPurchasesAsync(queryParams,
                new PurchasesResponseListener() {

                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                    // m_PurchaseToken holds the product id of the purchase in progress, so this
                    // keeps the owned purchases of that product. Only they are passed on, as
                    // handleOnPurchasesUpdated acknowledges and reports whichever purchase comes
                    // first in the list. A product that is not owned is reported as cancelled.
                    final List<Purchase> purchases = new ArrayList<>();
                    for (Purchase purchase : list) {
                        // Matches by product id, since m_PurchaseToken is the id passed to
                        // purchase.
                        if (purchase.getProducts().contains(m_PurchaseToken)) {
                            purchases.add(purchase);
                        }
                    }
                    boolean hadProduct = !purchases.isEmpty();

                    // Example: a purchase of "p1" is pending, the user leaves the store screen
                    // without buying, and the owned list lacks "p1"; the result becomes
                    // USER_CANCELED and handleOnPurchasesUpdated reports a cancel. If "p1" is
                    // owned, the query's own result is passed on.
                    final BillingResult result = (!hadProduct) ?
                        BillingResult.newBuilder()
                            .setResponseCode(BillingResponseCode.USER_CANCELED)
                            .setDebugMessage("")
                            .build() : billingResult;

                    // Runs on the UI thread; handleOnPurchasesUpdated takes the object's lock
                    // itself.
                    m_Activity.runOnUiThread(() -> handleOnPurchasesUpdated(result, purchases));
                }
            });
        }
    }
    /**
     * OK from setup reports the service ready; any other code reports it not supported, with the
     * code and debug message; a lost connection reports it not ready. Also called again by the
     * request methods when they find the client disconnected.
     */
    private void startConnection() {

        m_BillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    handleServiceReady();
                } else {
                    handleServiceNotSupported(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                handleServiceNotReady();
            }
        });
    }

    private void handleServiceReady() {

        // notifyServiceReady is sent on every successful setup; the flag only changes the log
        // text.
        if (m_IsFirstRun) {
            Log.d(TAG, "Service ready.");
        } else {
            Log.d(TAG, "Service connected restored.");
        }

        m_IsFirstRun = false;

        notifyServiceReady();
    }

    private void handleServiceNotReady() {

        Log.d(TAG, "Service connection lost.");

        notifyServiceNotReady();
    }

    private void handleServiceNotSupported(int result, String message) {

        Log.d(TAG, "Service not ready.");

        notifyServiceNotSupported(result, message);
    }

    /**
     * Has to be called for an id before purchase or getProductDetails can use it; a later call for
     * the same id overwrites the type.
     */
    public synchronized void setProductType(String productId, int productType) {
        m_ProductTypes.put(productId, productType);
    }

    /**
     * Returns PRODUCT_TYPE_UNDEFINED for an id never passed to setProductType.
     */
    private Integer getProductType(String productId) {

        Integer productType = m_ProductTypes.get(productId);
        if (productType == null) {
            productType = PRODUCT_TYPE_UNDEFINED;
        }

        return productType;
    }

    /**
     * Returns the product id as the token, or null when the id has no known type; in that null
     * case no notification is sent and no state changes. The purchase result arrives later through
     * a notify* call.
     */
    public synchronized Object purchase(final String productId) {

        int connectionState = m_BillingClient.getConnectionState();
        if (connectionState != BillingClient.ConnectionState.CONNECTED) {
            // The failure is posted to the UI thread. A reconnect is started unless the client is
            // already CONNECTING or is CLOSED.
            m_Activity.runOnUiThread(() -> {
                handlePurchaseFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED) {
                    startConnection();
                }
            });
            return productId;
        }

        // Any pending purchase blocks a new one, whatever its product. The message differs only
        // when the consume in flight is for the product being purchased.
        boolean isSameProductPending = (m_PurchaseToken != null);
        boolean isSameProductConsuming = (m_ConsumeToken != null && m_ConsumeToken.equals(m_PurchaseToken));
        if (isSameProductPending) {
            m_Activity.runOnUiThread(() -> {
                if (isSameProductConsuming) {
                    notifyPurchaseFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Consumption of this product is already in progress.");
                    return;
                }
                notifyPurchaseFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Purchase already in progress.");
            });
            return productId;
        }

        // Create products list.

        QueryProductDetailsParams.Product.Builder builder =
            QueryProductDetailsParams.Product.newBuilder();

        builder.setProductId(productId);
        
        // Set product type.
        
        Integer productType = getProductType(productId);

        // Subscriptions are queried as SUBS; consumable and non-consumable products both as INAPP.
        if (productType == PRODUCT_TYPE_SUBSCRIPTION) {
            builder.setProductType(BillingClient.ProductType.SUBS);
        } else if (productType == PRODUCT_TYPE_CONSUMABLE || productType == PRODUCT_TYPE_NON_CONSUMABLE) {
            builder.setProductType(BillingClient.ProductType.INAPP);
        } else {
            return null;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(builder.build());
    
        // Set before the asynchronous query, so another purchase call is rejected meanwhile and
        // the callbacks below can report under this token.
        m_PurchaseToken = productId;

        QueryProductDetailsParams params =
            QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        m_BillingClient.queryProductDetailsAsync(params,
            (billingResult, queryProductDetailsResult) -> {

                List<ProductDetails> productDetails = queryProductDetailsResult.getProductDetailsList();

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // The query asked for one product, so only the first entry is checked against
                    // the requested id.
                    if (productDetails.size() != 0 && productDetails.get(0).getProductId().equals(productId)) {

                        // Now purchase product.
                        // Start the purchase UI flow for SKU
                        ProductDetails details = productDetails.get(0);
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(details)
                                    .build()
                            );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                        // The result here only says whether the flow started; the purchase itself
                        // is reported later in onPurchasesUpdated. OK therefore leaves the
                        // purchase pending, ITEM_ALREADY_OWNED reports it as restored, and any
                        // other code reports a failure.
                        billingResult = m_BillingClient.launchBillingFlow(m_Activity, billingFlowParams);

                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            handlePurchaseRestored(m_PurchaseToken, productId);
                        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handlePurchaseFailed(m_PurchaseToken, productId, billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }

                        return;
                    } else {
                        // An empty details list, or one naming another id, is reported as
                        // ITEM_UNAVAILABLE.
                        handlePurchaseFailed(m_PurchaseToken, productId, BillingResponseCode.ITEM_UNAVAILABLE, "SKU not available");
                    }
                } else {
                    handlePurchaseFailed(m_PurchaseToken, productId, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            });
    
        return m_PurchaseToken;
    }

    /**
     * Updates are forwarded only while a purchase is pending and no pause was recorded during it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // Updates arriving after a pause during a purchase are left to the check at resume.

        if (m_PurchaseToken != null && m_PurchaseTokenOnPause == null) {
            handleOnPurchasesUpdated(billingResult, list);
        }
    }

    /**
     * On OK, only the first purchase in the list is acknowledged, and success is reported only
     * once the acknowledge call returns OK. The product id passed on is m_PurchaseToken, not one
     * read from the purchase.
     */
    private synchronized void handleOnPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {

            Purchase purchase = list.get(0);
            String purchaseData = purchase.getOriginalJson();
            String purchaseSignature  = purchase.getSignature();

            // Acknowledge the purchase.

            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();

            m_BillingClient.acknowledgePurchase(params,
                (billingResult1) -> {
                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // m_PurchaseToken is read when the acknowledge callback runs; the
                        // purchase's JSON and signature come from the values captured above.
                        handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken, purchaseData, purchaseSignature);
                    } else {
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, billingResult1.getResponseCode(), billingResult1.getDebugMessage());
                    }
                });

        } else if (billingResult.getResponseCode() ==  BillingResponseCode.ITEM_ALREADY_OWNED) {
            // ITEM_ALREADY_OWNED is reported as a restore and USER_CANCELED as a cancel; every
            // other code is reported as a failure.
            handlePurchaseRestored(m_PurchaseToken, m_PurchaseToken);
        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);
        } else {
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    /**
     * Each purchase outcome clears both pending fields, which allows the next purchase and ends
     * the check at resume, and only then notifies the native side.
     */
    private synchronized void handlePurchaseSucceeded(Object purchaseToken, String productId, String purchaseData, String purchaseSignature) {

        Log.i(TAG, String.format("%s: Purchase succeeded.", productId));

        m_PurchaseToken = null;
        m_PurchaseTokenOnPause = null;

        notifyPurchaseSucceeded(purchaseToken, productId, purchaseData, purchaseSignature);
    }

    private synchronized void handlePurchaseRestored(Object purchaseToken, String productId) {

        Log.i(TAG, String.format("%s: Purchase restored.", productId));

        m_PurchaseToken = null;
        m_PurchaseTokenOnPause = null;

        notifyPurchaseRestored(purchaseToken, productId);
    }

    private synchronized void handlePurchaseCancelled(Object purchaseToken, String productId) {

        Log.i(TAG, String.format("%s: Purchase cancelled.", productId));

        m_PurchaseToken = null;
        m_PurchaseTokenOnPause = null;

        notifyPurchaseCancelled(purchaseToken, productId);
    }

    /**
     * Also used for early failures such as a disconnected client, where purchaseToken and
     * productId are the same requested id.
     */
    private synchronized void handlePurchaseFailed(Object purchaseToken, String productId, int result, String error) {

        Log.e(TAG, String.format("%s: Purchase failed with code '%s'. Reason: %s", productId, resultToString(result), error));

        m_PurchaseToken = null;
        m_PurchaseTokenOnPause = null;

        notifyPurchaseFailed(purchaseToken, productId, result, error);
    }

    /**
     * Returns the product id as the token. Consuming needs the purchase token from the cache; when
     * the product is not cached, owned purchases are queried first.
     */
    public synchronized Object consume(final String productId) {

        final int connectionState = m_BillingClient.getConnectionState();
        if (connectionState != BillingClient.ConnectionState.CONNECTED) {
            m_Activity.runOnUiThread(() -> {
                handleConsumeFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED) {
                    startConnection();
                }
            });
            return productId;
        }

        // Any consume in flight blocks a new one. The message differs only when the consume in
        // flight is for the product that has a purchase pending.
        boolean isSameProductConsuming = (m_ConsumeToken != null);
        boolean isSameProductPending = (m_PurchaseToken != null && m_PurchaseToken.equals(m_ConsumeToken));

        if (isSameProductConsuming) {
            m_Activity.runOnUiThread(() -> {
                if (isSameProductPending) {
                    notifyConsumeFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Purchase of this product is already in progress.");
                    return;
                }
                notifyConsumeFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Consumption already in progress.");
            });
            return productId;
        }

        m_ConsumeToken = productId;

        PurchaseInfo purchaseInfo = getPurchaseInfo(productId);
        if (purchaseInfo == null) {
            // The query's result is ignored here; startConsume reads the cache again and reports
            // missing information itself.
            updatePurchaseInfoAsync(result -> {
                startConsume(productId, getPurchaseInfo(productId), true);
            });
        } else {
            startConsume(productId, purchaseInfo, true);
        }

        return m_ConsumeToken;
    }

    /**
     * retry allows one refresh of the cache after ITEM_NOT_OWNED; the second attempt passes false,
     * so there are at most two consume calls.
     */
    private void startConsume(final String productId, PurchaseInfo purchaseInfo, boolean retry) {

        if (purchaseInfo != null && purchaseInfo.purchaseToken != null) {

            ConsumeResponseListener listener = (billingResult, purchaseToken) -> {

                // Example: the cached token for "p1" no longer matches an owned purchase, so the
                // first consume returns ITEM_NOT_OWNED; the cache is refreshed and startConsume
                // runs again with retry false. A second ITEM_NOT_OWNED then ends in a failure with
                // the "not purchased" message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED && retry) {
                    updatePurchaseInfoAsync(result -> {
                        startConsume(productId, getPurchaseInfo(productId), false);
                    });
                    return;
                }

                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    handleConsumeSucceeded(m_ConsumeToken, productId);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    handleConsumeFailed(m_ConsumeToken, productId, billingResult.getResponseCode(), "Product was not purchased therefore cannot be consumed.");
                } else {
                    handleConsumeFailed(m_ConsumeToken, productId, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            };

            ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseInfo.purchaseToken)
                .build();

            m_BillingClient.consumeAsync(params, listener);

        } else if (purchaseInfo != null) {
            // A cached entry without a purchase token and a product with no cached entry fail with
            // different messages.
            handleConsumeFailed(m_ConsumeToken, productId, BillingResponseCode.ERROR, "Product information does not contain purchase token.");
        } else {
            handleConsumeFailed(m_ConsumeToken, productId, BillingResponseCode.ERROR, "Product information is not available.");
        }
    }

    private synchronized void handleConsumeSucceeded(Object consumeToken, String productId) {

        Log.i(TAG, String.format("Consume succeeded: %s", productId));

        m_ConsumeToken = null;

        // Dropping the entry means a later consume of this product queries owned purchases again
        // before consuming.
        removePurchaseInfo(productId);

        notifyConsumeSucceeded(consumeToken, productId);
    }

    private synchronized void handleConsumeFailed(Object consumeToken, String productId, int result, String error) {

        Log.e(TAG, String.format("%s: Consume failed with code '%s'. Reason: %s", productId, resultToString(result), error));

        // The cache entry is kept on failure.
        m_ConsumeToken = null;

        notifyConsumeFailed(consumeToken, productId, result, error);
    }

    /**
     * Returns a new Object as the token. Only one-time (INAPP) purchases are restored;
     * subscriptions are not queried here.
     */
    public Object restoreProducts() {

        final Object restoreToken = new Object();

        final int connectionState = m_BillingClient.getConnectionState();
        if (connectionState != BillingClient.ConnectionState.CONNECTED) {
            m_Activity.runOnUiThread(() -> {
                handleRestoreFailed(restoreToken, BillingResponseCode.ERROR, "Billing service is not ready.");
                if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED) {
                    startConnection();
                }
            });
            return restoreToken;
        }

        // Only one restore may run at a time. The rejected call gets its own token and is answered
        // directly, so m_RestoreToken stays with the running restore.
        if (m_RestoreToken != null) {
            m_Activity.runOnUiThread(() -> {
                notifyRestoreFailed(restoreToken, BillingResponseCode.ERROR, "Restore already in progress.");
            });
            return restoreToken;
        }

        m_RestoreToken = restoreToken;

        QueryPurchasesParams queryParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

            m_BillingClient.queryPurchasesAsync(queryParams, (billingResult, list) -> {

            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                // Each owned purchase is cached and reported under its first product id, then the
                // restore is reported as succeeded. An empty list gives success with no products
                // reported.
                for (Purchase purchase : list) {
                    addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
                    handleRestoreProduct(m_RestoreToken, purchase.getProducts().get(0));
                }
                handleRestoreSucceeded(m_RestoreToken);
            } else
            {
                handleRestoreFailed(m_RestoreToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        });

        return m_RestoreToken;
    }

    private synchronized void handleRestoreProduct(Object restoreToken, String productId) {
        Log.i(TAG, String.format("Product restored: %s", productId));
        notifyRestoreProduct(restoreToken, productId);
    }

    /**
     * Clearing m_RestoreToken allows the next restore; handleRestoreProduct leaves it set because
     * more products may follow.
     */
    private synchronized void handleRestoreSucceeded(Object restoreToken) {

        Log.i(TAG, "Restore succeeded.");

        m_RestoreToken = null;

        notifyRestoreSucceeded(restoreToken);
    }

    private synchronized void handleRestoreFailed(Object restoreToken, int result, String error) {

        Log.e(TAG, String.format("Restore failed with code '%s'. Reason: %s", resultToString(result), error));

        m_RestoreToken = null;

        notifyRestoreFailed(restoreToken, result, error);
    }

    /**
     * Returns a new Object as the token. The details are the purchase JSON and signature of an
     * owned one-time purchase of the product.
     */
    public synchronized Object getPurchaseDetails(final String productId) {

        final Object purchaseDetailsToken = new Object();

        final int connectionState = m_BillingClient.getConnectionState();
        if (connectionState != BillingClient.ConnectionState.CONNECTED) {
            m_Activity.runOnUiThread(() -> {
                handlePurchaseDetailsFailed(purchaseDetailsToken, productId, BillingResponseCode.ERROR, "Billing service is not ready.");
                if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED) {
                    startConnection();
                }
            });
            return purchaseDetailsToken;
        }

        if (m_PurchaseDetailsToken != null) {
            m_Activity.runOnUiThread(() -> {
                notifyPurchaseDetailsFailed(purchaseDetailsToken, productId, BillingResponseCode.ERROR, "Query already in progress.");
            });
            return purchaseDetailsToken;
        }

        m_PurchaseDetailsToken = purchaseDetailsToken;

        QueryPurchasesParams queryParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        m_BillingClient.queryPurchasesAsync(queryParams, (billingResult, list) -> {
            // Every returned purchase refreshes its cache entry before the lookup, so the entry
            // read below reflects this query when the product is owned.
            for (Purchase purchase : list) {
                addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
            }

            PurchaseInfo pi = getPurchaseInfo(productId);
            // Success needs an OK result and a cached entry with both purchase data and signature.
            if (billingResult.getResponseCode() == BillingResponseCode.OK && pi != null && pi.purchaseData != null && pi.purchaseSignature != null) {
                handlePurchaseDetailsSucceeded(m_PurchaseDetailsToken, productId, pi.purchaseData, pi.purchaseSignature);
            } else {
                handlePurchaseDetailsFailed(m_PurchaseDetailsToken, productId, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        });

        return m_PurchaseDetailsToken;
    }

    private synchronized void  handlePurchaseDetailsSucceeded(Object purchaseDetailsToken, String productId, String result, String purchaseSignature) {

        Log.i(TAG, "Purchase details query succeeded.");

        m_PurchaseDetailsToken = null;

        notifyPurchaseDetailsSucceeded(purchaseDetailsToken, productId, result, purchaseSignature);
    }

    private synchronized void  handlePurchaseDetailsFailed(Object purchaseDetailsToken, String productId, int result, String error) {

        Log.e(TAG, String.format("Purchase details query failed with code '%s'. Reason: %s", resultToString(result), error));

        m_PurchaseDetailsToken = null;

        notifyPurchaseDetailsFailed(purchaseDetailsToken, productId, result, error);
    }

    /**
     * Returns a new Object as the token. One-time and subscription products need separate queries,
     * so up to two run and their results are joined into one response of JSON strings.
     */
    public synchronized Object getProductDetails(final String[] productIds) {

        final Object queryToken = new Object();

        final int connectionState = m_BillingClient.getConnectionState();
        if (connectionState != BillingClient.ConnectionState.CONNECTED) {
            m_Activity.runOnUiThread(() -> {
                handleQueryFailed(queryToken, BillingResponseCode.ERROR, "Billing service is not ready.");
                if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED) {
                    startConnection();
                }
            });
            return queryToken;
        }

        if (m_QueryToken != null) {
            m_Activity.runOnUiThread(() -> {
                notifyQueryFailed(queryToken, BillingResponseCode.ERROR, "Query already in progress.");
            });
            return queryToken;
        }

        m_QueryToken = queryToken;

        List<String> inappProductIds = new ArrayList<>();
        List<String> subsProductIds = new ArrayList<>();

        // Ids with no known type are left out of both queries.
        for (String productId : productIds) {

            if (getProductType(productId) == PRODUCT_TYPE_SUBSCRIPTION) {
                subsProductIds.add(productId);
            } else if (getProductType(productId) == PRODUCT_TYPE_CONSUMABLE || getProductType(productId) == PRODUCT_TYPE_NON_CONSUMABLE) {
                inappProductIds.add(productId);
            }
        }

        // expectedResponseCount is the number of queries issued: 1 when all known ids share one
        // type, 2 when both types are present.
        int responseCount = 0;
        if (!inappProductIds.isEmpty()) {
            responseCount++;
        }

        if (!subsProductIds.isEmpty()) {
            responseCount++;
        }

        final int expectedResponseCount = responseCount;

        // One listener instance serves both queries, so its counter and result list span both
        // responses.
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {

            // Count of responses so far, the last OK result seen, and the JSON of every product
            // from OK responses.
            private int m_ResponseCount = 0;
            private final Object m_SyncToken = new Object();
            private BillingResult m_LastResult = null;
            private final List<String> m_Result = new ArrayList<>();

            /**
             * Writes product id, title, description and, for one-time products,
             * price, price_amount_micros and price_currency_code as a JSON object.
             */
            private String productDetailsToSparkJson(ProductDetails details) {
                try {
                    StringWriter writer = new StringWriter();

                    JsonWriter jsonWriter = new JsonWriter(writer);
                    jsonWriter.beginObject();
                    jsonWriter.name("productId");
                    jsonWriter.value(details.getProductId());
                    jsonWriter.name("title");
                    jsonWriter.value(details.getTitle());
                    jsonWriter.name("description");
                    jsonWriter.value(details.getDescription());

                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseDetails = details.getOneTimePurchaseOfferDetails();
                    if (oneTimePurchaseDetails != null) {
                        jsonWriter.name("price");
                        jsonWriter.value(oneTimePurchaseDetails.getFormattedPrice());
                        jsonWriter.name("price_amount_micros");
                        jsonWriter.value(oneTimePurchaseDetails.getPriceAmountMicros());
                        jsonWriter.name("price_currency_code");
                        jsonWriter.value(oneTimePurchaseDetails.getPriceCurrencyCode());
                    }
                    jsonWriter.endObject();
                    jsonWriter.close();

                    return writer.toString();
                }
                catch (IOException exception) {
                    return null;
                }
            }
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {

                List<ProductDetails> productDetails = queryProductDetailsResult.getProductDetailsList();

                boolean isFinalResponse = false;

                // The two responses may arrive on different threads, so counting and collecting
                // are done under one lock.
                synchronized (m_SyncToken) {

                    m_ResponseCount++;

                    if (m_ResponseCount == expectedResponseCount) {
                        isFinalResponse = true;
                    }

                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        for (ProductDetails details : productDetails) {
                            m_Result.add(productDetailsToSparkJson(details));
                        }
                        // m_LastResult is only ever set from an OK response, so it is null exactly
                        // when no response so far was OK.
                        if (m_LastResult == null || m_LastResult.getResponseCode() == BillingResponseCode.OK) {
                            m_LastResult = billingResult;
                        }
                    }
                }

                // Earlier responses only add their products; the reply is sent once, on the last
                // response.
                if (!isFinalResponse) {
                    return;
                }

                // Example: INAPP returns OK with two products and SUBS fails; two responses are
                // expected, and after the second m_LastResult is OK, so success carries two JSON
                // strings. If both fail, m_LastResult stays null and the failure carries the code
                // of the later response.
                if (m_LastResult != null) {
                    if (m_LastResult.getResponseCode() == BillingResponseCode.OK) {
                        String[] tmp = new String[m_Result.size()];
                        tmp = m_Result.toArray(tmp);
                        handleQuerySucceeded(m_QueryToken, tmp);
                    } else {
                        handleQueryFailed(m_QueryToken, m_LastResult.getResponseCode(), m_LastResult.getDebugMessage());
                    }
                } else {
                    handleQueryFailed(m_QueryToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        };

        // The queries run only for non-empty lists, matching expectedResponseCount.
        if (!inappProductIds.isEmpty()) {

            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : inappProductIds) {
                products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .setProductId(productId)
                        .build()
                    );
            }

            QueryProductDetailsParams.Builder productParamsBuilder = QueryProductDetailsParams.newBuilder();
            productParamsBuilder.setProductList(products);
            m_BillingClient.queryProductDetailsAsync(productParamsBuilder.build(), listener);
        }

        if (!subsProductIds.isEmpty()) {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : subsProductIds) {
                products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId(productId)
                        .build()
                );
            }

            QueryProductDetailsParams.Builder productParamsBuilder = QueryProductDetailsParams.newBuilder();
            productParamsBuilder.setProductList(products);
            m_BillingClient.queryProductDetailsAsync(productParamsBuilder.build(), listener);
        }

        return m_QueryToken;
    }

    /**
     * Clearing m_QueryToken allows the next product-details request.
     */
    private synchronized void handleQuerySucceeded(Object queryToken, String[] result) {

        Log.i(TAG, "Query succeeded.");

        m_QueryToken = null;

        notifyQuerySucceeded(queryToken, result);
    }

    private synchronized void handleQueryFailed(Object queryToken, int result, String error) {

        Log.e(TAG, String.format("Query failed with code '%s'. Reason: %s", resultToString(result), error));

        m_QueryToken = null;

        notifyQueryFailed(queryToken, result, error);
    }

    /**
     * Used only for log messages; named codes map to their constant names.
     */
    private String resultToString(int result) {

        switch (result) {
            case BillingResponseCode.BILLING_UNAVAILABLE: // 3
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR: // 5
                return "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR: // 6
                return "ERROR";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED: // -2
                return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.ITEM_ALREADY_OWNED: // 7
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED: // 8
                return "ITEM_NOT_OWNED";
            case BillingResponseCode.ITEM_UNAVAILABLE: // 4
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.NETWORK_ERROR: // 12
                return "NETWORK_ERROR";
            case BillingResponseCode.OK: // 0
                return "OK";
            case BillingResponseCode.SERVICE_DISCONNECTED: // -1
                return "SERVICE_DISCONNECTED";
            case BillingResponseCode.SERVICE_UNAVAILABLE: // 2
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.USER_CANCELED: // 1
                return "USER_CANCELED";
        }

        // Example: 99 gives "Unknown result code 99."
        return String.format("Unknown result code %d.", result);
    }

    /**
     * Queries owned one-time purchases, then subscriptions, caching every purchase found, and
     * calls listener once at the end. A failing result at either step ends the chain and is passed
     * to the listener.
     */
    private void updatePurchaseInfoAsync(IUpdatePurchaseInfoListener listener) {

        PurchasesResponseListener purchaseResponse = new PurchasesResponseListener() {

            // Distinguishes the INAPP response from the SUBS response, both of which this same
            // instance receives.
            boolean m_FirstPass = true;

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    for (Purchase purchase : list) {
                        addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
                        // Each product found is also passed to handleRestoreProduct under
                        // m_RestoreToken as it stands at that moment.
                        handleRestoreProduct(m_RestoreToken, purchase.getProducts().get(0));
                    }

                    if (m_FirstPass) {
                        m_FirstPass = false;
                        QueryPurchasesParams queryParams =
                            QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
                        // Passing this reuses the instance, so m_FirstPass is already false when
                        // the SUBS response arrives and the chain ends there.
                        m_BillingClient.queryPurchasesAsync(queryParams, this);

                        return;
                    }

                    listener.onReady(billingResult);

                } else {
                    // When the INAPP query fails, SUBS is never queried.
                    listener.onReady(billingResult);
                }
            }
        };

        QueryPurchasesParams queryParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        m_BillingClient.queryPurchasesAsync(queryParams, purchaseResponse);
    }

    /**
     * One entry per product id; a newer purchase of the same product replaces the older entry.
     */
    private void addPurchaseInfo(String purchaseData, String purchaseSignature) {
        try {
            PurchaseInfo pi = new PurchaseInfo();
            JSONObject purchaseJson = new JSONObject(purchaseData);
            pi.productId = purchaseJson.getString("productId");
            pi.purchaseToken = purchaseJson.getString("purchaseToken");
            pi.purchaseData = purchaseData;
            pi.purchaseSignature = purchaseSignature;
            synchronized(m_PurchaseInfo) {
                m_PurchaseInfo.remove(pi.productId);
                m_PurchaseInfo.put(pi.productId, pi);
            }
        } catch (Exception e) {
            return;
        }
    }

    private void removePurchaseInfo(String productId) {
        synchronized (m_PurchaseInfo) {
            m_PurchaseInfo.remove(productId);
        }
    }

    /**
     * Returns null when the product has no cached purchase.
     */
    private PurchaseInfo getPurchaseInfo(String productId) {
        synchronized(m_PurchaseInfo) {
            if (m_PurchaseInfo.containsKey(productId)) {
                return m_PurchaseInfo.get(productId);
            }
        }
        return null;
    }
}
