/*
 * Wraps two membership calls that post a device id under did and read serials from the reply when
 * its res is ok, ignoring case. Both reset lastErrorCode on entry and set E_UNKNOWN on exceptions;
 * when the reply is missing or not ok the code stays NO_ERROR, so error() reports Request's code.
 */
package es.dravonix.app.juasapplive.dao;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.util.DataStore;

import java.util.ArrayList;

import org.json.JSONObject;

public class MembershipDAO {
    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static String lastErrorCode = "NO_ERROR";

    public static final String error() {
        return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
    }

    // -------------------------------------------------------------------------
    // ## RECOVER MEMBERSHIP INFO
    // -------------------------------------------------------------------------
    public static final ArrayList<String> GetMembershipInfoTask(String uid) {
        // Returns a two-element list with srl at index 0 and msrl at index 1, or null; an ok reply
        // lacking either key makes getString throw, which also yields null.
        lastErrorCode = "NO_ERROR";
        ArrayList<String> ret = null;
        try {
            JSONObject task_info = new JSONObject();
            task_info.put("did", uid);

            Object res = Request.postRequest(DataStore.GET_MEMBERSHIP, task_info);
            if (res != null) {
                if (((JSONObject) res).getString("res").equalsIgnoreCase("ok")) {
                    String serial = ((JSONObject) res).getString("srl");
                    String mserial = ((JSONObject) res).getString("msrl");
                    ret = new ArrayList<String>();
                    ret.add(serial);
                    ret.add(mserial);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
        }
        return ret;
    }

    // -------------------------------------------------------------------------
    // ## ADD RECOMMENDER
    // -------------------------------------------------------------------------
    public static final String AddRecommenderTask(String uid, String fat) {
        // Sends the recommender value fat with the device id and returns srl from an ok reply;
        // every failure returns an empty string rather than null.
        lastErrorCode = "NO_ERROR";
        String ret = "";
        try {
            JSONObject task_info = new JSONObject();
            task_info.put("did", uid);
            task_info.put("fat", fat);

            Object res = Request.postRequest(DataStore.ADD_RECOMMENDER, task_info);
            if (res != null) {
                if (((JSONObject) res).getString("res").equalsIgnoreCase("ok")) {
                    ret = ((JSONObject) res).getString("srl");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
        }
        return ret;
    }
}
