package com.quaratra.griffin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class PlatformUtilsTest extends GameTest {

    @Test
    public void preferencesAreKeptAcrossStarts() {
        PlatformUtils.setBooleanPreference("muteMusic", true);
        PlatformUtils.setStringPreference("playerName", "Ann");
        PlatformUtils.initialize(activity, activity.getPackageName(), R.xml.preferences);

        assertTrue(PlatformUtils.getBooleanPreference("muteMusic"));
        assertEquals("Ann", PlatformUtils.getStringPreference("playerName"));
        assertFalse(PlatformUtils.getBooleanPreference("disable_notifications"));
    }

    /** Two contacts with phone numbers; neither has a photo. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().equals("/contacts")) {
                MatrixCursor contacts = new MatrixCursor(projection);
                contacts.addRow(new Object[] {1, "Ann", 1, null});
                contacts.addRow(new Object[] {2, null, 1, null});
                return contacts;
            }
            MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (uri.getPath().equals("/data/phones")) {
                phones.addRow(new Object[] {selection.endsWith(" 1") ? "555-0101" : "555-0202"});
                if (selection.endsWith(" 1")) {
                    phones.addRow(new Object[] {"555-0102"});
                }
            }
            return phones;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsGiveIdNameAndNumbers() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        String[][] contacts = PlatformUtils.getContacts();

        assertArrayEquals(new String[] {"1", "Ann", "555-0101", "555-0102"}, contacts[0]);
        assertArrayEquals(new String[] {"2", "", "555-0202"}, contacts[1]);
        assertEquals(0, PlatformUtils.getThumbDataForContact("1").length);
    }

    @Test
    public void fontsAndTextLayout() throws Exception {
        int twoWords = (int) Cocos2dxBitmap.newPaint("sans-serif", 12, 160).measureText("one two") + 1;
        assertArrayEquals(new String[] {"one two", "three"}, PlatformUtils.linesFromText("one two three", "sans-serif", 12, twoWords, 160));
        assertTrue(PlatformUtils.lineHeightForFont("sans-serif", 12, 160) > 0);
        assertTrue(PlatformUtils.lineHeightForFont("sans-serif", 24, 160) > PlatformUtils.lineHeightForFont("sans-serif", 12, 160));

        new File("/system/fonts").mkdirs();
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), Paths.get("/system/fonts/DejaVuSans.ttf"), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(PlatformUtils.fontExists("DejaVuSans"));
        assertTrue(PlatformUtils.fontExists("DejaVuSans.ttf"));
        assertFalse(PlatformUtils.fontExists("DejaVu"));
    }

    @Test
    public void alertDialogReportsThePressedLabel() {
        PlatformUtils.showAlertDialog("T", "M", "No", "Yes", 7);
        idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("showSystemAlertCallback 7 Yes", nativeCalls.get(0));
    }

    @Test
    public void outsideIntentsStartTheirScreens() throws Exception {
        PlatformUtils.sendEmail("ann@example.com", "Hi", "Text", false);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:ann@example.com", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        PlatformUtils.redirectToURL("https://example.com/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());

        PlatformUtils.sendSMS("555", "Join me", 3).get();
        PlatformUtils.processAsyncResults();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:555", sms.getDataString());
        assertEquals("Join me", sms.getStringExtra("sms_body"));
        assertEquals("doNativeActionWithParameter 3 true", nativeCalls.get(0));

        PlatformUtils.openSettings();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(PlatformUtils.isInstalled("com\\.quaratra\\.griffin"));
        assertFalse(PlatformUtils.isInstalled("com\\.quaratra"));
    }

    @Test
    public void deviceServices() {
        PlatformUtils.acquireWakeLock();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        PlatformUtils.releaseWakeLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        PlatformUtils.vibrate();
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(Math.round(Math.min(metrics.xdpi, metrics.ydpi)), PlatformUtils.getScreenDpi());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(PlatformUtils.getStorageDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), PlatformUtils.getStorageDir());

        assertTrue(PlatformUtils.getFreeMemory() > 0);
    }
}
