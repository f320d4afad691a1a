/*
 * Checks the active network; unlike Utils.isNetworkAvailable it also counts a network that is
 * still connecting.
 */
package es.dravonix.app.juasapplive.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * True while a network is connected or connecting.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, hence false.
		return info != null && info.isConnectedOrConnecting();
	}
}
