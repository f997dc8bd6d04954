/*
 * Stand-in for the C2DM push library's registration, a service that can't be had here: it sends
 * the registration request intent and nothing answers it.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class C2DMessaging {

    public static void register(Context context, String sender) {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
        registration.setPackage("com.google.android.gsf");
        // The app's identity: a PendingIntent only this app can make
        registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registration.putExtra("sender", sender);
        context.startService(registration);
    }
}
