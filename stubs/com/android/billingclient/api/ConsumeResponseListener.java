/*
 * Stand-in for the Google Play Billing Library: only the members that GoogleBillingManager calls.
 * A registry here serves com.android.billingclient:billing, but only as an Android archive that
 * depends on a dozen more (Play services, androidx), which a plain Maven build leaves off its class
 * path, and it needs the Play Store's billing service, which isn't here. It answers unpaid (see
 * BillingClient).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
