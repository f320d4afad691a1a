// Stand-in for the Facebook SDK (not served here): sdkInitialize keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context sApplicationContext;

    public static synchronized void sdkInitialize(Context context) {
        if (sApplicationContext == null) sApplicationContext = context.getApplicationContext();
    }
}
