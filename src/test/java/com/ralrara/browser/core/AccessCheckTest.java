package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrara.application.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** With the access check on, the access-control stand-in refuses and Main shows "not authorized"; Exit finishes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class AccessCheckTest
{
	@After
	public void stopServer() throws Exception
	{
		BrowserLauncher.shutDown(null);
	}

	@Test
	public void refusedClientIsToldAndExits() throws Exception
	{
		PageServer pages = new PageServer().start();
		try {
			BrowserLauncher.prepare(pages.url("/"), true);
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), ResourceManager.PROP_FILE);
			FileWriter w = new FileWriter(file, true);
			w.write("ACCESS_CHECK_ENABLED=true\n");
			w.close();
			FileInputStream in = new FileInputStream(file);
			ResourceManager.loadTextFile(in);
			in.close();

			final Main main = BrowserLauncher.launch(BrowserLauncher.launcherIntent()).get();
			assertTrue(BrowserLauncher.runUntil(() -> notAuthorized() != null, 10000));
			AlertDialog dialog = notAuthorized();
			assertEquals(false, shadowOf(dialog).isCancelable());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			BrowserLauncher.run(100);

			assertTrue(main.isFinishing());
		} finally {
			pages.stop();
		}
	}

	private static AlertDialog notAuthorized()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && "Your client is not authorized.".equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
	}
}
