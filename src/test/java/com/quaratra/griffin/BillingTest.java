/*
 * Robolectric tests of the billing paths, run on GameTest's activity. The BillingClient used here
 * lets a test register products, choose whether purchases go through and check whether a token is
 * owned. Calls into the game are recorded in nativeCalls as the call name, a space and its JSON.
 * Each test drives PlatformUtils, runs pending work with idle() and checks the last recorded call.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BillingTest extends GameTest {

    @Before
    public void connectGoogleBilling() {
        // googleBuild is set before initialize and reset after each test. One product is
        // registered: gem_pack at $0.99.
        googleBuild = true;
        PlatformUtils.initialize(activity, activity.getPackageName(), R.xml.preferences);
        BillingClient.registerProduct(new ProductDetails("gem_pack", "Gems", "A pack of gems", "$0.99"));
    }

    @After
    public void unpaid() {
        googleBuild = false;
        // Purchases are unpaid again for the next test.
        BillingClient.letPurchasesGoThrough(false);
    }

    private static JSONObject lastCall(String name) throws Exception {
        String last = nativeCalls.get(nativeCalls.size() - 1);
        assertTrue(last, last.startsWith(name + " "));
        // Wraps the payload as a value so that arrays and objects both parse. Example:
        // onPurchaseComplete {"success":false} becomes {"v":{"success":false}}.
        return new JSONObject("{\"v\":" + last.substring(name.length() + 1) + "}");
    }

    @Test
    public void productDetailsReachTheGame() throws Exception {
        // There is no idle() here, so the details call must already be recorded when this returns.
        PlatformUtils.loadProductDetails(new ArrayList<String>(Collections.singletonList("gem_pack")));

        JSONArray products = lastCall("onGotProductDetails").getJSONArray("v");
        assertEquals("gem_pack", products.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", products.getJSONObject(0).getString("price"));
    }

    @Test
    public void googlePurchaseAnswersUnpaid() throws Exception {
        // The request uses different casing, but the result still names gem_pack. Because
        // purchases are not let through, it is unsuccessful and has no token.
        PlatformUtils.requestGooglePurchase("Gem_Pack");
        idle();

        JSONObject purchase = lastCall("onPurchaseComplete").getJSONObject("v");
        assertEquals("gem_pack", purchase.getString("productId"));
        assertFalse(purchase.getBoolean("success"));
        assertFalse(purchase.has("purchaseToken"));
    }

    @Test
    public void boughtPurchaseIsConsumed() throws Exception {
        BillingClient.letPurchasesGoThrough(true);
        PlatformUtils.requestGooglePurchase("gem_pack");
        idle();

        JSONObject purchase = lastCall("onPurchaseComplete").getJSONObject("v");
        assertTrue(purchase.getBoolean("success"));
        String token = purchase.getString("purchaseToken");
        // The token in the game's JSON marks the purchase as owned until consumeTransaction
        // receives that same JSON.
        assertTrue(BillingClient.isOwned(token));

        PlatformUtils.consumeTransaction(purchase.toString());
        assertFalse(BillingClient.isOwned(token));
    }

    @Test
    public void tstorePurchaseAnswersUnpaidAndCloses() throws Exception {
        PlatformUtils.initializeTstore("/tstore", activity);
        PlatformUtils.requestTstorePurchase("item01");

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Creating the billing activity from the started intent should report an unpaid result and
        // finish it once idle() runs.
        ActivityController<TstoreBillingActivity> billing = Robolectric.buildActivity(TstoreBillingActivity.class, started).create();
        idle();

        assertTrue(billing.get().isFinishing());
        JSONObject purchase = lastCall("onPurchaseComplete").getJSONObject("v");
        assertEquals("item01", purchase.getString("productId"));
        assertFalse(purchase.getBoolean("success"));
    }
}
