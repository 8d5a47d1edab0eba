/*
 * Holds one policy read from a JSON object's id, oem_id, timestamp and content keys.
 */
package com.syvavio.android.sva2.app.policy;

import org.json.JSONException;
import org.json.JSONObject;

public class Policy {
	public int id; 
	public String oemId;
	public String timestamp;
	public String content;
	
	public Policy(JSONObject rawPolicy) {
		// Keys are read in order, so a missing key stops parsing there and leaves that field and
		// later ones at their defaults.
		try {
			id = rawPolicy.getInt("id");
			oemId = rawPolicy.getString("oem_id");
			timestamp = rawPolicy.getString("timestamp");
			content = 	rawPolicy.getString("content");
		} catch (JSONException e) {
			
		}
	}
}
