/*
 * Rebuilds a notification from the alarm intent's extras (label, title, message, icon id and the
 * activity class to open) and has PlatformUtils.showNotification show it.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm that PlatformUtils.scheduleLocalNotification sets; shows its notification.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The class name must name an Activity subclass. An unknown name is only logged, and
            // no notification appears. A missing icon id becomes 0.
            Class<? extends Activity> activityClass = Class.forName(intent.getStringExtra("activity")).asSubclass(Activity.class);
            PlatformUtils.showNotification(context, intent.getStringExtra("label"), intent.getStringExtra("title"),
                    intent.getStringExtra("message"), intent.getIntExtra("iconid", 0), activityClass);
        } catch (ClassNotFoundException e) {
            PlatformUtils.logException(e);
        }
    }
}
