/*
 * Converts an object to a JSONObject and fills it back from one.
 */
package es.zalridex.modumapi.models.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONizable {

    JSONObject jsonize() throws JSONException;

    JSONizable dejsonize(JSONObject json);
}
