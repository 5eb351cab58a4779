package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralrara.browser.R;
import com.ralrara.browser.widget.VerticalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The settings screen as Main's menu opens it, pages from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class SettingsTest {

	private PageServer pages;
	private Main main;
	private ActivityController<SettingActivity> settingsController;
	private SettingActivity settings;

	@Before
	public void startBrowserAndOpenSettings() throws Exception {
		pages = new PageServer().start();
		BrowserLauncher.prepare(pages.url("/"), true);
		main = BrowserLauncher.launch(BrowserLauncher.launcherIntent()).get();
		assertTrue(BrowserLauncher.runUntil(() -> pages.url("/").equals(main.getWebView().getUrl()), 5000));

		// Menu "more", then the extended menu's Settings row.
		main.getTitleBar().getMainTitleBar().findViewById(R.id.menubar_more).performClick();
		Dialog more = ShadowDialog.getLatestDialog();
		// the menu sits at the bottom and, as the settings show the status bar by default, leaves it shown
		assertEquals(Gravity.BOTTOM, more.getWindow().getAttributes().gravity);
		assertEquals(0, more.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ListView menu = (ListView) more.findViewById(R.id.menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((Menu.MenuItem) menu.getAdapter().getItem(i)).ID == R.id.settings_menu_id) {
				menu.performItemClick(null, i, i);
			}
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		settingsController = Robolectric.buildActivity(SettingActivity.class, intent).setup();
		settings = settingsController.get();
		idle();
	}

	@After
	public void stopPages() throws Exception {
		BrowserLauncher.shutDown(null);
		pages.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of key on screen (the settings screen or an open nested screen). */
	private View tap(PreferenceScreen screen, String key) {
		ListView list = screen == settings.getPreferenceScreen() ? settings.getListView()
				: (ListView) screen.getDialog().findViewById(android.R.id.list);
		ListAdapter rows = screen.getRootAdapter();
		Preference pref = screen.findPreference(key);
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == pref) {
				View row = rows.getView(i, null, list);
				list.performItemClick(row, i, rows.getItemId(i));
				idle();
				return row;
			}
		}
		fail(key + " is not on the screen");
		return null;
	}

	private PreferenceScreen open(String key) {
		tap(settings.getPreferenceScreen(), key);
		PreferenceScreen screen = (PreferenceScreen) settings.findPreference(key);
		assertTrue(screen.getDialog().isShowing());
		return screen;
	}

	/** Picks entry of the list dialog a ListPreference row opened. */
	private void pickInListDialog(int entry) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		list.performItemClick(null, entry, entry);
		idle();
	}

	/** Leaves the settings screen: its values go to PreferencesSettings and the WebViews. */
	private void leaveSettings() {
		settingsController.pause().stop().destroy();
		idle();
	}

	private WebSettings currentSettings() {
		return main.getCurrentWebView().getSettings();
	}

	@Test
	public void changedPreferencesReachCurrentWebView() {
		assertTrue(currentSettings().getJavaScriptEnabled());
		PreferenceScreen browser = open(PreferencesSettings.BROWSER_SETTINGS);
		tap(browser, PreferencesSettings.JAVA_SCRIPT);
		tap(browser, PreferencesSettings.LOAD_IMAGES);
		browser.getDialog().dismiss();
		tap(settings.getPreferenceScreen(), PreferencesSettings.TEXT_SIZE);
		pickInListDialog(3); // Large
		tap(settings.getPreferenceScreen(), Preferences.USER_AGENT);
		pickInListDialog(ConfigConsts.DESKTOP_UA_INDEX);
		PreferenceScreen privacy = open(PreferencesSettings.PRIVACY_AND_SECURITY);
		tap(privacy, PreferencesSettings.SAVE_DATA);
		leaveSettings();

		WebSettings s = currentSettings();
		assertFalse(s.getJavaScriptEnabled());
		assertFalse(s.getLoadsImagesAutomatically());
		assertFalse(s.getSaveFormData());
		assertEquals(WebSettings.TextSize.LARGER, s.getTextSize());
		assertEquals(ConfigConsts.UASTRINGS[ConfigConsts.DESKTOP_UA_INDEX], s.getUserAgentString());
	}

	@Test
	public void blockPopupsDecidesWhetherPagesOpenWindows() {
		// Blocked by default.
		assertFalse(currentSettings().getJavaScriptCanOpenWindowsAutomatically());

		tap(open(PreferencesSettings.BROWSER_SETTINGS), PreferencesSettings.BLOCK_POPUP);
		leaveSettings();

		assertTrue(currentSettings().getJavaScriptCanOpenWindowsAutomatically());
	}

	private Dialog openStartPageDialog(int entry) {
		tap(settings.getPreferenceScreen(), PreferencesSettings.START_PAGE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.startPageListView);
		list.performItemClick(null, entry, entry);
		return dialog;
	}

	@Test
	public void startPageFromListOrCustomUrl() {
		Preference startPage = settings.findPreference(PreferencesSettings.START_PAGE);
		assertEquals("Ralrara Default", startPage.getSummary());

		openStartPageDialog(1).findViewById(R.id.ok_id).performClick();
		assertEquals("Blank Page", startPage.getSummary());
		leaveSettings();
		assertEquals("about:blank", main.getStartURL());

		settingsController = Robolectric.buildActivity(SettingActivity.class).setup();
		settings = settingsController.get();
		Dialog dialog = openStartPageDialog(2);
		EditText url = (EditText) dialog.findViewById(R.id.customPageEditText);
		assertEquals(View.VISIBLE, url.getVisibility());
		url.setText("example.org/home");
		dialog.findViewById(R.id.ok_id).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("http://example.org/home", settings.findPreference(PreferencesSettings.START_PAGE).getSummary());
		leaveSettings();
		assertEquals("http://example.org/home", main.getStartURL());
	}

	@Test
	public void invalidCustomUrlIsRefused() {
		String homepage = PreferencesSettings.getInstance().getHomepage();
		Dialog dialog = openStartPageDialog(2);
		EditText url = (EditText) dialog.findViewById(R.id.customPageEditText);
		Button ok = (Button) dialog.findViewById(R.id.ok_id);

		url.setText("not a url");
		assertFalse(ok.isEnabled());

		// A host with a port but no scheme passes the field's check and is refused on OK.
		url.setText("example.org:8080/home");
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertEquals("URL not saved: URL not valid", ShadowToast.getTextOfLatestToast());
		assertEquals(homepage, PreferencesSettings.getInstance().getHomepage());
		assertEquals(homepage, PreferenceManager.getDefaultSharedPreferences(main)
				.getString(PreferencesSettings.HOME_PAGE, homepage));
	}

	@Test
	public void initialZoomDialogStoresTheChosenLevel() {
		Preference zoom = settings.findPreference(PreferencesSettings.INITIAL_ZOOM);
		assertEquals(ConfigConsts.ZOOM[3], zoom.getSummary());
		tap(settings.getPreferenceScreen(), PreferencesSettings.INITIAL_ZOOM);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		VerticalSeekBar bar = (VerticalSeekBar) dialog.findViewById(R.id.zoombar);
		assertEquals(50, bar.getProgress());

		// Plus moves one stop closer, snapping 50 + 16 to 67.
		dialog.findViewById(R.id.zoomPlus).performClick();
		assertEquals(67, bar.getProgress());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(ConfigConsts.ZOOM[4], zoom.getSummary());
		assertEquals(ConfigConsts.ZOOM_MEDIUM_CLOSE_1, PreferencesSettings.getInstance().getInitialScale());
		assertEquals(ConfigConsts.ZOOM[4], PreferenceManager.getDefaultSharedPreferences(main)
				.getString(PreferencesSettings.INITIAL_ZOOM, null));
		assertEquals(main.getString(R.string.zoom_level_change_message), ShadowToast.getTextOfLatestToast());
	}

	private int historyRows() {
		Cursor c = main.getContentResolver().query(DataProvider.HistoryData.CONTENT_URI, null,
				DataProvider.HistoryData.TYPE + " = ?",
				new String[] { Integer.toString(DataProvider.HistoryData.TYPE_HISTORY) }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void clearHistoryAndCacheButtonsFinish() {
		assertTrue(historyRows() > 0);

		PreferenceScreen privacy = open(PreferencesSettings.PRIVACY_AND_SECURITY);
		View row = tap(privacy, PreferencesSettings.CLEAR_HISTORY);
		Button clear = (Button) row.findViewById(R.id.set_action);
		clear.performClick();
		idle();

		assertEquals(0, historyRows());
		assertEquals(main.getString(R.string.clear_history_confirmed), ShadowToast.getTextOfLatestToast());
		assertFalse(clear.isEnabled());

		clear = (Button) tap(privacy, PreferencesSettings.CLEAR_CATCH).findViewById(R.id.set_action);
		clear.performClick();
		idle();

		assertTrue(((ShadowWebView) Shadow.extract(main.getCurrentWebView())).wasClearCacheCalled());
		assertEquals("Cache cleared.", ShadowToast.getTextOfLatestToast());
		assertFalse(clear.isEnabled());
	}
}
