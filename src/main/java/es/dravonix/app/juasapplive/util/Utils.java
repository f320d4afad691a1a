/*
 * Assorted helpers for the app: dialogs, the device id sent to the backend, saved preferences,
 * device and package checks, network state and HTML parsing.
 */
package es.dravonix.app.juasapplive.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;

import es.dravonix.app.juasapplive.R;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class Utils {

	/**
	 * Posts to the activity's UI thread, so it can be called from any thread. Not shown once the
	 * activity is finishing.
	 */
	public static void showAlertDialog(final Context context, final String message, final boolean cancelable, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder;
				// From API 14 the dialog takes the light device default theme; older versions get
				// the default builder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(message)
				.setCancelable(cancelable);
				// The only button just cancels the dialog.
				builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				// Checked inside the posted runnable, since the activity may finish between
				// posting and running.
				if (!activity.isFinishing()) {
					alert.show();
				}
			}
		});
	}

	/**
	 * The device id the backend knows this device by: ANDROID_ID, "@", the universe.
	 */
	public static String getDID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId + "@" + DataStore.UNIVERSE;
	}

	/**
	 * Keeps only what ISO-8859-1 can carry; other characters become "?".
	 */
	public static String getISOString(String str) {
		// Encoding replaces unmappable characters with '?' and decoding maps each byte back, so
		// "café €" becomes "café ?".
		return new String(str.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
	}

	/**
	 * The country saved by ConfirmActivity, else the one resolved in this process.
	 */
	public static String getCountrySaved(Context context) {
		SharedPreferences settings = context.getSharedPreferences(DataStore.PREFS_NAME, Context.MODE_PRIVATE);
		// DataStore.country is read at each call, so until a country is saved the current
		// in-memory value is returned.
		return settings.getString("countryConfig", DataStore.country);
	}

	/**
	 * The recommendation code RecommendActivity saved, or "" before it was fetched.
	 */
	public static String getIdentifier(Context context) {
		SharedPreferences settings = context.getSharedPreferences(DataStore.PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("identifier", "");
	}

	/**
	 * True as soon as one of these su or Superuser paths exists; only file existence is checked,
	 * nothing is run.
	 */
	public static boolean isRooted() {
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
				"/data/local/su", "/data/local/bin/su", "/data/local/xbin/su" };
		for (String path : paths) {
			if (new File(path).exists()) return true;
		}
		return false;
	}

	/**
	 * Asks the package manager for the package with no extra flags; NameNotFoundException means it
	 * is not installed, other exceptions propagate.
	 */
	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Needs READ_PHONE_STATE; throws SecurityException without it.
	 */
	public static String getImsi(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Null when the subscriber id is not available.
		return manager.getSubscriberId();
	}

	/**
	 * Only a fully connected active network counts; one still connecting gives false, unlike
	 * NetworkUtil.isOnline.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		// FROM_HTML_MODE_LEGACY keeps the older parsing, so both branches parse the HTML the same
		// way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(html);
	}
}
