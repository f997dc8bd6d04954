/*
 * Passes the broadcast's context and intent to the activity so that it starts the web view.
 */
package commands;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;

public class WebViewShowCommand implements CommandHandler {

    public void execute(GameActivity activity, Context context, Intent intent) {
        activity.startWebView(context, intent);
    }
}
