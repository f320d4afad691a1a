/*
 * Asks the server for a user's credit balance, posting the id under the did key.
 */
package es.dravonix.app.juasapplive.dao;

import android.content.Context;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.util.DataStore;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class CreditDao {


    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static String lastErrorCode = "NO_ERROR";

    public static final String error() {
        return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
    }

    /**
     * Returns -99 when there is no reply, res is not ok (compared ignoring case), or anything
     * throws, such as a missing credit key; lastErrorCode is not set here, so error() then reports
     * Request's code.
     */
    public static final int getUserCredit(String uid, Context ctx) {
        int ret = -99;
        try {
            JSONObject task_info = new JSONObject();
            task_info.put("did", uid);

            Object res = Request.postRequest(DataStore.GET_CREDIT_URL, task_info);
            if (res != null) {
                JSONObject obj = (JSONObject) res;
                if (obj.getString("res").equalsIgnoreCase("ok")) {
                    ret = obj.getInt("credit");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
