/*
 * Reads one boolean flag from a JSON object for the settings loader.
 */
package com.zenteza.alice.engine;

import com.zenteza.alice.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingReturnValue {

	/**
	 * A missing key or non-boolean value is logged and gives false.
	 */
	public Boolean getValue(JSONObject json, String key) {
		Boolean result = false;
		try {
			Util.dLog("getValue>"+key+":"+json.getBoolean(key));
			result = json.getBoolean(key);
		} catch (JSONException e) {
			Util.dLog("getValue Error:" + e);
		}

		return result;
	}

}
