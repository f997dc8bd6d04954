/*
 * Stores the referrer string from the install broadcast in the default shared preferences and
 * reads it back for callers that pass those preferences in.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the referrer that the Play Store sends with INSTALL_REFERRER after an install.
 */
public class GoogleMarketReferrerReceiver extends BroadcastReceiver {

    private static final String REFERRER_KEY = "install_referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        // A broadcast without the extra leaves any stored referrer untouched.
        if (referrer != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(REFERRER_KEY, referrer).commit();
        }
    }

    public static String getReferrer(SharedPreferences preferences) {
        // Gives an empty string, not null, when no referrer was ever received.
        return preferences.getString(REFERRER_KEY, "");
    }
}
