/*
 * Checks that the SparkPromo module of a started PersianNights2Activity creates a GooglePlayStore
 * and holds a purchase outcome until the activity resumes. ShadowGooglePlayStore records each call
 * as a list in its static s_Calls, and BillingClient is reset and given one product before the
 * activity starts. Right after setup the only call is ServiceReady; a purchase followed by a pause
 * adds nothing, and the resume delivers a cancelled purchase for the product.
 */
package com.dravaren.featurepack.sparkpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.dravaren.persiannights2.gp.free.PersianNights2Activity;
import com.dravaren.sparkpromo.google.store.GooglePlayStore;
import com.dravaren.sparkpromo.google.store.ShadowGooglePlayStore;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayStore.class)
public class SparkPromoTest {

    @Test
    public void createsTheStoreAndForwardsPauseAndResume() {
        final List<List<Object>> calls = ShadowGooglePlayStore.s_Calls;
        calls.clear();
        // Clears products left by earlier tests so the store sees only the one added below.
        BillingClient.reset();
        BillingClient.addProduct(new ProductDetails("gem", BillingClient.ProductType.INAPP, "Gem", "A gem", null));

        final ActivityController<PersianNights2Activity> controller = Robolectric.buildActivity(PersianNights2Activity.class).setup();
        final SparkPromo module = (SparkPromo) controller.get().findModuleInstance(SparkPromo.class);
        assertTrue(module.m_Instance.getGooglePlayStore() instanceof GooglePlayStore);
        // A single call with no arguments: the store reported ready once during setup.
        assertEquals(Arrays.asList(Arrays.asList("ServiceReady")), calls);

        // The purchase flow covers the game: its outcome waits for the resume.
        final GooglePlayStore store = (GooglePlayStore) module.m_Instance.getGooglePlayStore();
        store.setProductType("gem", 1);
        // purchase returns the product id it started.
        assertEquals("gem", store.purchase("gem"));
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Still only the ServiceReady call: nothing is reported while paused, even after the
        // looper runs.
        assertEquals(1, calls.size());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The second recorded call: the cancellation with the product id given twice.
        assertEquals(Arrays.asList("PurchaseCancelled", "gem", "gem"), calls.get(1));
    }
}
