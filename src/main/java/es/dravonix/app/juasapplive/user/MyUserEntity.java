/*
 * Extends the base user entity with a type, a bnc name, an alias and a platform, which travel as
 * tags and extra fields. The device id is ANDROID_ID joined to ModelConstants.UV with an at sign.
 * dejsonize loads the base fields and then the bnc-name tag, and jsonize adds an extra object and
 * merges the local values into the base tags object.
 */
package es.dravonix.app.juasapplive.user;

import android.content.Context;
import android.provider.Settings;

import es.zalridex.modumapi.models.entity.UserEntity;
import es.zalridex.modumapi.models.http.ModelConstants;
import es.zalridex.modumapi.models.json.JSONizable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUserEntity extends UserEntity {
	private Context mContext;
	private String type;
	private String bnc_name;
	private String alias;
	private String platform = "gplay";

	public MyUserEntity(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void setDID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// With an ANDROID_ID of abc123, the id becomes abc123@ followed by the UV value.
		this.did = androidId + "@" + ModelConstants.UV;
	}

	@Override
	public JSONizable dejsonize (JSONObject user_info) {
		this.fromJSON(user_info, false);
		JSONObject oneTag; 
		// Incoming tags are an array of k/v objects. Only the entry with k equal to bnc-name is
		// read, the last match wins, and a malformed entry is printed and skipped.
		JSONArray tags = user_info.optJSONArray("tags");
		if (tags != null){
			for (int i = 0; i < tags.length(); i++) {
				try {
					oneTag = tags.getJSONObject(i);
					if (oneTag.optString("k").equals("bnc-name"))
						this.bnc_name = oneTag.optString("v");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	public JSONObject jsonize() throws JSONException {
		JSONObject newTags;
		JSONObject user_info = toJSON();
		JSONObject extra = new JSONObject();
		// org.json drops a key that is put with a null value, so extra leaves out type until
		// setType is called. Credit is always sent as 0.
		extra.put("type", this.type);
		extra.put("credit", 0);
		user_info.put("extra", extra);
		// Outgoing tags are an object keyed by tag name, unlike the incoming array. If the toJSON
		// output has no tags object, nothing is added, and null or empty values are skipped.
		newTags = user_info.optJSONObject("tags");
		if (newTags != null) {
			if (this.platform != null && !this.platform.equals(""))
				newTags.put("platform", this.platform);
			if (this.bnc_name != null && !this.bnc_name.equals(""))
				newTags.put("bnc-name", this.bnc_name);
			if(this.alias != null && !this.alias.equals(""))
				newTags.put("a", this.alias);
			user_info.remove("tags");
			user_info.put("tags", newTags);
		}			
		return user_info;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	public void setBncName(String name) {
		this.bnc_name = name;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
}
