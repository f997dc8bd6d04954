/*
 * Wraps a Play Billing client for in-app products and turns every answer into JSON for
 * PlatformUtils. The client is built with this object as its purchase listener, and
 * startConnection must be called before queries or purchases can succeed; setup results are only
 * logged. queryProductDetails sends a JSON array to onGotProductDetailsCallback. buyProduct
 * remembers the product, looks up its details and launches the purchase flow. Failures before the
 * flow, and every later onPurchasesUpdated result, go through reportPurchase to
 * onPurchaseCompleteCallback. consumePurchase takes that same JSON back and consumes the purchase
 * by its token.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play billing for PlatformUtils: product details go back through
 * onGotProductDetailsCallback and every purchase result through onPurchaseCompleteCallback.
 */
public class GoogleBillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "GoogleBillingManager";

    /**
     * Built once for each manager; endConnection ends its connection.
     */
    private final BillingClient billingClient;
    // A cancelled or failed purchase comes back without the product, so the one asked for is kept
    private String pendingProductId;

    public GoogleBillingManager(Activity activity) {
        // The builder registers this object as the listener, so all purchase results arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    public void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
                Log.i(TAG, "Billing setup finished: " + result.getResponseCode());
            }

            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    public void endConnection() {
        billingClient.endConnection();
    }

    /**
     * Builds one INAPP product entry for each id and asks for all their details in a single async
     * call; the listener receives the result.
     */
    private void queryProducts(List<String> productIds, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();

        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    public void queryProductDetails(ArrayList<String> productIds) {
        queryProducts(productIds, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails) {
                JSONArray products = new JSONArray();

                try {
                    for (ProductDetails details : productDetails) {
                        JSONObject product = new JSONObject();
                        product.put("productId", details.getProductId());
                        product.put("title", details.getTitle());
                        product.put("description", details.getDescription());
                        // Only the formatted price of the one-time purchase offer is sent, which
                        // matches the INAPP type queried.
                        product.put("price", details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        products.put(product);
                    }
                } catch (JSONException e) {
                    // A JSON failure stops the loop, but the products built so far are still sent.
                    PlatformUtils.logException(e);
                }

                // Sent on every response, so a query that returns no details gives the game an
                // empty array.
                PlatformUtils.onGotProductDetailsCallback(products.toString());
            }
        });
    }

    public void buyProduct(final Activity activity, final String productId) {
        // A second buyProduct before the first result arrives replaces this value.
        pendingProductId = productId;
        queryProducts(Collections.singletonList(productId), new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails) {
                if (productDetails.isEmpty()) {
                    int code = result.getResponseCode();
                    // An empty list with an OK code still means the product was not found, so the
                    // game gets ITEM_UNAVAILABLE rather than OK. Any other code is passed on
                    // unchanged.
                    reportPurchase(productId, code == BillingClient.BillingResponseCode.OK ? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : code, null);
                    return;
                }

                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails.get(0)).build()))
                        .build();
                // This result only says whether the purchase screen opened; the purchase itself
                // comes later through onPurchasesUpdated.
                BillingResult launched = billingClient.launchBillingFlow(activity, params);

                // A flow that did not open is reported at once, with its code and no purchase.
                if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    reportPurchase(productId, launched.getResponseCode(), null);
                }
            }
        });
    }

    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // No purchases, for example after the user cancels, is reported under the remembered
        // product id together with the result code.
        if (purchases == null || purchases.isEmpty()) {
            reportPurchase(pendingProductId, result.getResponseCode(), null);
            return;
        }

        for (Purchase purchase : purchases) {
            // Each purchase is reported on its own and named by its first product id.
            reportPurchase(purchase.getProducts().get(0), result.getResponseCode(), purchase);
        }
    }

    private void reportPurchase(String productId, int responseCode, Purchase purchase) {
        JSONObject info = new JSONObject();

        try {
            info.put("productId", productId);
            info.put("responseCode", responseCode);
            // success needs both a purchase and an OK code, so a code alone never counts as paid.
            info.put("success", purchase != null && responseCode == BillingClient.BillingResponseCode.OK);

            // Token and order id are added only for a real purchase; consumePurchase later reads
            // purchaseToken back.
            if (purchase != null) {
                info.put("purchaseToken", purchase.getPurchaseToken());
                info.put("orderId", purchase.getOrderId());
            }
        } catch (JSONException e) {
            PlatformUtils.logException(e);
        }

        PlatformUtils.onPurchaseCompleteCallback(info.toString());
    }

    /**
     * transactionData is the JSON that onPurchaseComplete got for the purchase.
     */
    public void consumePurchase(String transactionData) {
        try {
            // Only purchaseToken is read. Missing or malformed JSON is logged, and nothing is
            // consumed.
            String purchaseToken = new JSONObject(transactionData).getString("purchaseToken");
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            // The consume result is only logged; the game is not told about it.
            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                public void onConsumeResponse(BillingResult result, String token) {
                    Log.i(TAG, "Consumed " + token + ": " + result.getResponseCode());
                }
            });
        } catch (JSONException e) {
            PlatformUtils.logException(e);
        }
    }
}
