package com.ralrara.browser.license.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import com.ralrara.browser.core.BrowserLauncher;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PageServer;
import com.ralrara.browser.core.ShadowPageWebView;

/** Main's start checks the video plugin's licence; the (refusing) licence service leaves it unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class VideoPluginLicenseValidatorTest {

	@Test
	public void licenceCheckAtStartEndsRefused() throws Exception {
		PageServer pages = new PageServer().start();
		ActivityController<Main> controller = null;
		try {
			BrowserLauncher.prepare(pages.url("/"), true);
			controller = BrowserLauncher.launch(BrowserLauncher.launcherIntent());
			BrowserLauncher.run(500);

			assertFalse(VideoPluginLicenseValidator.hasValidLicense());
			// Refused: the validator goes back to waiting for a (valid) plugin install.
			boolean waitingForInstall = false;
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				waitingForInstall |= w.getIntentFilter().hasAction("android.intent.action.PACKAGE_ADDED");
			}
			assertTrue(waitingForInstall);
		} finally {
			BrowserLauncher.shutDown(controller);
			pages.stop();
		}
	}
}
