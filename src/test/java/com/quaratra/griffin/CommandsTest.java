/*
 * Robolectric tests checking that PlatformUtils calls reach the activity through its command
 * broadcasts and come back to the game. Each test sends a command, runs pending work with idle()
 * and checks the activity's music state, the started activities or the calls recorded in
 * nativeCalls. One test rebuilds the activity under an Android 12L SDK level and checks that
 * broadcasts from another package are ignored.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class CommandsTest extends GameTest {

    @Test
    public void bgmUpdatesPlayEachFileUnlessMuted() {
        PlatformUtils.updateBGM("a.mp3");
        idle();
        assertEquals("a.mp3", activity.getBackgroundMusic());

        PlatformUtils.updateBGM("b.mp3");
        idle();
        assertEquals("b.mp3", activity.getBackgroundMusic());

        // With muteMusic set, c.mp3 is not played and b.mp3 stays the current track.
        PlatformUtils.setBooleanPreference("muteMusic", true);
        PlatformUtils.updateBGM("c.mp3");
        idle();
        assertEquals("b.mp3", activity.getBackgroundMusic());
    }

    @Test
    public void belowAndroid13OnlyTheGameSendsCommands() throws Exception {
        // The default activity is torn down and a new one is built while SDK_INT reads S_V2, so
        // its receivers register the pre-Android-13 way. The finally block restores the level the
        // other tests expect.
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            activity = Robolectric.buildActivity(GriffinActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Installing another package lets the test get a context for it and broadcast as that app.
        shadowOf(activity.getPackageManager()).installPackage(other);

        PlatformUtils.updateBGM("a.mp3");
        // The forged filename must not replace a.mp3.
        activity.createPackageContext("com.example.other", 0).sendBroadcast(new Intent("com.quaratra.griffin.BGM_UPDATED").putExtra("filename", "forged.mp3"));
        idle();

        assertEquals("a.mp3", activity.getBackgroundMusic());
    }

    @Test
    public void webViewOpensTheUrlAndCloses() {
        PlatformUtils.displayWebView("https://example.com/news");
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create through resume, so the WebView is in place as the only child of the
        // content view.
        ActivityController<WebViewActivity> webView = Robolectric.buildActivity(WebViewActivity.class, started).setup();
        ViewGroup content = (ViewGroup) webView.get().findViewById(android.R.id.content);
        assertEquals("https://example.com/news", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

        // The hide broadcast from closeWebView should finish the activity once idle() runs.
        PlatformUtils.closeWebView();
        idle();
        assertTrue(webView.get().isFinishing());
    }

    @Test
    public void productAndPurchaseResponsesReachTheGame() {
        PlatformUtils.onProductsLoadedCallback("[{\"productId\":\"gem\"}]");
        PlatformUtils.onPurchaseCompleteCallback("{\"productId\":\"gem\"}");
        idle();

        // Each callback is recorded as its name, a space and the unchanged JSON.
        assertTrue(nativeCalls.contains("onProductsLoaded [{\"productId\":\"gem\"}]"));
        assertTrue(nativeCalls.contains("onPurchaseComplete {\"productId\":\"gem\"}"));
    }

    @Test
    public void musicRestartsWhenFocusReturnsAfterTheScreenWasOff() {
        // The music is ended and the screen turned off before a pause and resume, which leave
        // AudioFocus waiting. Gaining window focus then starts the music again.
        activity.end();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        controller.pause().resume();
        assertTrue(AudioFocus.isLastState(AudioFocus.FocusState.WAITING));

        AudioFocus.onWindowFocusChanged(true);
        idle();

        assertTrue(activity.isBackgroundMusicPlaying());
        assertFalse(AudioFocus.isLastState(AudioFocus.FocusState.FOCUS));
    }
}
