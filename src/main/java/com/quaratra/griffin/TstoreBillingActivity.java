/*
 * Runs one in-app purchase: on creation it attaches itself to the shared observer from
 * PlatformUtils, initializes billing with the observer's init data, then shows the dialog for the
 * observer's product and price; on pause it releases the observer.
 */
package com.quaratra.griffin;

import android.os.Bundle;
import android.util.Log;

import com.feelingk.iap.IAPActivity;

public class TstoreBillingActivity extends IAPActivity
{
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.d("TstoreBillingActivity", "Activity created");
        
        TstoreObserver tstoreObserver = PlatformUtils.getTstoreObserver();
        
        tstoreObserver.attach(this);
        
        try
        {
            this.initialize(tstoreObserver.getInitData());
        }
        catch (Exception ex)
        {
            PlatformUtils.logException(ex);
            // Any initialization failure is logged, then rethrown unchecked, so the purchase
            // dialog is never shown.
            throw new RuntimeException("Unable to initialize Tstore IAP");
        }
        
        Log.d("TstoreBillingActivity", "Showing Tstore purchase dialog");
        
        this.showPurchaseDialog(tstoreObserver.getProductId(), null, tstoreObserver.getPrice(), null);
    }

    public void onPause()
    {
        super.onPause();
        TstoreObserver tstoreObserver = PlatformUtils.getTstoreObserver();
        // This runs on every pause, whether or not a purchase finished.
        tstoreObserver.release();
    }
}
