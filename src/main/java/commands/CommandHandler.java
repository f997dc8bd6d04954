/*
 * execute receives the game activity, the receiving context and the broadcast intent.
 */
package commands;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;

/**
 * Handles one broadcast action that GameActivity registers.
 */
public interface CommandHandler {
    void execute(GameActivity activity, Context context, Intent intent);
}
