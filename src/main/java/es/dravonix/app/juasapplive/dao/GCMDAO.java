/*
 * Registers a push token for a user id with the server, tagged with service gcm.
 */
package es.dravonix.app.juasapplive.dao;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.util.DataStore;

import org.json.JSONObject;

public class GCMDAO {

    // -------------------------------------------------------------------------
    // ## SAVE GCM TOKEN
    // -------------------------------------------------------------------------
    public static final boolean SaveGCMTask(String Id, String gcmId) {
        // Stays true even if postRequest returns null, since its result is not read; only an
        // exception from the JSON puts or the request yields false.
        boolean ret = true;
        try {
            JSONObject task_info = new JSONObject();
            task_info.put("uid", Id);
            task_info.put("token", gcmId);
            task_info.put("service", "gcm");

            Request.postRequest(DataStore.SAVE_TOKEN, task_info);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
}
