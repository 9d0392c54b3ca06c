/*
 * Robolectric shadow that stands in for GooglePlayStore's notify methods. Each call appends a list
 * holding the method name without "notify" and then its arguments, so a test can compare whole
 * call sequences with equals. Tokens are recorded as given, so a test can compare them with the
 * object the store method returned.
 */
package com.dravaren.sparkpromo.google.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of GooglePlayStore's native methods: records what the engine is told, one entry a
 * call (its name without "notify", then its arguments).
 */
@Implements(GooglePlayStore.class)
public class ShadowGooglePlayStore {

    /**
     * Static and never cleared here; GooglePlayStoreTest clears it before each test and between
     * steps.
     */
    public static final List<List<Object>> s_Calls = new ArrayList<>();

    /**
     * Arrays.asList makes a list that equals any other list with equal elements in the same order,
     * such as the test's call(...).
     */
    private static void record(Object... call) {
        s_Calls.add(Arrays.asList(call));
    }

    /**
     * Sent during startup; the test clears the list after setup, so it is never compared.
     */
    @Implementation
    protected void notifyServiceReady() {
        record("ServiceReady");
    }

    @Implementation
    protected void notifyPurchaseSucceeded(Object purchaseToken, String productId, String purchaseData, String purchaseSignature) {
        record("PurchaseSucceeded", purchaseToken, productId, purchaseData, purchaseSignature);
    }

    @Implementation
    protected void notifyPurchaseFailed(Object purchaseToken, String productId, int result, String message) {
        record("PurchaseFailed", purchaseToken, productId, result, message);
    }

    @Implementation
    protected void notifyPurchaseRestored(Object purchaseToken, String productId) {
        record("PurchaseRestored", purchaseToken, productId);
    }

    @Implementation
    protected void notifyPurchaseCancelled(Object purchaseToken, String productId) {
        record("PurchaseCancelled", purchaseToken, productId);
    }

    @Implementation
    protected void notifyConsumeSucceeded(Object consumeToken, String productId) {
        record("ConsumeSucceeded", consumeToken, productId);
    }

    @Implementation
    protected void notifyConsumeFailed(Object consumeToken, String productId, int result, String message) {
        record("ConsumeFailed", consumeToken, productId, result, message);
    }

    @Implementation
    protected void notifyRestoreProduct(Object restoreToken, String productId) {
        record("RestoreProduct", restoreToken, productId);
    }

    @Implementation
    protected void notifyRestoreSucceeded(Object restoreToken) {
        record("RestoreSucceeded", restoreToken);
    }

    @Implementation
    protected void notifyPurchaseDetailsSucceeded(Object purchaseDetailsToken, String productId, String purchaseData, String purchaseSignature) {
        record("PurchaseDetailsSucceeded", purchaseDetailsToken, productId, purchaseData, purchaseSignature);
    }

    @Implementation
    protected void notifyQuerySucceeded(Object queryToken, String[] result) {
        // The array is turned into a list because arrays compare by identity, and a list compares
        // by contents against the expected JSON strings.
        record("QuerySucceeded", queryToken, Arrays.asList(result));
    }
}
