/*
 * Carries the store base path and the chosen product id to TstoreBillingActivity and acts as its
 * result listener. The billing activity is attached and released around the purchase.
 * onPurchaseResult sends productId and success as JSON to onPurchaseCompleteCallback, then
 * finishes the attached activity.
 */
package com.quaratra.griffin;

import android.app.Activity;

import com.feelingk.iap.IAPActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the T store purchase under way to TstoreBillingActivity and reports its result to the
 * game.
 */
public class TstoreObserver implements IAPActivity.ResultListener {

    private final String tstoreBasePath;
    /**
     * Set by attach and cleared by release; onPurchaseResult finishes it only while it is set.
     */
    private Activity activity;
    private String productId;

    public TstoreObserver(String tstoreBasePath) {
        this.tstoreBasePath = tstoreBasePath;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void release() {
        activity = null;
    }

    public IAPActivity.InitData getInitData() {
        // Passes this object as the listener, so results arrive in onPurchaseResult.
        return new IAPActivity.InitData(tstoreBasePath, this);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    // requestTstorePurchase gives a product id only
    public int getPrice() {
        return 0;
    }

    public void onPurchaseResult(String productId, boolean paid) {
        JSONObject info = new JSONObject();

        try {
            info.put("productId", productId);
            info.put("success", paid);
        } catch (JSONException e) {
            PlatformUtils.logException(e);
        }

        PlatformUtils.onPurchaseCompleteCallback(info.toString());

        if (activity != null) {
            activity.finish();
        }
    }
}
