package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

public class DeviceInfoTest extends GameTest {

    @Test
    public void deviceInfoKeepsTheInstallAndCountsStarts() throws Exception {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        idle();
        JSONObject first = new JSONObject(PlatformUtils.getDeviceInfo());

        Robolectric.buildActivity(GriffinActivity.class).setup();
        JSONObject second = new JSONObject(PlatformUtils.getDeviceInfo());

        assertFalse(second.toString(), second.has("error"));
        assertEquals(first.getString("install_id"), second.getString("install_id"));
        assertEquals(first.getInt("run_number") + 1, second.getInt("run_number"));
        assertEquals("com.quaratra.griffin", second.getString("appid"));
        assertEquals(Build.VERSION.RELEASE, second.getString("os_version"));
        assertEquals("utm_source=ad", second.getJSONObject("android_identifiers").getString("referrer_str"));
    }

    @Test
    public void storeChecksFollowTheInstalledStores() {
        assertFalse(PlatformUtils.hasGoogleBilling());
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(playStore);

        assertTrue(PlatformUtils.hasGoogleBilling());
        assertFalse(PlatformUtils.hasAmazonBilling());
        assertFalse(PlatformUtils.isKindleFire());
    }

    @Test
    public void scheduledNotificationShowsWhenTheAlarmFiresAndClears() throws Exception {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        long inOneMinute = Calendar.getInstance().getTimeInMillis() + 60000;

        PlatformUtils.scheduleLocalNotification("Come back", 60.5, "Ticker");

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(inOneMinute, alarm.getTriggerAtMs(), 2000);
        alarm.operation.send();
        idle();

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ticker", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(GriffinActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        PlatformUtils.clearNotifications();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void alarmsSetBeforeANewProcessStayAndClear() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PlatformUtils.scheduleLocalNotification("Come back", 60, "Ticker");
        ReflectionHelpers.setStaticField(PlatformUtils.class, "alarmRequestCode", 0);
        PlatformUtils.initialize(activity, activity.getPackageName(), R.xml.preferences);

        PlatformUtils.scheduleLocalNotification("Come back", 120, "Ticker");
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        PlatformUtils.clearNotifications();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void disabledNotificationsPostNothing() {
        PlatformUtils.setBooleanPreference("disable_notifications", true);

        assertEquals(-1, PlatformUtils.showNotification(activity, "Ticker", "Title", "Message", R.drawable.icon, GriffinActivity.class));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
