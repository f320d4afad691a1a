// Stand-in for GCM's InstanceID (not served here): makes a token locally, one per sender and scope,
// kept for the life of the process.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {

    private static InstanceID sInstance;

    private final Map<String, String> mTokens = new HashMap<String, String>();

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) sInstance = new InstanceID();
        return sInstance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "/" + scope;
        String token = mTokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mTokens.put(key, token);
        }
        return token;
    }
}
