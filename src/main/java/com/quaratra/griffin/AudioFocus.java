/*
 * Keeps a process-wide history of focus and screen events in one static list, which the
 * synchronized static methods share and guard. ScreenReceiver and onWindowFocusChanged append
 * events, isSoundSuspended and shouldRestartMusic query the history, and clearStates resets it.
 * setContext must run before a focus gain that triggers a restart, because the restart broadcast
 * is sent through the stored context.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AudioFocus {

    private static Context appContext;

    public static enum FocusState {
        FOCUS, UNFOCUS, WAITING, SCREENON, SCREENOFF, USERPRESENT,
    };

    /**
     * Events are kept in arrival order and duplicates stay; only clearStates ever shrinks the
     * list.
     */
    private static List<FocusState> focusStates = new ArrayList<FocusState>();

    public synchronized static void pushState(FocusState state) {
        focusStates.add(state);
    }

    public synchronized static boolean isLastState(FocusState state) {
        if (focusStates.isEmpty()) {
            return false;
        } else if (focusStates.get(focusStates.size() - 1) == state) {
            return true;
        }
        return false;
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        // The restart check reads the history before FOCUS is appended, so a WAITING left by an
        // earlier resume triggers the broadcast.
        if (hasFocus && shouldRestartMusic()) {
            appContext.sendBroadcast(new Intent("com.quaratra.music.restart"));
        }
        if (hasFocus) {
            pushState(FocusState.FOCUS);
        } else {
            pushState(FocusState.UNFOCUS);
        }
    }

    public synchronized static void clearStates() {
        focusStates.clear();
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public synchronized static boolean shouldRestartMusic() {
        return focusStates.contains(FocusState.WAITING) && !PlatformUtils.getBooleanPreference("muteMusic");
    }

    /**
     * Any UNFOCUS anywhere in the history suspends sound, but SCREENOFF counts only as the newest
     * entry: SCREENOFF then SCREENON is not suspended, while UNFOCUS, SCREENOFF, SCREENON still
     * is.
     */
    public synchronized static boolean isSoundSuspended() {
        return focusStates.contains(FocusState.UNFOCUS) || isLastState(FocusState.SCREENOFF);
    }

    /**
     * GameActivity.onResume registers this receiver; any action other than the three screen events
     * adds nothing.
     */
    public static class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                pushState(FocusState.SCREENOFF);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                pushState(FocusState.SCREENON);
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                pushState(FocusState.USERPRESENT);
            }
        }
    }

}
