package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GriffinActivityTest extends GameTest {

    @Test
    public void startsPausesResumesAndStops() {
        assertSame(activity.findViewById(R.id.textField), activity.getGLView().getTextField());
        assertTrue(new File(activity.getExternalCacheDir(), ".nomedia").exists());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, null));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("griffin://gift/7")));
        assertEquals("onNewUri griffin://gift/7", nativeCalls.get(0));

        controller.pause().resume().pause().stop().destroy();

        assertNull(ReflectionHelpers.getStaticField(PlatformUtils.class, "requestExecutor"));
    }
}
