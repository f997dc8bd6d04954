/*
 * Stand-in for the Google Play Billing Library: only the members that GoogleBillingManager calls.
 * A registry here serves com.android.billingclient:billing, but only as an Android archive that
 * depends on a dozen more (Play services, androidx), which a plain Maven build leaves off its class
 * path, and it needs the Play Store's billing service, which isn't here. It answers unpaid (see
 * BillingClient).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A query finds only the products that a test registered, and a purchase flow reports that the
 * user cancelled unless a test let purchases go through. Callbacks come at once, on the caller's
 * thread.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final Map<String, ProductDetails> products = new HashMap<String, ProductDetails>();
    private static final Set<String> ownedTokens = new HashSet<String>();
    private static boolean purchasesGoThrough;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the store offers this product. */
    public static void registerProduct(ProductDetails product) {
        products.put(product.getProductId(), product);
    }

    /** For tests only: purchase flows buy instead of being cancelled. */
    public static void letPurchasesGoThrough(boolean goThrough) {
        purchasesGoThrough = goThrough;
    }

    /** For tests only: whether a purchase with this token is bought and not yet consumed. */
    public static boolean isOwned(String purchaseToken) {
        return ownedTokens.contains(purchaseToken);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult result(int okCode) {
        return new BillingResult(ready ? okCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<ProductDetails>();

        for (QueryProductDetailsParams.Product product : params.products) {
            if (ready && products.containsKey(product.productId)) {
                found.add(products.get(product.productId));
            }
        }

        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }

        if (!purchasesGoThrough) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            Purchase purchase = new Purchase(params.productDetails.getProductId(), UUID.randomUUID().toString(), "GPA." + UUID.randomUUID());
            ownedTokens.add(purchase.getPurchaseToken());
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }

        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean owned = ready && ownedTokens.remove(params.purchaseToken);
        responseListener.onConsumeResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
