/*
 * Builds the device's user record and converts it to and from the backend's JSON. The constructor
 * takes the ANDROID_ID as did, copies the UV from ModelConstants, reads the mobile country code
 * from the SIM and stores the locale's country as the "loc-country" tag. toJSON writes the tags as
 * an object of k: v, while fromJSON reads the backend's array of {"k", "v"} into the same map, so
 * a round trip changes the shape of the tags. jsonize and dejsonize delegate to those two.
 */
package es.zalridex.modumapi.models.entity;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import es.zalridex.modumapi.models.http.ModelConstants;
import es.zalridex.modumapi.models.json.JSONizable;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A backend user as the device sees it. The JSON form is {"uv", "id": {"did"}, "tags": {k: v}};
 * the backend answers with tags as an array of {"k", "v"}.
 */
public class UserEntity implements JSONizable {

    public String did;
    public String uv;
    public int mcc;
    /**
     * Keyed by tag name with string values; fromJSON adds to this map without clearing it, so a
     * key it reads replaces the old value and other keys stay.
     */
    protected JSONObject tags = new JSONObject();

    public UserEntity(Context context) {
        setDID(context);
        // Copied once here, so calling ModelConstants.setUV afterwards does not change this
        // entity; if UV is still null, toJSON's put of null leaves "uv" out of the JSON.
        this.uv = ModelConstants.UV;
        this.mcc = readMCC(context);
        String country = Locale.getDefault().getCountry();
        try {
            // A locale with no region, such as plain "en", gives an empty country, and then no tag
            // is added.
            if (!country.isEmpty()) this.tags.put("loc-country", country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDID(Context context) {
        this.did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The SIM operator is the MCC followed by the MNC, so its first three digits are the MCC:
     * "21407" gives 214. A missing SIM, a string shorter than three characters, non-digits or a
     * missing telephony service all end at the return of 0.
     */
    private static int readMCC(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = manager.getSimOperator();
            if (operator != null && operator.length() >= 3) {
                return Integer.parseInt(operator.substring(0, 3));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads did and uv; with withTags the tags array is read into this entity's tags too.
     */
    public void fromJSON(JSONObject json, boolean withTags) {
        JSONObject id = json.optJSONObject("id");
        // The did and uv are replaced only when present, so a partial answer keeps the values from
        // the constructor.
        if (id != null && id.has("did")) this.did = id.optString("did");
        if (json.has("uv")) this.uv = json.optString("uv");
        if (withTags) {
            JSONArray array = json.optJSONArray("tags");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tag = array.optJSONObject(i);
                    // Array entries that are not objects are skipped.
                    if (tag == null) continue;
                    try {
                        // A tag without "k" is stored under the empty key, and a later entry with
                        // the same key overwrites an earlier one.
                        this.tags.put(tag.optString("k"), tag.optString("v"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uv", this.uv);
        JSONObject id = new JSONObject();
        id.put("did", this.did);
        json.put("id", id);
        // A fresh object, so the JSON handed out does not share this entity's map.
        JSONObject copy = new JSONObject();
        Iterator<String> keys = this.tags.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            copy.put(k, this.tags.get(k));
        }
        json.put("tags", copy);
        return json;
    }

    @Override
    public JSONObject jsonize() throws JSONException {
        return toJSON();
    }

    @Override
    public JSONizable dejsonize(JSONObject json) {
        // Always reads the tags, and returns this same instance rather than a new one.
        fromJSON(json, true);
        return this;
    }
}
