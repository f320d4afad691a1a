/*
 * Runs on the IntentService's worker thread, so the blocking token request and backend call do not
 * hold up the UI; intents are handled one at a time.
 */
package es.dravonix.app.juasapplive.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import es.dravonix.app.juasapplive.dao.GCMDAO;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;

/**
 * Gets the push token for SENDER_ID and saves it on the backend for this device. Whether it was
 * saved is kept as SENT_TOKEN_TO_SERVER, and REGISTRATION_COMPLETE is broadcast either way.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences settings = getSharedPreferences(DataStore.PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // The instance id's token for the sender, with GCM scope; a failure here skips
            // straight to the catch.
            String token = InstanceID.getInstance(this).getToken(DataStore.SENDER_ID, "GCM", null);
            Log.i(TAG, "GCM Registration Token: " + token);

            // The token is stored against this device's id; sent is whatever the backend call
            // returned.
            boolean sent = GCMDAO.SaveGCMTask(Utils.getDID(this), token);
            settings.edit().putBoolean(DataStore.SENT_TOKEN_TO_SERVER, sent).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            settings.edit().putBoolean(DataStore.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Sent after success and failure alike, so a listener can then read SENT_TOKEN_TO_SERVER.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DataStore.REGISTRATION_COMPLETE));
    }
}
