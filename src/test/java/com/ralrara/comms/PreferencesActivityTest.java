package com.ralrara.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ralrara.browser.R;
import com.ralrara.browser.core.BrowserLauncher;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PageServer;
import com.ralrara.browser.core.ShadowPageWebView;
import com.ralrara.db.PersistentManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The Debug menu item's settings screen saves a changed server to ralrara.properties and applies it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class PreferencesActivityTest
{
	private PageServer pages;

	@After
	public void stopServers() throws Exception
	{
		pages.stop();
		BrowserLauncher.shutDown(null);
	}

	@Test
	public void changedServerIsSavedAndApplied() throws Exception
	{
		pages = new PageServer().start();
		BrowserLauncher.prepare(pages.url("/"), true);
		Main main = BrowserLauncher.launch(BrowserLauncher.launcherIntent()).get();
		BrowserLauncher.run(6000); // the comms service is bound 5 s after the start

		main.getMenuBar().onMenuItemSelected(null, R.id.preferences_menu_id);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
		BrowserLauncher.run(100);
		EditText serverIp = (EditText) controller.get().findViewById(R.id.serverip);
		assertEquals("127.0.0.1", serverIp.getText().toString());
		// the settings match no preset, so the custom entry is chosen and its fields are editable
		assertTrue(serverIp.isEnabled());

		serverIp.setText("localhost");
		controller.pause().stop().destroy();

		Properties saved = saved(main);
		assertEquals("localhost", saved.getProperty("SERVER_IP"));
		// the comms service connects there from the next video on
		assertEquals("localhost:" + saved.getProperty("CONTROLSOCKET_PORT"), PersistentManager.getInstance().getServerIP());

		// a number field left empty is not saved, and the settings saved before stay
		main.getMenuBar().onMenuItemSelected(null, R.id.preferences_menu_id);
		controller = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		BrowserLauncher.run(100);
		((EditText) controller.get().findViewById(R.id.catalogRequestDelay)).setText("");
		controller.pause().stop().destroy();
		assertEquals("localhost", saved(main).getProperty("SERVER_IP"));
	}

	private static Properties saved(Main main) throws Exception
	{
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(new File(main.getFilesDir(), "ralrara.properties"));
		saved.load(in);
		in.close();
		return saved;
	}
}
