package com.ralrara.browser.utils;

/**
 * The app's TimingLogger: used exactly like android.util.TimingLogger.
 */
public class TimingLogger extends android.util.TimingLogger
{
	public TimingLogger(String tag, String label)
	{
		super(tag, label);
	}
}
