/*
 * Stand-in for the T store in-app purchase library's activity, a billing service that is not
 * rebuilt here: the two calls that TstoreBillingActivity makes, init and the purchase dialog.
 * It answers unpaid through the listener given at init.
 */
package com.feelingk.iap;

import android.app.Activity;

public class IAPActivity extends Activity {

    public interface ResultListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    public static class InitData {
        final String basePath;
        final ResultListener listener;

        public InitData(String basePath, ResultListener listener) {
            this.basePath = basePath;
            this.listener = listener;
        }
    }

    private static boolean purchasesGoThrough;
    private InitData initData;

    /** For tests only: the purchase dialog buys instead of answering unpaid. */
    public static void letPurchasesGoThrough(boolean goThrough) {
        purchasesGoThrough = goThrough;
    }

    protected void initialize(InitData initData) {
        this.initData = initData;
    }

    protected void showPurchaseDialog(String productId, String productName, int price, String bpInfo) {
        initData.listener.onPurchaseResult(productId, purchasesGoThrough);
    }
}
