/*
 * Static bridge between an Android activity and native game code, reached through the native
 * methods declared at the end and through public static calls from native code. initialize must
 * run first: it fills the shared static fields (activity, preferences, window and power services,
 * storage directories, request executor), and nearly every other method reads them without a null
 * check. Background downloads, web requests and SMS launches are wrapped as RequestTask objects
 * and run on a thread pool by RequestExecutor. Their native doCallback hooks fire only when
 * processAsyncResults is polled, on whatever thread polls it. Notifications, alarms, preferences,
 * contacts, billing and intents sent to other components are handled with plain platform calls.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformUtils {
	/**
	 * Shared by both dialog buttons, so native code tells them apart only by the label passed back
	 * with the same callback id.
	 */
	private static class AlertButtonListener implements OnClickListener {
		private String label;
        private long callbackId;

        public AlertButtonListener(String label, long callbackId) {
			this.label = label;
            this.callbackId = callbackId;
        }

		public void onClick(DialogInterface dialog, int which) {
			showSystemAlertCallback(callbackId, label);
		}
    }
	
	/**
	 * A unit of background work: run executes on a pool thread and stores its outcome in fields,
	 * then doCallback is invoked later by RequestExecutor.processResults to hand that outcome to
	 * native code.
	 */
	private interface RequestTask extends Runnable {
		void doCallback();
	}
	
	/**
	 * Fills success and statusCode on the pool thread; the native doCallback reads them through
	 * this object once the future is done.
	 */
	private static class DownloaderRequest implements RequestTask {
		private final String url;
		private final long callback;
		private final String targetPath;
		private int statusCode;
		private boolean success;
		
		DownloaderRequest(String url, String targetPath, long callbackId) {
			this.url = url;
			this.callback = callbackId;
			this.targetPath = targetPath;
		}
		
		public void run() {
			Network.DownloadResult dr = downloadUrl(url, targetPath);
			success = dr.success;
			statusCode = dr.statusCode;
		}

		public native void doCallback();
	}

	/**
	 * Runs one web request and keeps the body, the digest header and the status code for the
	 * native callback; success is true only for HTTP 200, so a response with any other code still
	 * keeps its body but reports failure.
	 */
	private static class WebRequest implements RequestTask {
		private final String url;
		private final String request;
		private final long callback;
		private int requestId;
		private byte[] body;
		private boolean success;
		private String checksum;
		private int statusCode;

		WebRequest(String url, String request, long callbackId, int requestId) {
			this.url = url;
			this.request = request;
			this.callback = callbackId;
			this.requestId = requestId;
			this.checksum = "";
			this.statusCode = 0;
		}

		public void run() {
			traceEntry();
			Network.WebResponse wr = webRequest(url, request);

			// webRequest returns null when the requester throws, leaving body null, checksum ""
			// and statusCode 0.
			if (wr != null) {
				this.body = wr.body;
				this.checksum = wr.header("x-tc-digest");
				this.statusCode = wr.code;
				this.success = (this.statusCode == 200);
			} else {
				this.success = false;
			}

			traceExit();
		}

		public native void doCallback();
	}

	/**
	 * Tracks each submitted task by its Future so results can be delivered later on the polling
	 * thread instead of the pool thread. The concurrent map lets submit run on one thread while
	 * processResults iterates on another.
	 */
	private static class RequestExecutor {
		private Map<Future<?>, RequestTask> pendingRequests = new ConcurrentHashMap<Future<?>, RequestTask>();
		private ExecutorService executor = Executors.newCachedThreadPool();

		/**
		 * Interrupts the task if it is running and forgets it, so its doCallback is never called.
		 */
		public void cancel(Future<?> f) {
			f.cancel(true);
			pendingRequests.remove(f);
		}

		/**
		 * Walks all pending tasks once: cancelled ones are dropped silently, finished ones get
		 * doCallback and are removed, and unfinished ones stay for the next poll. Callbacks
		 * therefore run on the caller's thread, in map order rather than completion order.
		 */
		public void processResults() {
			Iterator<Entry<Future<?>, RequestTask>> it = pendingRequests.entrySet().iterator();

			while (it.hasNext()) {
				Entry<Future<?>, RequestTask> entry = it.next();
				Future<?> f = entry.getKey();

				if (f.isCancelled()) {
					it.remove();
				} else if (f.isDone()) {
					RequestTask t = entry.getValue();
					t.doCallback();
					it.remove();
				}
			}
		}

		/**
		 * Replaces the pool after shutting down the old one; tasks already running there finish,
		 * and the pending map is kept so their results are still delivered by processResults.
		 */
		public void restart() {
			this.shutdown();
			executor = Executors.newCachedThreadPool();
		}

		/**
		 * The task goes into the map after it is handed to the pool; if it finishes first it is
		 * still caught by the next processResults, which checks isDone.
		 */
		public Future<?> submit(RequestTask t) {
			Future<?> f = executor.submit(t);
			pendingRequests.put(f, t);
			return f;
		}

		/**
		 * Stops new submissions; tasks already queued or running are not interrupted.
		 */
		public void shutdown() {
			this.executor.shutdown();
		}
	}

	private static Activity activity;
	private static String bundleDir;
	private static NotificationManager notificationManager;
	private static PowerManager powerManager;
	private static WindowManager windowManager;
	/**
	 * Next id passed to NotificationManager.notify; incremented after each shown notification.
	 */
	private static int notificationId;
	private static WakeLock wakeLock;
	/**
	 * Next request code for an alarm PendingIntent; seeded in initialize from the stored
	 * "lastNotificationId" preference and saved back after each scheduled alarm.
	 */
	private static int alarmRequestCode;
	private static RequestExecutor requestExecutor;
	private static DeviceInfo deviceInfoHelper;
	private static SharedPreferences preferences;
	/**
	 * Pending editor shared by the set*Preference methods; created lazily by getEditor and cleared
	 * by commitPreferences.
	 */
	private static SharedPreferences.Editor preferencesEditor;
	private static String dataPath;
	public static boolean debuggable = false;
	private static ArrayList<String> fontNames;
    private static boolean amazonAchievementDataLoaded;
    private static boolean amazonGameServiceReady;
    private static GoogleBillingManager googleBilling;
	private static File cacheDir;
	private static File permanentDir;
	private static TstoreObserver tstoreObserver;

	/**
	 * Currency ids keyed by amount, so adding a second currency with the same amount replaces the
	 * first.
	 */
	private static HashMap<Integer,String> tapjoyCurrencies;
	private static String tapjoyUserId = "";

	/**
	 * Falls back to true when the platform lacks hasVibrator, which surfaces as NoSuchMethodError
	 * rather than an exception.
	 */
	public static boolean canVibrate() {
		Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		try {
			return v.hasVibrator();
		} catch (NoSuchMethodError e) {
			return true;
		}
	}

	/**
	 * Cancels every alarm request code from 0 up to, but not including, the stored next code, then
	 * clears shown notifications. Example: after three alarms scheduled from code 0 the stored
	 * value is "3", so codes 0, 1 and 2 are cancelled. A matching PendingIntent needs the same
	 * component and request code; extras are ignored.
	 */
	public static void clearNotifications(Context context) {
		// Lets this run from a receiver before initialize has set the preferences.
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		Intent alarmIntent = new Intent(activity, NotificationAlarmReceiver.class);
		int lastNotificationId;

		// An empty or non-numeric stored value means nothing was ever scheduled, so alarms and
		// notifications are both left alone.
		try {
			lastNotificationId = Integer.parseInt(getStringPreference("lastNotificationId"));
		} catch (Exception e) {
			return;
		}

		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

		for (int i = 0; i < lastNotificationId; i++) {
			try {
				PendingIntent sender = PendingIntent.getBroadcast(activity, i, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(sender);
			} catch (Exception e) {
				continue;
			}
		}

		NotificationManager nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (null != nMgr) {
			nMgr.cancelAll();
		}
	}

	public static void closeWebView() {
		Intent webViewIntent = new Intent("com.quaratra.webview.hide");
		activity.sendBroadcast(webViewIntent);
	}

	/**
	 * Commits synchronously and drops the editor, so the next change starts a fresh one; does
	 * nothing if no change is pending.
	 */
	public static void commitPreferences() {
		if (preferencesEditor == null) {
			return;
		}

		preferencesEditor.commit();
		preferencesEditor = null;
	}

	/**
	 * Creates the directory tree and a ".nomedia" marker, which tells the media scanner to skip
	 * the folder. Returns true only when the marker was newly created; false if it already existed
	 * or creation failed.
	 */
	public static boolean createCacheDir(String path) {
		File dir = new File(path);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		File nomedia = new File(path + "/.nomedia");
		boolean didCreateFile = false;

		if (!nomedia.exists()) {
			try {
				didCreateFile = nomedia.createNewFile();
			} catch (IOException e) {
				logException(e);
			}
		}

		return didCreateFile;
	}

	/**
	 * Requires preferences to be set, by initialize or by the notification methods.
	 */
	private static Editor getEditor() {
		if (preferencesEditor == null) {
			preferencesEditor = preferences.edit();
		}

		return preferencesEditor;
	}

	public static void displayWebView(String url) {
		Intent webViewIntent = new Intent("com.quaratra.webview.show");
		webViewIntent.putExtra("url", url);
		activity.sendBroadcast(webViewIntent);
	}

	public static Network.DownloadResult downloadUrl(String url, String targetPath) {
		try {
			// Rebuild the URL through URI so that its parts are escaped
			URL parsed = new URL(url);
			URI escaped = new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(), parsed.getPath(), parsed.getQuery(), parsed.getRef());
			url = escaped.toASCIIString();
		} catch (Exception e) {
			Log.e("PlatformUtils", "downloadUrl: Failed to encode URI");
		}

		return Network.FileDownloader.download(url, targetPath);
	}

	/**
	 * Reads the first line of /proc/meminfo (total memory) and converts its kB value to MB with
	 * integer division; returns -1 on an I/O error.
	 */
	private static long readMemInfo() {
	    try {
	        FileReader fileReader = new FileReader("/proc/meminfo");

	        BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
	        String line = bufferedReader.readLine();
	        String[] memInfo = line.split("\\s+");

	        for (String field : memInfo) {
	                Log.i(line, field + "\t");
	        }

	        long freemem = Integer.parseInt(memInfo[1]) / 1024;
	        bufferedReader.close();
	        return freemem;
	    } catch (IOException e){
	        return -1;
	    }
	}

	/**
	 * Builds the list of system font names once, from the .ttf files in /system/fonts with the
	 * extension stripped, and reuses it on later calls. A name matches with or without a trailing
	 * ".ttf": "Roboto" and "Roboto.ttf" both match a file Roboto.ttf.
	 */
	public static boolean fontExists(String fontName) {
		if (fontNames == null) {
			File[] fontFiles = new File("/system/fonts/").listFiles(new FilenameFilter() {
				public boolean accept(File fileObject, String s) {
					return s.endsWith(".ttf");
				}
			});

			fontNames = new ArrayList<String>();

			for (File f : fontFiles) {
				String fontFileName = f.getName();
				String name = fontFileName.subSequence(0, fontFileName.lastIndexOf(".ttf")).toString();
				fontNames.add(name);
			}
		}

		// lastIndexOf strips only the final ".ttf", so "a.ttf.ttf" is checked as "a.ttf".
		int index = fontName.lastIndexOf(".ttf");
 		boolean exists = false;

 		if (fontNames.contains(fontName) || index >= 0 && fontNames.contains(fontName.subSequence(0, index))) {
 			exists = true;
 		}

 		return exists;
	}

	/**
	 * Joins logged exception reports with a ';' before the newline. Since a report usually ends in
	 * '\n', "...trace\n" becomes "...trace;\n"; otherwise ";\n" is appended before the next
	 * report.
	 */
	private static void appendException(StringBuilder exceptions, Exception e) {
		int numChars = exceptions.length();

		if (numChars > 0) {
			if (exceptions.charAt(numChars - 1) == '\n') {
				exceptions.insert(numChars - 1, ';');
			} else {
				exceptions.append(";\n");
			}
		}

		exceptions.append(logException(e));
	}

	/**
	 * Returns one row per contact that has a phone number: the contact id, the display name (""
	 * when null), then each phone number. The outer array is sized from the first query's count
	 * and filled only for contacts whose phone query returns rows. Any failure is logged and
	 * yields what was gathered so far; no contacts yields an empty array.
	 */
	public static String[][] getContacts()
    {
    	String[][] result = null;

    	Cursor curPhones = null;
    	Cursor curNumbers = null;

    	try
    	{
    		ContentResolver contentResolver = activity.getContentResolver();
    		curPhones = contentResolver.query(Contacts.CONTENT_URI,
    				new String [] {BaseColumns._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_ID},
    				ContactsContract.Contacts.HAS_PHONE_NUMBER+"=1", null, null);

    		if ((null != curPhones) && (curPhones.getCount() > 0))
    		{
    			result = new String[curPhones.getCount()][];
    			int i = 0;
	    		while(curPhones.moveToNext())
	    		{
	    			String cid = curPhones.getString(curPhones.getColumnIndex(BaseColumns._ID));
	    			String name = curPhones.getString(curPhones.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));

	    			// One phone query per contact, filtered on its id; the cursor is closed and
	    			// nulled each pass so the finally block does not close it twice.
	    			curNumbers = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + cid, null, null);

		    		if ((null != curNumbers) && (curNumbers.getCount() > 0))
		    		{
		    			int c = 0;
		    			// Two extra slots hold the id and the name ahead of the numbers.
		    			String[] entry = new String[curNumbers.getCount() + 2];
		    			entry[c++] = cid;

	    				if (name != null) {
	    					entry[c] = name;
	    				}
	    				else {
	    					entry[c] = "";
	    				}

	    				c++;

		    			while(curNumbers.moveToNext())
		    			{
		    				String number = curNumbers.getString(curNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							entry[c++] = number;
			    		 }

		    			result[i++] = entry;
		    		}
		    		if (null != curNumbers)
	    			{
	    				curNumbers.close();
	    				curNumbers = null;
	    			}
 	    		}
    		}
    	}
    	catch (Exception e)
    	{
    		Log.e("PlatformUtils", "Exception trying to read Contacts. " + e);
    	}
    	finally
    	{
    		if (null != curNumbers)
    			curNumbers.close();
    		if (null != curPhones)
    			curPhones.close();
    	}
    	if (null == result)
    		result = new String[0][0];
		return result;
    }

	/**
	 * Collects device fields into a JSON object, each in its own try so that one failing getter
	 * costs only its own key. Failure reports are joined by appendException and stored under
	 * "error", and the result is returned as a JSON string.
	 */
	public static String getDeviceInfo() {
		DeviceInfo helper = getDeviceInfoHelper();
		JSONObject info = new JSONObject();
		StringBuilder exceptions = new StringBuilder();

		try {
			info.put("install_id", helper.getInstallId());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("locale", helper.getLocale());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("language", helper.getLanguage());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("os_version", helper.getOsVersion());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("network_info", helper.getNetworkInfo());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("network_link_Mbps", helper.getNetworkLinkMbps());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("device_id", helper.getDeviceId());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("device_model", helper.getDeviceModel());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("device_model_name", helper.getDeviceModelName());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("device_manufacturer", helper.getDeviceManufacturer());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("run_number",  helper.getRunNumber());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("run_number_this_version",  helper.getRunNumberThisVersion());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("timezone_gmt_offset",  helper.getTimezoneGmtOffset());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("appid", helper.getAppId());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("software_version", helper.getSoftwareVersion());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("os_type", helper.getOsType());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			info.put("identifier_type", helper.getIdentifierType());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			ActivityManager actman = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			info.put("memory_cap", actman.getMemoryClass());
			
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
			// readMemInfo and getFreeMemory give MB values or -1 on read failure.
			info.put("native_memory_cap", readMemInfo());
		} catch (Exception e) {
			appendException(exceptions, e);
		}
		
		try {
			info.put("starting_free_memory", getFreeMemory());
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		try {
            // The install referrer read from preferences is added into the identifiers object
            // before that object is attached.
            JSONObject android_identifiers = helper.getAndroidIdentifiers();
            android_identifiers.put("referrer_str", GoogleMarketReferrerReceiver.getReferrer(preferences));
			info.put("android_identifiers", android_identifiers);
		} catch (Exception e) {
			appendException(exceptions, e);
		}

		if (exceptions.length() > 0) {
			try {
				info.put("error", exceptions.toString());
			} catch (JSONException e) {
				logException(e);
			}
		}

		return info.toString();
	}

	/**
	 * Reads the second line of /proc/meminfo (free memory), taking the number in the second field
	 * as kB and dividing by 1024. Example: "MemFree:  524288 kB" gives 512; returns -1 on an I/O
	 * error.
	 */
	public static long getFreeMemory() {
    	try{
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
			bufferedReader.readLine(); //Ignore total memory
			String line = bufferedReader.readLine();
		    String[] memInfo = line.split("\\s+");
		    
		    for (String field : memInfo) {
		            Log.i(line, field + "\t");
		    }
		    
		    long freemem = Integer.parseInt(memInfo[1]) / 1024;
		    bufferedReader.close();
		    return freemem;
    	} catch (IOException e){
    		return -1;
    	}
	}

	public static String getLastTransactions(int count) {
		return (new JSONArray()).toString();
	}

	/**
	 * Uses the smaller of the horizontal and vertical densities, rounded; e.g. 320.4 and 318.6
	 * give 319.
	 */
	public static int getScreenDpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		return Math.round(Math.min(metrics.xdpi, metrics.ydpi));
	}

	/**
	 * Returns null unless external storage is mounted; otherwise the app's external cache
	 * directory chosen in initialize.
	 */
	public static String getStorageDir() {
		String extStorageState = Environment.getExternalStorageState();

		if (!extStorageState.equals(Environment.MEDIA_MOUNTED)) {
			Log.w("PlatformUtils", "primary \"external\" storage device state: " + extStorageState);
			return null;
		}

		return cacheDir.getAbsolutePath();
	}

	/**
	 * Returns the contact's photo re-encoded as PNG, or an empty array when the id is not numeric,
	 * there is no photo, decoding fails or any step throws. The quality value 100 does not matter
	 * for PNG, which is lossless; the 5000-byte buffer only sets the starting size.
	 */
	public static byte[] getThumbDataForContact(String cid)
    {
    	byte[] result = new byte[0]; //empty result

    	try
    	{
    		android.net.Uri person = android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,	Long.parseLong(cid));
	    	InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), person);

	    	if (photoDataStream != null)
    		{
	    		ByteArrayOutputStream pngStream = null;
	    		try
	    		{
	    			Bitmap photo = BitmapFactory.decodeStream(photoDataStream);

	    			if (null != photo)
	    			{
	    				pngStream = new ByteArrayOutputStream(5000);
	        			photo.compress(CompressFormat.PNG, 100, pngStream);
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			Log.e("PlatformUtils", "Exception while trying to compress photo "+cid+" "+e);
	    		}
	    		finally
	    		{
	    			if (pngStream != null)
	    			{
	    				result = pngStream.toByteArray();
	    				pngStream.close();
	    			}
	    			photoDataStream.close();
	    		}
    		}
    	}
    	catch (Exception e)
    	{
    		Log.e("PlatformUtils", "Exception while trying to create input stream for" + cid + " " + e);
    	}

    	return result;
    }

	/**
	 * Reads the frame four levels down the current stack, so the reported method is correct only
	 * when reached through trace, traceEntry or traceExit. Arguments are joined with ", ".
	 */
	private static void logTrace(String prefix, Object... args) {
		final StackTraceElement call = Thread.currentThread().getStackTrace()[4];
		String name = call.getClassName();
		name = name.substring(name.lastIndexOf('.') + 1);
		name += "." + call.getMethodName();
		String argsStr = "";
		if (args.length > 0) {
			StringBuilder buf = new StringBuilder(args[0].toString());
			for (int n = 1; n < args.length; ++n) {
				buf.append(", ").append(args[n]);
			}
			argsStr = buf.toString();
		}
		prefix += "  " + name + "  " + argsStr;
		
		String toLog = String.format("            TRACE-Dalvik  %s", prefix);
	}

	/**
	 * finish must run on the UI thread, so it is posted there.
	 */
	public synchronized static void handleBackKey() {
		activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.finish();
				}
			});
	}

	/**
	 * Must be called before any other method; it stores the activity and services in the static
	 * fields. Returns false and finishes the activity when there is no external cache directory,
	 * and throws if the app's own package cannot be found.
	 */
	public static boolean initialize(Activity act, String packageName, int preferencesXmlId) {
		dataPath = "/Android/data/" + packageName;

		// Default values are written before preferences are read, so later lookups see the XML
		// defaults.
		PreferenceManager.setDefaultValues(act, preferencesXmlId, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(act);
		// Alarm request codes go on from the stored next code, so a new process replaces no pending alarm
		String lastNotificationId = getStringPreference("lastNotificationId");
		// A stored value that is not numeric throws here, because parseInt is not guarded.
		alarmRequestCode = lastNotificationId.length() == 0 ? 0 : Integer.parseInt(lastNotificationId);

		deviceInfoHelper = new DeviceInfo(act, packageName);
		windowManager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
		activity = act;
		notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "griffinWakeLock");
		PackageInfo packageInfo;
		String ownPackageName = act.getPackageName();
		ApplicationInfo appInfo;
		PackageManager pm = act.getPackageManager();
		cacheDir = act.getApplicationContext().getExternalCacheDir();
		permanentDir = act.getApplicationContext().getExternalFilesDir(null);
		Log.i("PlatformUtils", "storage dir: " + cacheDir);

		// A null cache directory means external storage is unavailable; the toast says whether it
		// is still being checked or missing.
		if (cacheDir == null) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
				Toast.makeText(activity, "Your external storage is not ready yet.  Please try again later.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, "This game needs external storage!", Toast.LENGTH_LONG).show();
			}
			activity.finish();
			return false; //return false if the game does not have external storage available
		}
		createCacheDir(cacheDir.getAbsolutePath());

		try {
			packageInfo = pm.getPackageInfo(ownPackageName, 0);
			int appFlags = packageInfo.applicationInfo.flags;
			// Set from the manifest's debuggable flag; debug builds also show a warning toast.
			debuggable = ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

			if (debuggable) {
				Toast.makeText(act, "debuggable - not for release", Toast.LENGTH_SHORT).show();
			}

			appInfo = pm.getApplicationInfo(ownPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			logException(e);
			throw new RuntimeException("Unable to locate package dir...", e);
		}

		// The installed package's path, returned by getBundleDir.
		bundleDir = appInfo.sourceDir;
		requestExecutor = new RequestExecutor();
		tapjoyCurrencies = new HashMap<Integer,String>();

		// isGoogleBuild is native, so the native library must be loaded before initialize runs.
		if (isGoogleBuild()) {
			initializeGoogleBilling(activity);
		}

		return true;
	}

	public static void initializeGoogleBilling(Activity a) {
		googleBilling = new GoogleBillingManager(a);
		googleBilling.startConnection();
	}

	/**
	 * The pattern must match the whole package name (matches, not find), so "com\\.example" does
	 * not match "com.example.app" but "com\\.example\\..*" does.
	 */
	public static boolean isInstalled(String regex) {
		PackageManager pm = activity.getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		Pattern pattern = Pattern.compile(regex);

		for (ApplicationInfo app : appList) {
			Matcher matcher = pattern.matcher(app.packageName);
			
			if (matcher.matches()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * ascent is negative, so descent minus ascent is the full height; e.g. ascent -30 and descent
	 * 8 give 38.
	 */
	public static int lineHeightForFont(String fontName, int fontSizePt, int dpi) {
      Paint p = Cocos2dxBitmap.newPaint(fontName, fontSizePt, dpi);
      Paint.FontMetricsInt fm = p.getFontMetricsInt();
      return (int)Math.ceil(fm.descent - fm.ascent);
    }

    /**
     * Wraps text to maxWidth pixels using a paint built from the same font, size and dpi as
     * lineHeightForFont.
     */
    public static String[] linesFromText(String text, String fontName, int fontSizePt, int maxWidth, int dpi) {
      return Cocos2dxBitmap.splitString(text, 0, maxWidth, Cocos2dxBitmap.newPaint(fontName, fontSizePt, dpi));
    }

	/**
	 * The list of product ids is passed through unchecked; a caller sending anything but an
	 * ArrayList gets a ClassCastException.
	 */
	public static void loadProductDetails(Object data) {
		Log.i("PlatformUtils", "Get all product details");
		googleBilling.queryProductDetails((ArrayList) data);
	}

	public static String logException(Exception e) {
		return logException(e, null);
	}

	/**
	 * The product and purchase callbacks hand JSON to another component by broadcast rather than
	 * calling native code directly.
	 */
	public static void onProductsLoadedCallback(String productInfoJson) {
		Intent productResponseIntent = new Intent("com.quaratra.product.response");
		productResponseIntent.putExtra("productInfo", productInfoJson);
		activity.sendBroadcast(productResponseIntent);
	}

	public static void onPurchaseCompleteCallback(String purchaseInfoJson) {
		Intent purchaseResponseIntent = new Intent("com.quaratra.purchase.response");
		purchaseResponseIntent.putExtra("purchaseInfo", purchaseInfoJson);
		activity.sendBroadcast(purchaseResponseIntent);
	}

	public static void openSettings() {
		Intent openSettingsIntent = new Intent("com.quaratra.griffin.open_settings");
		activity.sendBroadcast(openSettingsIntent);
	}

	public static void redirectToURL(String url) {
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		activity.startActivity(launchBrowser);
	}

	/**
	 * Checked first because releasing a lock that is not held throws.
	 */
	public static void releaseWakeLock() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public static void requestAmazonPurchase(String productId) {
		Log.i("PlatformUtils", "requestAmazonPurchase: " + productId);

		GameActivity.lockBackground();
	}

	/**
	 * The background is locked before the purchase flow starts; the product id is lower-cased.
	 */
	public static void requestGooglePurchase(String productId) {
		Log.i("PlatformUtils", "requestGooglePurchase: " + productId);
		GameActivity.lockBackground();
		googleBilling.buyProduct(activity, productId.toLowerCase());
	}

	/**
	 * Requires the activity to be a GameActivity; the runnable runs later on its GL thread.
	 */
	public static void runOnGLThread(Runnable r) {
		final GameActivity act = (GameActivity)activity;
		act.getGLView().queueEvent(r);
	}

	/**
	 * Sets a wake-up alarm delay seconds ahead (fraction dropped) that delivers the message to
	 * NotificationAlarmReceiver. Each call uses a new request code, so earlier alarms are not
	 * replaced, and the next code is saved so clearNotifications can cancel them all. Example:
	 * with code 4, this alarm uses 4 and "5" is stored.
	 */
	public static void scheduleLocalNotification(String message, double delay, String notificationTicker) {
		Calendar c = Calendar.getInstance();
		int delayInSeconds = (int)delay;
		c.add(Calendar.SECOND, delayInSeconds);
		// Looks up a drawable named "icon" in the app's own package at run time; 0 is passed on if
		// there is none.
		final int iconId = activity.getResources().getIdentifier("icon", "drawable", activity.getApplication().getPackageName());
		Intent notificationIntent = new Intent(activity, NotificationAlarmReceiver.class);
		notificationIntent.putExtra("message", message);
		notificationIntent.putExtra("label", notificationTicker);
		notificationIntent.putExtra("title", notificationTicker);
		Class activityClass = activity.getClass();
		String className = activityClass.getCanonicalName();
		notificationIntent.putExtra("activity", className);
		notificationIntent.putExtra("iconid", iconId);
		PendingIntent sender = PendingIntent.getBroadcast(activity, alarmRequestCode++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
		setStringPreference("lastNotificationId", Integer.toString(alarmRequestCode));
	}

	/**
	 * Opens a chooser for a SENDTO mailto intent; with isHtml the body is converted to styled text
	 * first. A NullPointerException is swallowed, so the call then silently does nothing.
	 */
	public static void sendEmail(String destinationEmailAddress, String subject, String body, boolean isHtml) {
		try {
			String uriMailto = "mailto:" + destinationEmailAddress;
			Uri uri = Uri.parse(uriMailto);
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

			if (isHtml) {
				@SuppressWarnings("deprecation")
				CharSequence html = Html.fromHtml(body);
				mailIntent.putExtra(Intent.EXTRA_TEXT, html);
			} else {
				mailIntent.putExtra(Intent.EXTRA_TEXT, body);
			}

			activity.startActivity(Intent.createChooser(mailIntent, "Send mail..."));
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Launches the SMS app from a pool thread and reports true to native code through
	 * doNativeActionWithParameter once processAsyncResults sees the task done. The callback only
	 * confirms that the intent was started.
	 */
	public static Future<?> sendSMS(final String number, final String message, final long callbackId) {
		final Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number))
			.putExtra("sms_body", message);
		RequestTask t = new RequestTask() {
			public void run() {
				activity.startActivity(smsIntent);
			}

			public void doCallback() {
				PlatformUtils.doNativeActionWithParameter(callbackId, true);
			}
		};
		
		return requestExecutor.submit(t);
	}

	/**
	 * Each setter commits on its own, so several changes are several synchronous writes.
	 */
	public static void setBooleanPreference(String key, boolean value) {
		getEditor().putBoolean(key, value);
		commitPreferences();
	}

	public static void setStringPreference(String key, String value) {
		getEditor().putString(key, value);
		commitPreferences();
	}

	/**
	 * Builds the dialog on the calling thread and shows it on the UI thread. Null or empty labels
	 * leave that button out. Both buttons pass the same callback id with their own label. The
	 * dialog cannot be dismissed by back or an outside tap, and any exception is swallowed.
	 */
	public static void showAlertDialog(String title, String message, final String buttonNo, final String buttonYes, long callbackId) {
		try {
			final Activity currentActivity = getActivity();
			final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(false);

			if (buttonYes != null && buttonYes.length() > 0) {
				builder.setPositiveButton(buttonYes, new AlertButtonListener(buttonYes, callbackId));
			}

			if (buttonNo != null && buttonNo.length() > 0) {
				builder.setNegativeButton(buttonNo, new AlertButtonListener(buttonNo, callbackId));
			}

			// show must run on the UI thread
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					builder.show();
				}
			});
	    } catch (Exception e) {
	    }
	}

    public static int showNotification(Context context, String ticker, String title, String message, int smallIconId, Class<? extends Activity> activityClass) {
    	return showNotification(context, ticker, title, message, null, smallIconId, activityClass);
    }

    /**
     * Stops the request executor and drops it, closes the billing connection if one exists, then
     * notifies native code.
     */
    public static void shutdown() {
    	if (requestExecutor != null) {
    		requestExecutor.shutdown();
    		requestExecutor = null;
    	}

		if (googleBilling != null) {
			googleBilling.endConnection();
		}

		onShutdown();
    }

    /**
     * Reads in 64 KiB chunks until read returns -1, skipping zero-length reads; the stream is not
     * closed here.
     */
    public static byte[] streamToArray(InputStream is) throws IOException
    {
		byte[] buffer = new byte[65536];
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
		int byteCount = is.read(buffer, 0, buffer.length);

		while (byteCount >= 0) {
			if (byteCount > 0) {
				os.write(buffer, 0, byteCount);
			}
			byteCount = is.read(buffer, 0, buffer.length);
		}

		return os.toByteArray();
    }

	public static void updateBGM(String filename) {
		Intent updateIntent = new Intent("com.quaratra.griffin.BGM_UPDATED");
		updateIntent.putExtra("filename", filename);
		activity.sendBroadcast(updateIntent);
	}

	public static void vibrate() {
		Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		v.vibrate(1500);
	}

	/**
	 * Returns null instead of throwing when the request fails; the failure is logged with the
	 * prefix "webRequest failed".
	 */
	public static Network.WebResponse webRequest(String url, String request) {
		Network.WebResponse result = null;

		try {
			result = Network.WebRequester.request(url, request);
		} catch (WebRequestException e) {
			logException(e, "webRequest failed");
		}

		return result;
	}

	/**
	 * Returns the raw body, or null when the request failed outright; non-200 responses still
	 * return their body.
	 */
	public static byte[] webRequestSync(String url, String request) {
		Network.WebResponse response = webRequest(url, request);
		byte[] result = response == null ? null : response.body;

		return result;
	}

	/**
	 * Same as webRequestSync but decodes the body as UTF-8, using the platform charset only if
	 * UTF-8 were unsupported.
	 */
	public static String webRequestSync2(String url, String request) {
		Network.WebResponse response = webRequest(url, request);

		if (response == null) {
			return null;
		}

		byte[] body = response.body;
		String result;

		try {
			result = new String(body, "utf-8");
		} catch (UnsupportedEncodingException e) {
			result = new String(response.body);
		}

		return result;
	}

	/**
	 * Builds the report from the optional prefix, a summary of the exception and every cause in
	 * its chain, then the full stack trace. It is logged at error level and returned so
	 * appendException can collect it.
	 */
	public static String logException(Exception e, String prefix) {
		StringBuilder logmsg = new StringBuilder();

		if (prefix != null) {
			logmsg.append(prefix).append('\n');
		}

		logmsg.append("EXCEPTION SUMMARY:\n");
		logmsg.append(e).append('\n');
		Throwable t = e.getCause();

		while (t != null) {
			logmsg.append("Caused by: ").append(t).append('\n');
			t = t.getCause();
		}

		logmsg.append("EXCEPTION DETAIL:\n");
		logmsg.append(Log.getStackTraceString(e));
		String message = logmsg.toString();
		Log.e("PlatformUtils", message);

		return message;
	}

	/**
	 * Returns -1 without notifying when the "disable_notifications" preference is true. Tapping
	 * the notification opens activityClass with SINGLE_TOP and CLEAR_TOP, so a running instance is
	 * brought forward instead of a new one being stacked. The optional payload travels as an
	 * extra. The returned value is the counter after it is incremented.
	 */
	public static int showNotification(Context context, String ticker, String title, String message, String payload, int smallIconId, Class<? extends Activity> activityClass) {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		if (getBooleanPreference("disable_notifications")) {
			return -1;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, activityClass);

		if (payload != null) {
			notificationIntent.putExtra("payload", payload);
		}

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		Notification n = new Notification.Builder(context)
		.setContentIntent(pendingIntent)
		.setContentTitle(title)
		.setContentText(message)
		.setSmallIcon(smallIconId)
		.setTicker(ticker)
		.build();

		notificationManager.notify(notificationId, n);
		notificationId++;

		return notificationId;
	}

	/**
	 * Does nothing before initialize has stored an activity.
	 */
	public static void clearNotifications() {
		Activity activity = PlatformUtils.activity;

		if (activity != null) {
			clearNotifications(activity);
		}
	}

	public static void achievementCompleteAmazon(String achievementId){
        //no-op
    }

	public static void acquireWakeLock() {
		wakeLock.acquire();
	}

	public static void addTapjoyCurrency(int amount, String currencyId) {
		tapjoyCurrencies.put(amount, currencyId);
	}

	/**
	 * Downloads and web requests share one executor, so both cancel methods do the same thing.
	 */
	public static void cancelAsyncDownload(Future<?> f) {
		requestExecutor.cancel(f);
	}

	public static void cancelAsyncWebRequest(Future<?> f) {
		requestExecutor.cancel(f);
	}

	public static void consumeTransaction(String transactionData) {
		googleBilling.consumePurchase(transactionData);
	}


	private static native void doNativeActionWithParameter(long callback, boolean available);

	public static void downloadAmazonAchievements() {
        //no-op
    }

	/**
	 * Each async submission returns its Future as a handle for the cancel methods; results arrive
	 * only through processAsyncResults.
	 */
	public static Future<?> downloadUrlAsync(String url, String targetPath, long callbackId) {
		return requestExecutor.submit(new DownloaderRequest(url, targetPath, callbackId));
	}

	private static DeviceInfo getDeviceInfoHelper() {
		return deviceInfoHelper;
	}

	public static TstoreObserver getTstoreObserver() {
		return tstoreObserver;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static String getAllAmazonAchievementsProgress() {
        //no-op
       return null;
    }

	public static float getAmazonAchievementProgressById(String id){
        //no-op
        return -1f;
    }

	/**
	 * Missing keys read as false and missing strings as "".
	 */
	public static boolean getBooleanPreference(String key) {
		return preferences.getBoolean(key, false);
	}

	public static String getBundleDir() {
		return bundleDir;
	}

	public static ContentResolver getContentResolver() {
		return deviceInfoHelper.getContentResolver();
	}

	public static File getPermanentDirFile() {
		return permanentDir;
	}

	public static String getStringPreference(String key) {
		return preferences.getString(key, "");
	}

	public static void handleMenuKey() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.openOptionsMenu();
			}
		});
	}

	public static boolean hasAmazonBilling() {
        return deviceInfoHelper.hasAmazonBilling();
    }

    public static boolean hasGoogleBilling() {
		return deviceInfoHelper.hasGoogleBilling();
	}

    public static boolean hasTelephony() {
    	PackageManager pm = activity.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static void initFlurry(String apiKey) {
       //no-op
    }

	public static void initKochava(String app_id) {
        //no-op
    }

	public static void initSponsorPay(String appId, String securityToken, String userId) {
	}

	public static void initTapjoy(String appId, String secretKey, String countryCode, String currencyName) {
		//no-op
	}

	public static void initializeTstore(String tstoreBasePath, Context context) {
		tstoreObserver = new TstoreObserver(tstoreBasePath);
	}

	public static boolean isAmazonAchievementDataLoaded() {
		return amazonAchievementDataLoaded; 
	}

	public static native boolean isAmazonBuild();

	public static boolean isAmazonGameServiceReady() {
		return amazonGameServiceReady; 
	}

	public static native boolean isGoogleBuild();

	public static boolean isKindleFire() {
		return (deviceInfoHelper.getStoreType() == DeviceInfo.StoreType.AMAZON_KINDLE);
    }

	public static native boolean isTstoreBuild();

	public static void killApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void loadAmazonProducts(String skus){
        // no-op
	}

	public static void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	public static native void onGotProductDetails(String jsonProductDetails);

	/**
	 * Native code is called on the GL thread, not on the billing thread that delivers the details.
	 */
	public static void onGotProductDetailsCallback(final String jsonProductDetails) {
		runOnGLThread(new Runnable() {
			public void run() {
				onGotProductDetails(jsonProductDetails);
			}
		});
	}

	public static native void onLocaleChanged();
	public static native void onLowMemory();
	public static native void onNewUri(String uri);

	public static native void onProductsLoaded(String productInfoJson);
	public static native void onPurchaseComplete(String purchaseInfoJson);
	public static native void onPushNotifReceived(String payload);

	public static native void onShutdown();

	/**
	 * Must be polled regularly; completed tasks' native callbacks run on the thread that calls
	 * this.
	 */
	public static void processAsyncResults() {
		requestExecutor.processResults();
	}

	public static native void registerAmazonPushNotification(String token);

	public static void registerForPush() {
		com.google.android.c2dm.C2DMessaging.register(activity, "sender@push.example");
	}

	/**
	 * Stores the SKU in the observer before starting the billing activity, so initializeTstore
	 * must have run first.
	 */
	public static void requestTstorePurchase(String sku) {
		tstoreObserver.setProductId(sku);
		activity.startActivity(new Intent(activity, TstoreBillingActivity.class));
	}

	public static void resetAmazonAchievements() {
        //no-op
    }

	/**
	 * Leaves pending results in place; see RequestExecutor.restart.
	 */
	public static void restartAsyncRunner() {
		requestExecutor.restart();
	}

	public static void setAdvertisementsCurrencyMultiplier(float value) {
    	//no-op
    }

	public static void setAmazonAchievementProgress(String id, float percent) {
        //no-op
    }

	public static native void setAmazonAchievementsLoadedFlag(boolean b);
	public static native void setLaunchUri(String uri);

	public static void showAmazonAchievements() {
    	//no-op
    }

	public static void showFlurryAd(String adSpaceString) {
		// No-op
	}

	public static void showOffers(int type, boolean forced, float delay) {
	}

	public static void showSponsorPayOffers(String sponsorPayToken, float delay) {
	}

	private static native void showSystemAlertCallback(long callback, String label);

	public static void showTapJoyFeaturedAppOffer() {
		//no-op
	}

	public static void tapJoyActionComplete(String action) {
		//no-op
	}

	/**
	 * Each trace variant passes a five-character tag so the log columns line up.
	 */
	public static void trace(Object... args) {
		logTrace("     ", args);
	}
	
	public static void traceEntry(Object... args) {
		logTrace("entry", args);
	}
	
	public static void traceExit(Object... args) {
		logTrace("exit ", args);
	}

	public static void updateTapjoyUserId(String userId) {
		tapjoyUserId = userId;
	}

	/**
	 * The request id is stored on the task for the native callback; the result is delivered
	 * through processAsyncResults.
	 */
	public static Future<?> webRequestAsync(String url, String request, long callback, int requestId) {
		return requestExecutor.submit(new WebRequest(url, request, callback, requestId));
	}
}
