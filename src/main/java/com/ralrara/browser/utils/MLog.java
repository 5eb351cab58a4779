package com.ralrara.browser.utils;

import java.util.HashSet;
import java.util.Set;

import android.util.Log;

/**
 * Tagged logging: a message is written only while logging is globally on and its tag is enabled.
 * The parts of a message are joined; a Throwable among them is logged with its stack trace.
 */
public class MLog
{
	private static final Set<String> enabledTags = new HashSet<String>();
	private static boolean globalEnabled = true;

	public static synchronized void enable(String tag)
	{
		enabledTags.add(tag);
	}

	public static synchronized void disable(String tag)
	{
		enabledTags.remove(tag);
	}

	public static void setGlobalEnabled(boolean enabled)
	{
		globalEnabled = enabled;
	}

	public static boolean getGlobalEnabled()
	{
		return globalEnabled;
	}

	public static void i(String tag, Object... parts)
	{
		if (isLogging(tag))
		{
			Log.i(tag, join(parts), findThrowable(parts));
		}
	}

	public static void e(String tag, Object... parts)
	{
		if (isLogging(tag))
		{
			Log.e(tag, join(parts), findThrowable(parts));
		}
	}

	private static synchronized boolean isLogging(String tag)
	{
		return globalEnabled && enabledTags.contains(tag);
	}

	private static String join(Object[] parts)
	{
		StringBuilder sb = new StringBuilder();
		if (parts != null)
		{
			for (Object part : parts)
			{
				sb.append(part);
			}
		}
		return sb.toString();
	}

	private static Throwable findThrowable(Object[] parts)
	{
		if (parts != null)
		{
			for (Object part : parts)
			{
				if (part instanceof Throwable)
				{
					return (Throwable) part;
				}
			}
		}
		return null;
	}
}
