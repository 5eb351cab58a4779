package com.ralrara.browser.core;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test: the plain test run skips it):
 *
 *     mvn -B test -Dtest=StartBrowser -Durl=http://127.0.0.1:8080/page.html
 *
 * Starts the browser as its host does: the app's settings point at this machine's servers, Main
 * is launched from the manifest's launcher intent, and the url (a local start page when none is
 * given) goes to it as a VIEW intent. The main looper then runs a few seconds (-Dseconds=), and
 * what the screen shows is printed and drawn to target/browser.png. Pages are fetched only from
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {

	@Test
	public void start() throws Exception {
		PageServer pages = new PageServer().start();
		ActivityController<Main> controller = null;
		try {
			String url = System.getProperty("url");
			if (url == null || url.trim().length() == 0) {
				url = pages.url("/welcome.html");
			}
			long seconds = Long.parseLong(System.getProperty("seconds", "6"));

			BrowserLauncher.prepare(pages.url("/"), true);
			controller = BrowserLauncher.launch(BrowserLauncher.launcherIntent());
			Main main = controller.get();
			BrowserLauncher.run(1000);
			controller.newIntent(BrowserLauncher.viewIntent(url));
			BrowserLauncher.run(seconds * 1000);

			System.out.println();
			System.out.println("==== Browser (" + url + ")");
			System.out.print(BrowserLauncher.describe(main));
			File png = new File("target", "browser.png");
			BrowserLauncher.writePng(main, png);
			System.out.println("Screen:      " + png.getAbsolutePath());
			System.out.println("====");
		} finally {
			BrowserLauncher.shutDown(controller);
			pages.stop();
		}
	}
}
