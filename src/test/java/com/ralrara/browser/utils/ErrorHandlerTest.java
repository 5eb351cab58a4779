package com.ralrara.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A crash is saved for the next start and handed on; clearing removes the saved reports. */
@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest
{
	private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restore()
	{
		Thread.setDefaultUncaughtExceptionHandler(saved);
	}

	@Test
	public void crashIsSavedHandedOnAndCleared()
	{
		final Throwable[] handedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		ErrorHandler handler = new ErrorHandler(RuntimeEnvironment.getApplication());

		IllegalStateException crash = new IllegalStateException("boom in test");
		handler.uncaughtException(Thread.currentThread(), crash);

		assertSame(crash, handedOn[0]);
		// The next start reads the report through a new handler.
		ArrayList<String> reports = new ErrorHandler(RuntimeEnvironment.getApplication()).getCrashReport();
		assertEquals(1, reports.size());
		assertTrue(reports.get(0).contains("IllegalStateException: boom in test"));

		handler.clearCrashLogs();
		assertEquals(0, handler.getCrashReport().size());
	}
}
