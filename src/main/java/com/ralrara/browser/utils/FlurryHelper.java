package com.ralrara.browser.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryHelper
{
	private static final String TAG = FlurryHelper.class.getName();

	private static Context context;
	private static boolean isEnabled = false;

	public static void setEnabled(boolean isEnabled)
	{
		FlurryHelper.isEnabled = isEnabled;
	}

	public static boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * Starts a Flurry session and remembers the context for endSession().
	 * @param context The context starting the session.
	 * @param key The Flurry API key.
	 */
	public static void startSession(Context context, String key)
	{
		MLog.enable(TAG);
		if (isEnabled)
		{
			FlurryHelper.context = context;
			FlurryAgent.onStartSession(context, key);
			FlurryAgent.setLogEnabled(MLog.getGlobalEnabled());
			FlurryAgent.setLogEvents(MLog.getGlobalEnabled());
		}
	}

	/**
	 * Ends the Flurry session.
	 * @param context The context that started the session.
	 */
	public static void endSession(Context context)
	{
		if (isEnabled)
		{
			FlurryAgent.onEndSession(context);
		}
	}

	public static void logEvent(String eventName)
	{
		logEvent(eventName, null);
	}

	public static void logEvent(String eventName, Map parameters)
	{
		if (isEnabled)
		{
			MLog.i(TAG, "Event: ", eventName, " Param: ", parameters);
			FlurryAgent.onEvent(eventName, parameters);
		}
	}

	public static void logError(String errorId, String param1, String param2)
	{
		if (isEnabled)
		{
			MLog.i(TAG, "Error: ", errorId, " Param1: ", param1, " Params2: ", param2);
			FlurryAgent.onError(errorId, param1, param2);
		}
	}

	/**
	 * If set, Flurry captures uncaught exceptions.
	 * @param b Whether to capture uncaught exceptions.
	 */
	public static void setCaptureUncaughtExceptions(boolean b)
	{
		FlurryAgent.setCaptureUncaughtExceptions(b);
	}

	/**
	 * Ends the session using the Context passed in startSession().
	 */
	public static void endSession()
	{
		endSession(context);
	}
}
