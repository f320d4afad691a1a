package es.zalridex.modumapi.models.dao;

import es.zalridex.modumapi.models.http.Request;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDAO {

    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static String lastErrorCode = "NO_ERROR";

    public static final String error() {
        return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
    }

    private static boolean isOk(Object res) {
        return res instanceof JSONObject && ((JSONObject) res).optString("res").equalsIgnoreCase("ok");
    }

    // -------------------------------------------------------------------------
    // ## GET USER
    // -------------------------------------------------------------------------
    /**
     * Looks the user up by the did in user_info's "id". Returns the answer, whose "usr" holds the
     * user with its tags as an array of {"k", "v"}, or null when the backend does not know it.
     */
    public static final JSONObject getUser(JSONObject user_info) {
        lastErrorCode = "NO_ERROR";
        try {
            Object res = Request.postRequest("/lua/juasapplive/user/get", user_info, "utf-8");
            if (isOk(res) && ((JSONObject) res).optJSONObject("usr") != null) return (JSONObject) res;
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // ## TAGS
    // -------------------------------------------------------------------------
    /**
     * Sets each key of tags (an object of k: v) on the user with that did.
     */
    public static final boolean setUserTagsByDID(String did, JSONObject tags) {
        lastErrorCode = "NO_ERROR";
        try {
            JSONObject task_info = new JSONObject();
            task_info.put("did", did);
            task_info.put("tags", tags == null ? new JSONObject() : tags);
            return isOk(Request.postRequest("/lua/juasapplive/user/set_tags", task_info, "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
        }
        return false;
    }

    /**
     * Sends the tags whose value differs from the one usr already has (all of them with force).
     * Nothing is posted when nothing changed.
     */
    public static final boolean updateUserTags(JSONObject usr, JSONObject tags, boolean force) {
        lastErrorCode = "NO_ERROR";
        try {
            JSONObject current = new JSONObject();
            JSONArray array = usr.optJSONArray("tags");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tag = array.getJSONObject(i);
                    current.put(tag.optString("k"), tag.optString("v"));
                }
            }
            JSONObject changed = new JSONObject();
            Iterator<String> keys = tags.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String v = tags.optString(k);
                if (force || !current.has(k) || !current.optString(k).equals(v)) changed.put(k, v);
            }
            if (changed.length() == 0) return true;
            return setUserTagsByDID(usr.getJSONObject("id").getString("did"), changed);
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // ## DEVICES
    // -------------------------------------------------------------------------
    /**
     * Adds device_did as one more device of the user known by did, so either did finds it.
     */
    public static final boolean addUserDeviceByDID(String did, String device_did, JSONObject device_info) {
        lastErrorCode = "NO_ERROR";
        try {
            JSONObject task_info = new JSONObject();
            task_info.put("did", did);
            task_info.put("new_did", device_did);
            if (device_info != null) task_info.put("info", device_info);
            return isOk(Request.postRequest("/lua/juasapplive/user/add_device", task_info, "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
        }
        return false;
    }
}
