package com.ralrara.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.ralrara.browser.R;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Send log offers the log through a chooser, or says it could not be read where logcat can't run. */
@RunWith(RobolectricTestRunner.class)
public class SendLogActivityTest
{
	@Test
	public void sendLogEndsInChooserOrFailureMessage() throws Exception
	{
		boolean logcatRuns;
		try {
			new ProcessBuilder("logcat", "-d").start().destroy();
			logcatRuns = true;
		} catch (IOException e) {
			logcatRuns = false;
		}
		final SendLogActivity activity = Robolectric.buildActivity(SendLogActivity.class).setup().get();
		final String failure = activity.getString(R.string.failed_to_get_log_message);

		boolean ended = false;
		for (int i = 0; i < 500 && !ended; i++) {
			Thread.sleep(30);
			shadowOf(activity.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			ended = shadowOf(activity).peekNextStartedActivity() != null
					|| (d != null && d.isShowing() && failure.equals(String.valueOf(shadowOf(d).getMessage())));
		}

		assertTrue(ended);
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (logcatRuns) {
			assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		} else {
			assertEquals(null, started);
		}
	}
}
