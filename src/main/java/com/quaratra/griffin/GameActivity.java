/*
 * Base activity for a cocos2d-x game that ties the Android lifecycle, volume keys and broadcasts
 * to the engine and to background music. onCreate finds the GL view and text field by resource
 * name and fills a map from broadcast action to CommandHandler. onResume registers the command and
 * screen receivers once, and onDestroy unregisters them. Music resumption runs through AudioFocus:
 * onPostResume records WAITING when sound was suspended, and restartMusic and
 * updateBackgroundMusic clear the history. Subclasses supply the music file name.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.HashMap;

import commands.CommandHandler;
import commands.LocaleChangedCommand;
import commands.MusicRestartCommand;
import commands.OpenSettingsCommand;
import commands.ProductResponseCommand;
import commands.PurchaseResponseCommand;
import commands.BgmUpdateCommand;
import commands.WebViewShowCommand;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public abstract class GameActivity extends Cocos2dxActivity {

    /**
     * onCreate fills this map before onResume registers the receiver; an action reaches its
     * handler only if the onResume filter also lists it.
     */
    private HashMap<String, CommandHandler> commandHandlers;

    private BroadcastReceiver commandReceiver = null;
    private Cocos2dxGLSurfaceView glView = null;
    private BroadcastReceiver screenReceiver = null;
    /**
     * These flags stop repeated onResume calls from registering a receiver twice. They also stop
     * onDestroy from unregistering a receiver that was never registered, which unregisterReceiver
     * rejects with an exception.
     */
    private Boolean screenReceiverRegistered = false;
    private Boolean commandReceiverRegistered = false;
    private AudioManager audioManager;
    /**
     * Static, so it spans activity instances. lockBackground sets it and the next onResume
     * consumes it, so one pause and resume skip glView.onPause and glView.onResume.
     */
    private static boolean backgroundLocked;
    /**
     * Results with this request code go to PlatformUtils; every other code goes to
     * PlatformFacebook.authorizeCallback.
     */
    private static int utilsRequestCode = 1001;
    private EditText textField;
    protected String backgroundMusicFile;
    protected boolean backgroundMusicReplay;

    public void registerObservers() {
    }

    protected EditText getTextField() {
        // The view id is resolved from the resource name at run time, so the layout must declare
        // an id named textField; onCreate calls this after super.onCreate.
        String pkgName = getApplicationContext().getPackageName();
        int id = getApplicationContext().getResources().getIdentifier("textField", "id", pkgName);
        return findViewById(id);
    }

    public Cocos2dxGLSurfaceView getGLView() {
        String pkgName = getApplicationContext().getPackageName();
        int id = getApplicationContext().getResources().getIdentifier("glview", "id", pkgName);
        return findViewById(id);
    }

    public String getPublicKey() {
        // Placeholder for the 392 encoded key bytes; each byte is XORed with a rotating key
        byte[] in = new byte[392];

        byte[] out = new byte[in.length];
        int key = 0x5a5a5a5a;
        // The key is rotated right by one bit before each byte, so even the first byte uses a
        // rotated key; the byte cast keeps only the low eight bits for the XOR.
        for (int i = 0; i < in.length; i++) {
            key = Integer.rotateRight(key, 1);
            out[i] = (byte) (in[i] ^ key);
        }

        // The bytes become a String through the platform default charset.
        return new String(out);

    }

    public byte[] getObfuscationSalt() {
        // Placeholder for the 20-byte salt
        return new byte[20];
    }

    /**
     * Called from onPostResume. If sound was suspended, WAITING is recorded so the next restart
     * check can fire; otherwise the history is wiped so older events cannot suspend later resumes.
     */
    public void handleSoundState() {
        if (AudioFocus.isSoundSuspended()) {
            AudioFocus.pushState(AudioFocus.FocusState.WAITING);
        } else {
            AudioFocus.clearStates();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == utilsRequestCode) {
            PlatformUtils.onActivityResult(requestCode, resultCode, data);
        } else {
            PlatformFacebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        PlatformUtils.trace();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        PlatformUtils.trace();
        super.onCreate(savedInstanceState);

        super.setPackageName(getPackageName());
        backgroundMusicReplay = false;
        textField = getTextField();

        glView = getGLView();
        // Both views must exist in the layout for this wiring to work.
        glView.setTextField(textField);
        // AudioFocus needs this context before any focus gain sends its restart broadcast.
        AudioFocus.setContext(getApplicationContext());

        // Created here but registered only in onResume, together with the command receiver.
        screenReceiver = new AudioFocus.ScreenReceiver();

        commandHandlers = new HashMap<String, CommandHandler>();
        registerCommand(Intent.ACTION_LOCALE_CHANGED, new LocaleChangedCommand());
        registerCommand("com.quaratra.webview.show", new WebViewShowCommand());
        registerCommand("com.quaratra.purchase.response", new PurchaseResponseCommand());
        registerCommand("com.quaratra.music.restart", new MusicRestartCommand());
        registerCommand("com.quaratra.griffin.open_settings", new OpenSettingsCommand());
        registerCommand("com.quaratra.product.response", new ProductResponseCommand());
        registerCommand("com.quaratra.griffin.BGM_UPDATED", new BgmUpdateCommand());

        // Dispatches each received broadcast to the command registered for its action
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions with no registered handler are ignored; a handler receives this activity
                // plus the receiver's context and intent.
                String action = intent.getAction();
                CommandHandler cmd = commandHandlers.get(action);

                if (cmd != null) {
                    cmd.execute(GameActivity.this, context, intent);
                }
            }
        };

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    protected void onDestroy() {
        PlatformUtils.trace();
        super.onDestroy();

        if (commandReceiverRegistered) {
            unregisterReceiver(commandReceiver);
            commandReceiverRegistered = false;
        }
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
            screenReceiverRegistered = false;
        }

        PlatformUtils.shutdown();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_UP: {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            }

            default: {
                return false;
            }
        }
    }

    @Override
    public void onLowMemory() {
        PlatformUtils.trace();
        super.onLowMemory();
        // Queued so that PlatformUtils.onLowMemory runs on the GL thread rather than the UI
        // thread.
        glView.queueEvent(new Runnable() {

            @Override
            public void run() {
                PlatformUtils.onLowMemory();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        PlatformUtils.trace();

        // Only intents that carry a data URI are forwarded; others are ignored.
        String uri = intent.getDataString();
        if (uri != null) {
            PlatformUtils.onNewUri(uri);
        }
    }

    @Override
    protected void onPause() {
        PlatformUtils.trace();
        // The view is flagged as paused before the framework pause; its own onPause is skipped
        // while backgroundLocked is set.
        glView.setPaused(true);
        super.onPause();

        if (!backgroundLocked) {
            glView.onPause();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        PlatformUtils.trace();

        super.onPostCreate(savedInstanceState);
        // The URI the activity was launched with is handed over once, after creation finishes.
        String uri = this.getIntent().getDataString();
        if (uri != null) {
            PlatformUtils.setLaunchUri(uri);
        }
    }

    @Override
    protected void onPostResume() {
        PlatformUtils.trace();
        super.onPostResume();
        handleSoundState();

    }

    @Override
    protected void onRestart() {
        PlatformUtils.trace();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        glView.setPaused(false);
        super.onResume();
        PlatformUtils.trace();

        // The filter must list every action registered in onCreate.
        if (!commandReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction("com.quaratra.webview.show");
            filter.addAction("com.quaratra.purchase.response");
            filter.addAction("com.quaratra.music.restart");
            filter.addAction("com.quaratra.griffin.open_settings");
            filter.addAction("com.quaratra.product.response");
            filter.addAction("com.quaratra.griffin.BGM_UPDATED");

            // From Android 13 the receiver is registered as not exported; earlier versions instead
            // require senders to hold the command permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(commandReceiver, filter, "com.quaratra.griffin.permission.COMMAND", null);
            }

            commandReceiverRegistered = true;
        }

        if (!screenReceiverRegistered) {
            IntentFilter filter1 = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter1.addAction(Intent.ACTION_SCREEN_OFF);
            filter1.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, filter1);

            screenReceiverRegistered = true;
        }
        if (!backgroundLocked) {
            glView.onResume();
        }
        PlatformUtils.restartAsyncRunner();

        // Clearing the flag after the check limits a lock to a single resume.
        if (backgroundLocked) {
            backgroundLocked = false;
        }

    }

    @Override
    protected void onStart() {
        PlatformUtils.trace();
        super.onStart();
    }

    @Override
    protected void onStop() {
        PlatformUtils.trace();
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        PlatformUtils.trace();
        super.onUserLeaveHint();
    }

    public void openSettings() {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    public void startWebView(Context context, Intent intent) {
        Intent wv = new Intent(context, WebViewActivity.class);
        wv.putExtras(intent);
        startActivity(wv);
    }

    /**
     * Unless music is muted, stops current playback with end and starts the subclass's file
     * looping. The focus history is cleared either way, so shouldRestartMusic no longer finds
     * WAITING.
     */
    public void restartMusic() {
        if (!PlatformUtils.getBooleanPreference("muteMusic")) {
            end();
            playBackgroundMusic(getBackgroundMusicFilename(), true);
        }

        AudioFocus.clearStates();
    }

    public void updateBackgroundMusic() {
        if (!PlatformUtils.getBooleanPreference("muteMusic")) {
            // The file name comes from the subclass only when none was set through
            // setBackgroundMusicFile.
            if (backgroundMusicFile == null) {
                backgroundMusicFile = getBackgroundMusicFilename();
            }
            // Playback restarts unless music is already playing and the replay flag is set.
            // Playing with replay true keeps the current track; replay false always restarts it.
            // The flag is reset afterwards, so it spares only one focus gain.
            if (!isBackgroundMusicPlaying() || backgroundMusicReplay == false) {
                playBackgroundMusic(backgroundMusicFile, true);
            }
            backgroundMusicReplay = false;
        }
        AudioFocus.clearStates();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only gaining focus acts here; losing focus changes nothing.
        if (hasFocus) {
            updateBackgroundMusic();
        }
    }

    public static void lockBackground() {
        backgroundLocked = true;
    }

    protected abstract String getBackgroundMusicFilename();

    /**
     * A second registration for the same action replaces the first.
     */
    protected void registerCommand(String action, CommandHandler handler) {
        commandHandlers.put(action, handler);
    }

    public String getBackgroundMusicFile() {
        return backgroundMusicFile;
    }

    public void setBackgroundMusicFile(String backgroundMusicFile) {
        this.backgroundMusicFile = backgroundMusicFile;
    }

    public boolean getBackgroundMusicReplay() {
        return backgroundMusicReplay;
    }

    public void setBackgroundMusicReplay(boolean backgroundMusicReplay) {
        this.backgroundMusicReplay = backgroundMusicReplay;
    }

}
