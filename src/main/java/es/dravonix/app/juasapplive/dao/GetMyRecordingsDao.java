/*
 * Fetches the current device's task list from the server and turns each entry with a non-empty url
 * into a Recording. The device id from Utils.getDID is posted under uid; lastErrorCode is reset on
 * entry and set to E_UNKNOWN on any exception, and error() otherwise passes through Request's
 * code.
 */
package es.dravonix.app.juasapplive.dao;

import android.content.Context;
import android.util.Log;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.entity.Recording;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyRecordingsDao {

    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static String lastErrorCode = "NO_ERROR";

    public static final String error() {
        return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
    }

    // -----------------------------------------------------------
    // ## RECOVER MY RECORDINGS
    public static List<Recording> getRecordingsList(Context ctx) {
        // Returns null, not an empty list, when there is no reply, res is not OK, or tasks is
        // absent or empty; a non-null list can still be empty if no entry has a url.
        lastErrorCode = "NO_ERROR";
        List<Recording> result = null;

        try {
            String uid = Utils.getDID(ctx);

            if (DataStore.DBG)Log.d("juasapplive", "GetMyRecordingsDao.getRecordingsList(): DID: " + uid);

            JSONObject json = new JSONObject();
            json.put("uid", uid);
            Object res = Request.postRequest(DataStore.GET_USER_TASKS, json, "utf-8");

            if (res != null) {
                JSONObject json_res = (JSONObject) res;
                String str_res = json_res.optString("res");

                // The match is case-sensitive, so a res of lowercase ok leaves the result null.
                if (!str_res.equals("") && str_res.equals("OK")) {
                    JSONArray tasks = json_res.optJSONArray("tasks");
                    if (tasks != null && tasks.length() > 0) {
                        result = new ArrayList<Recording>();
                        Log.v("", "Numero de tareas: " + tasks.length());
                        for (int i=0; i<tasks.length(); i++) {
                            JSONObject task  = tasks.getJSONObject(i);
                            Recording rec = new Recording();
                            rec.name = task.optString("nombre");
                            Log.v("", "Name: " + rec.name);
                            rec.date = task.optString("fecha");
                            rec.itemId =task.optString("_id");
                            rec.url = task.optString("url");
                            // optString yields an empty string and optBoolean false for a missing
                            // key, so absent fields never throw here.
                            rec.generated = task.optBoolean("gnt");

                            // An entry without a url is skipped, because optString returned an
                            // empty string for it.
                            if (!rec.url.isEmpty()) result.add(rec);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
            // A failure midway, such as an entry that is not an object, discards the recordings
            // already collected.
            result = null;
        }

        return result;
    }
}
