// Stand-in for Fabric (not served here): with() starts once and keeps its kits; nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric sInstance;

    private final Kit[] mKits;

    private Fabric(Kit[] kits) {
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) sInstance = new Fabric(kits);
        return sInstance;
    }
}
