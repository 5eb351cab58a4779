/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), whose old API is not
 * served by any registry. It sends nothing anywhere: each call is only written to the log.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String key)
	{
		Log.i(TAG, "session started");
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "session ended");
	}

	public static void setLogEnabled(boolean enabled)
	{
	}

	public static void setLogEvents(boolean enabled)
	{
	}

	public static void onEvent(String eventName, Map params)
	{
		Log.i(TAG, "event " + eventName + " " + params);
	}

	public static void onError(String errorId, String message, String errorClass)
	{
		Log.i(TAG, "error " + errorId + " " + message + " " + errorClass);
	}

	public static void setCaptureUncaughtExceptions(boolean capture)
	{
	}
}
