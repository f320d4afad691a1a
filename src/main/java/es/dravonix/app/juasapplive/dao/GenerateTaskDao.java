package es.dravonix.app.juasapplive.dao;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.util.DataStore;

import org.json.JSONObject;

public class GenerateTaskDao {

    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static String lastErrorCode = "NO_ERROR";

    public static final String error() {
        return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
    }


    // -------------------------------------------------------------------------
    // ## GENERATE USER TASK
    // -------------------------------------------------------------------------
    public static final boolean GenerateTask(String Id) {
        // Marks task Id for generation with gnt=true. The response body is not inspected: false
        // means that no response came back or an exception occurred. Request-level failures
        // surface through error().
        lastErrorCode = "NO_ERROR";
        boolean ret = true;
        try {
            JSONObject task_info = new JSONObject();
            task_info.put("oid", Id);
            task_info.put("gnt", true);

            if (Request.postRequest(DataStore.GENERATE_BROMA, task_info) == null) {
                ret = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
            ret = false;
        }
        return ret;
    }
}
