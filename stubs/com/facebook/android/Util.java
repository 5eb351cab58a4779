/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.Util: parsing of service
 * responses and of dialog redirect URLs.
 */
package com.facebook.android;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/**
	 * Parses a response; "true"/"false" become {"value": ...}. A response carrying an "error"
	 * object or "error_code" throws FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (response.equals("true")) {
			response = "{value : true}";
		}
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"));
		}
		if (json.has("error_code") && json.has("error_msg")) {
			throw new FacebookError(json.getString("error_msg"));
		}
		return json;
	}

	/** Query and fragment parameters of a redirect URL, e.g. "fbconnect://success#access_token=t". */
	static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url.replace('#', url.indexOf('?') < 0 ? '?' : '&'));
		for (String name : uri.getQueryParameterNames()) {
			values.putString(name, uri.getQueryParameter(name));
		}
		return values;
	}
}
