package es.dravonix.app.juasapplive.gcm;

import android.content.Context;
import android.util.Log;

import es.dravonix.app.juasapplive.util.Utils;

public class GCMUtils {

    private static final String TAG = "GCMUtils";

    /**
     * Push messages need Google Play services on the device: true when its package is installed.
     */
    public static boolean checkPlayServices(Context context) {
        if (Utils.isPackageInstalled("com.google.android.gms", context)) {
            return true;
        }
        Log.i(TAG, "Google Play services not installed: no push registration.");
        return false;
    }
}
