/*
 * Counts app starts and reads device, locale, network and store facts for the game. The
 * constructor must run first on each start. It writes a random install id once, raises both the
 * overall run count and the count for the current version code, and commits them all in one edit
 * to the default shared preferences. The getters then read those preference values, or they query
 * Locale, Build, the system services or the package manager afresh on each call. Only getStoreType
 * combines several checks.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what the game reports about the device. Each start makes one DeviceInfo, which counts it.
 */
public class DeviceInfo {

    /**
     * Result of getStoreType; UNKNOWN when none of its checks match.
     */
    public static enum StoreType {
        GOOGLE, AMAZON, AMAZON_KINDLE, UNKNOWN,
    };

    private final Activity activity;
    private final String packageName;
    /**
     * Default shared preferences of the activity; they hold install_id, run_number,
     * run_number_this_version and run_number_version_code.
     */
    private final SharedPreferences preferences;

    public DeviceInfo(Activity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        SharedPreferences.Editor editor = preferences.edit();

        // The id is written only when absent, so it stays the same across starts and app updates
        // until the app data is cleared.
        if (!preferences.contains("install_id")) {
            editor.putString("install_id", UUID.randomUUID().toString());
        }

        int versionCode = getPackageInfo().versionCode;
        // The per-version count carries on only if the stored version code equals the current one;
        // otherwise it restarts. Reads here still see the values from before this edit. Example:
        // stored code 5 with 3 runs and current code 5 gives 4, while current code 6 gives 1. A
        // first start finds no stored code (-1) and also starts at 1.
        int runsThisVersion = preferences.getInt("run_number_version_code", -1) == versionCode ? getRunNumberThisVersion() : 0;
        editor.putInt("run_number", getRunNumber() + 1);
        editor.putInt("run_number_this_version", runsThisVersion + 1);
        editor.putInt("run_number_version_code", versionCode);
        // commit writes synchronously, so the new counts can be read as soon as the constructor
        // returns.
        editor.commit();
    }

    private PackageInfo getPackageInfo() {
        try {
            return activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is rethrown unchecked, so callers of getPackageInfo and
            // getSoftwareVersion need no try block.
            throw new RuntimeException("Unable to locate package " + packageName, e);
        }
    }

    private boolean isPackageInstalled(String name) {
        try {
            activity.getPackageManager().getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getInstallId() {
        return preferences.getString("install_id", null);
    }

    public int getRunNumber() {
        return preferences.getInt("run_number", 0);
    }

    public int getRunNumberThisVersion() {
        return preferences.getInt("run_number_this_version", 0);
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // With no active network this gives null; otherwise it gives a type name such as WIFI or
        // MOBILE.
        return active == null ? null : active.getTypeName();
    }

    public int getNetworkLinkMbps() {
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Link speed of the Wi-Fi connection in Mbps, read whatever the active network type is.
        return wm.getConnectionInfo().getLinkSpeed();
    }

    public String getDeviceId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The model is the device's code name; the model name is the one shown to users
    public String getDeviceModel() {
        return Build.DEVICE;
    }

    public String getDeviceModelName() {
        return Build.MODEL;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    // In minutes, daylight saving time included
    public int getTimezoneGmtOffset() {
        // Example: UTC+1 with daylight saving in effect gives 7200000 ms, and 7200000 / 60000 =
        // 120.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public String getAppId() {
        return packageName;
    }

    public String getSoftwareVersion() {
        return getPackageInfo().versionName;
    }

    public String getOsType() {
        return "android";
    }

    // The kind of identifier that getDeviceId gives
    public String getIdentifierType() {
        return "android_id";
    }

    public JSONObject getAndroidIdentifiers() throws JSONException {
        JSONObject identifiers = new JSONObject();
        identifiers.put("android_id", getDeviceId());
        return identifiers;
    }

    public ContentResolver getContentResolver() {
        return activity.getContentResolver();
    }

    public boolean hasGoogleBilling() {
        return isPackageInstalled("com.android.vending");
    }

    public boolean hasAmazonBilling() {
        return isPackageInstalled("com.amazon.venezia");
    }

    public StoreType getStoreType() {
        // Order matters. An Amazon-made device is reported as AMAZON_KINDLE even if the Play Store
        // is installed, and on other devices the Amazon store app wins over Google Play.
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
            return StoreType.AMAZON_KINDLE;
        } else if (hasAmazonBilling()) {
            return StoreType.AMAZON;
        } else if (hasGoogleBilling()) {
            return StoreType.GOOGLE;
        }

        return StoreType.UNKNOWN;
    }
}
