/*
 * Shows a full-screen WebView loading the url extra and finishes when the hide broadcast arrives.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewActivity extends Activity {

    private BroadcastReceiver hideReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));

        // PlatformUtils.closeWebView broadcasts the hide action
        hideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter("com.quaratra.webview.hide");

        // From Android 13 the receiver is not exported, so only this app can reach it. On earlier
        // versions, senders must hold the app's command permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(hideReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(hideReceiver, filter, "com.quaratra.griffin.permission.COMMAND", null);
        }
    }

    @Override
    protected void onDestroy() {
        // onCreate always registers the receiver, so there is always one to unregister here.
        unregisterReceiver(hideReceiver);
        super.onDestroy();
    }
}
