/*
 * Static helpers for the calling SDK; the one shown writes device details to the debug log under
 * the caller's tag.
 */
package com.norvanix.fpwcsapi.util;

import android.os.Build;
import android.util.Log;

public final class AppRTCUtils {

    /**
     * Private, so the class is never instantiated; it has only static members.
     */
    private AppRTCUtils() {
    }

    /** Logs the Android version and the device's build names. */
    public static void logDeviceInfo(String tag) {
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", "
                + "Release: " + Build.VERSION.RELEASE + ", "
                + "Brand: " + Build.BRAND + ", "
                + "Device: " + Build.DEVICE + ", "
                + "Hardware: " + Build.HARDWARE + ", "
                + "Manufacturer: " + Build.MANUFACTURER + ", "
                + "Model: " + Build.MODEL + ", "
                + "Product: " + Build.PRODUCT);
    }
}
