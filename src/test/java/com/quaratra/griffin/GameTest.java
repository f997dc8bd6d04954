package com.quaratra.griffin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Starts GriffinActivity as Android does and records what reaches the game's native side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameTest.Natives.class, GameTest.WebRequestCallback.class, GameTest.DownloadCallback.class})
public abstract class GameTest {

    /** Each native call as "name arguments...". */
    static final List<String> nativeCalls = new ArrayList<String>();
    /** The requests whose doCallback ran. */
    static final List<Object> callbacks = new ArrayList<Object>();
    static boolean googleBuild;

    @Implements(PlatformUtils.class)
    public static class Natives {
        @Implementation
        protected static boolean isGoogleBuild() {
            return googleBuild;
        }

        @Implementation
        protected static void onPurchaseComplete(String json) {
            nativeCalls.add("onPurchaseComplete " + json);
        }

        @Implementation
        protected static void onProductsLoaded(String json) {
            nativeCalls.add("onProductsLoaded " + json);
        }

        @Implementation
        protected static void onNewUri(String uri) {
            nativeCalls.add("onNewUri " + uri);
        }

        @Implementation
        protected static void onGotProductDetails(String json) {
            nativeCalls.add("onGotProductDetails " + json);
        }

        @Implementation
        protected static void showSystemAlertCallback(long callback, String label) {
            nativeCalls.add("showSystemAlertCallback " + callback + " " + label);
        }

        @Implementation
        protected static void doNativeActionWithParameter(long callback, boolean available) {
            nativeCalls.add("doNativeActionWithParameter " + callback + " " + available);
        }
    }

    @Implements(className = "com.quaratra.griffin.PlatformUtils$WebRequest")
    public static class WebRequestCallback {
        @RealObject
        Object request;

        @Implementation
        protected void doCallback() {
            callbacks.add(request);
        }
    }

    @Implements(className = "com.quaratra.griffin.PlatformUtils$DownloaderRequest")
    public static class DownloadCallback {
        @RealObject
        Object request;

        @Implementation
        protected void doCallback() {
            callbacks.add(request);
        }
    }

    ActivityController<GriffinActivity> controller;
    GriffinActivity activity;

    @Before
    public void startGame() {
        nativeCalls.clear();
        callbacks.clear();
        controller = Robolectric.buildActivity(GriffinActivity.class).setup();
        activity = controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
