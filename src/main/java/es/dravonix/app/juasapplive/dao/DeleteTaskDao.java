package es.dravonix.app.juasapplive.dao;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.util.DataStore;

import org.json.JSONObject;

public class DeleteTaskDao {

    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static String lastErrorCode = "NO_ERROR";

    public static final String error() {
        return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
    }

    // -------------------------------------------------------------------------
    // ## DELETE USER TASK
    // -------------------------------------------------------------------------
    public static final boolean DeleteTask(String Id) {
        // The task is hidden by posting visible=false to modify_task. The method returns false when
        // no response comes back or an exception is thrown; the response's content is not checked.
        lastErrorCode = "NO_ERROR";
        boolean ret = true;
        try {
            JSONObject task_info = new JSONObject();
            task_info.put("oid", Id);
            task_info.put("visible", false);

            if (Request.postRequest(DataStore.DELETE_BROMA, task_info) == null) {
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
