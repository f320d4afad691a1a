/*
 * Posts a caller-built JSON object to the phone-number endpoint in utf-8 and hands back the
 * server's JSON reply.
 */
package es.dravonix.app.juasapplive.dao;

import android.app.Activity;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.util.DataStore;

import org.json.JSONObject;

public class PhoneNumbersDao {

    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static String lastErrorCode = "NO_ERROR";

    public static final String error() {
        return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
    }

    // -------------------------------------------------------------------------
    // ## GET PHONE NUMBER
    // -------------------------------------------------------------------------
    public static final JSONObject getPhoneNumber(Activity activity, JSONObject phoneNum_info) {
        // A missing reply returns null with NO_ERROR kept, so error() shows Request's code, while
        // an exception, including a reply that is not a JSONObject, sets E_UNKNOWN.
        lastErrorCode = "NO_ERROR";
        JSONObject ret = null;
        try {
            Object res = Request.postRequest(DataStore.GET_PHONE_NUMBER_URL, phoneNum_info, "utf-8");
            if (res != null) ret = (JSONObject) res;
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
        }
        return ret;
    }
}
