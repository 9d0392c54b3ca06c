/*
 * Tests of GooglePlayStore as the game activity's SparkPromo module creates it. The billing client
 * stub holds the products and purchases, and ShadowGooglePlayStore records every notify callback.
 * Each test calls a store method, idles the main looper so that posted callbacks run, then
 * compares the recorded calls in order. The store method's return value is the token each callback
 * carries first: the product id for purchase and consume, and an object for restore, purchase
 * details and queries.
 */
package com.dravaren.sparkpromo.google.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.dravaren.persiannights2.gp.free.PersianNights2Activity;
import com.dravaren.sparkpromo.SparkPromo;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The store as the engine drives it: the game activity's SparkPromo module has created it, and
 * the stand-in billing service answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayStore.class)
public class GooglePlayStoreTest {

    /**
     * Type codes handed to setProductType; a product with no code set cannot be bought.
     */
    private static final int CONSUMABLE = 1;
    private static final int SUBSCRIPTION = 2;

    /**
     * The shadow's static list itself, so the test sees callbacks as they are recorded.
     */
    private final List<List<Object>> m_Calls = ShadowGooglePlayStore.s_Calls;
    private ActivityController<PersianNights2Activity> m_Game;
    private GooglePlayStore m_Store;

    @Before
    public void startGame() {
        // The stub's products and purchases are static too and are reset before each test adds its
        // own.
        BillingClient.reset();
        BillingClient.addProduct(new ProductDetails("gem", BillingClient.ProductType.INAPP, "Gem", "A gem",
            new ProductDetails.OneTimePurchaseOfferDetails("$1.99", 1990000, "USD")));
        BillingClient.addProduct(new ProductDetails("vip", BillingClient.ProductType.SUBS, "VIP", "Monthly", null));
        m_Game = Robolectric.buildActivity(PersianNights2Activity.class).setup();
        m_Store = (GooglePlayStore) SparkPromo.getInstance().getGooglePlayStore();
        m_Store.setProductType("gem", CONSUMABLE);
        m_Store.setProductType("vip", SUBSCRIPTION);
        // Cleared after startup so callbacks from starting the game, such as ServiceReady, are not
        // compared.
        m_Calls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object> call(Object... args) {
        return Arrays.asList(args);
    }

    @Test
    public void purchaseOfAnIdWithNoTypeReturnsNull() {
        assertNull(m_Store.purchase("unknown"));
        idle();
        assertEquals(0, m_Calls.size());
    }

    @Test
    public void purchaseEndsCancelledAndFreesTheNextPurchase() {
        assertEquals("gem", m_Store.purchase("gem"));
        idle();
        assertEquals(Arrays.asList(call("PurchaseCancelled", "gem", "gem")), m_Calls);

        assertEquals("gem", m_Store.purchase("gem"));
        idle();
        assertEquals(Arrays.asList(call("PurchaseCancelled", "gem", "gem"), call("PurchaseCancelled", "gem", "gem")), m_Calls);
    }

    @Test
    public void secondPurchaseWhileOnePendingFailsAndTheFirstStillEnds() {
        m_Store.purchase("gem");
        assertEquals("vip", m_Store.purchase("vip"));
        idle();
        assertEquals(Arrays.asList(call("PurchaseFailed", "vip", "vip", BillingClient.BillingResponseCode.ERROR, "Purchase already in progress."),
            call("PurchaseCancelled", "gem", "gem")), m_Calls);
    }

    @Test
    public void purchasePaidBehindThePauseReportsItsOwnProduct() throws Exception {
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, new Purchase("{\"productId\":\"sword\",\"purchaseToken\":\"token-s\"}", "sword-sig"));
        m_Store.purchase("gem");
        m_Game.pause();
        idle();
        final String json = "{\"productId\":\"gem\",\"purchaseToken\":\"token-g\"}";
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, new Purchase(json, "gem-sig"));
        m_Game.resume();
        idle();
        assertEquals(Arrays.asList(call("PurchaseSucceeded", "gem", "gem", json, "gem-sig")), m_Calls);
    }

    @Test
    public void purchaseOfAnOwnedProductIsRestored() throws Exception {
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, new Purchase("{\"productId\":\"gem\",\"purchaseToken\":\"token-g\"}", "gem-sig"));
        m_Store.purchase("gem");
        idle();
        assertEquals(Arrays.asList(call("PurchaseRestored", "gem", "gem")), m_Calls);
    }

    @Test
    public void consumeOfAProductNotOwnedFails() {
        assertEquals("gem", m_Store.consume("gem"));
        idle();
        assertEquals(Arrays.asList(call("ConsumeFailed", "gem", "gem", BillingClient.BillingResponseCode.ERROR, "Product information is not available.")), m_Calls);
    }

    @Test
    public void ownedPurchaseIsRestoredDetailedAndConsumed() throws Exception {
        final String json = "{\"productId\":\"gem\",\"purchaseToken\":\"token-1\"}";
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, new Purchase(json, "signature"));

        final Object restore = m_Store.restoreProducts();
        idle();
        assertEquals(Arrays.asList(call("RestoreProduct", restore, "gem"), call("RestoreSucceeded", restore)), m_Calls);

        m_Calls.clear();
        final Object details = m_Store.getPurchaseDetails("gem");
        idle();
        assertEquals(Arrays.asList(call("PurchaseDetailsSucceeded", details, "gem", json, "signature")), m_Calls);

        m_Calls.clear();
        m_Store.consume("gem");
        idle();
        assertEquals(Arrays.asList(call("ConsumeSucceeded", "gem", "gem")), m_Calls);
    }

    @Test
    public void productDetailsAreJson() {
        final Object query = m_Store.getProductDetails(new String[] { "gem", "vip", "unknown" });
        idle();
        assertEquals(Arrays.asList(call("QuerySucceeded", query, Arrays.asList(
            "{\"productId\":\"gem\",\"title\":\"Gem\",\"description\":\"A gem\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}",
            "{\"productId\":\"vip\",\"title\":\"VIP\",\"description\":\"Monthly\"}"))), m_Calls);
    }
}
