/*
 * Opens the activity's settings directly from the broadcast; the intent is not read.
 */
package commands;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;

public class OpenSettingsCommand implements CommandHandler {

    public void execute(GameActivity activity, Context context, Intent intent) {
        activity.openSettings();
    }
}
