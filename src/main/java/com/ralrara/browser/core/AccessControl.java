/*
 * Asks a remote endpoint whether a given app version and device IMEI may use the app, and maps the
 * reply to one of three int codes. isAuthorized is the entry point: it calls makeRequest, which
 * posts a URL-encoded form and returns the raw body, then reads a boolean from the JSON. The
 * endpoint URL and the enabled flag are static, process-wide state set through the accessors, and
 * isAuthorized itself never reads the flag.
 */
package com.ralrara.browser.core;

import com.ralrara.browser.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessControl
{
	public static final int ACCESS_GRANTED = 1;
	public static final int ACCESS_DENIED = -1;
	public static final int ACCESS_NETWORK = -2;

	private static final String TAG = AccessControl.class.getSimpleName();
	private static boolean isEnabled = false;
	private static String accessControlUrl = "https://access.example/index.php";

	/**
	 * Checks the authorization for the current version and imei.
	 */
	public static int isAuthorized(String version, String imei)
	{
		MLog.enable(TAG);
		MLog.i(TAG, "Checking Access, version= " + version + " IMEI= " + imei);
		// Default result: anything other than a JSON body whose "response" is true ends as
		// ACCESS_DENIED, including a malformed body or a missing or non-boolean key, which raise
		// JSONException.
		int mAuthorized = ACCESS_DENIED;

		String response = makeRequest(version, imei);
		MLog.i("AlphaResponse", "Response:" + response);
		try
		{
			JSONObject json = new JSONObject(response);
			MLog.i(TAG, "received: ", json);
			boolean flag = json.getBoolean("response");
			if (flag)
			{
				mAuthorized = ACCESS_GRANTED;
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (NullPointerException npe)
		{
			npe.printStackTrace();
			mAuthorized = ACCESS_NETWORK;
		}
		return mAuthorized;
	}

	/**
	 * Blocking HTTP POST with the fields c=check_alpha, version and imei, encoded as UTF-8. It
	 * returns the body text only for status 200 and null otherwise, and it creates a new client on
	 * each call.
	 */
	private static String makeRequest(String version, String imei)
	{
		String responseStr = null;
		MLog.i(TAG, "Access Control URL: ", accessControlUrl);
		HttpPost post = new HttpPost(accessControlUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("c", "check_alpha"));
		params.add(new BasicNameValuePair("version", version));
		params.add(new BasicNameValuePair("imei", imei));
		try
		{
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e)
		{}
		try
		{
			HttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity ent = response.getEntity();
				responseStr = new StringBuffer(EntityUtils.toString(ent)).toString();
				if (ent != null)
				{
					ent.consumeContent();
				}
			}

		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return responseStr;
	}

	public static String getAccessControlUrl()
	{
		return accessControlUrl;
	}

	public static void setAccessControlUrl(String accessControlUrl)
	{
		AccessControl.accessControlUrl = accessControlUrl;
	}

	public static boolean isEnabled()
	{
		return isEnabled;
	}

	public static void setEnabled(boolean isEnabled)
	{
		AccessControl.isEnabled = isEnabled;
	}
}
