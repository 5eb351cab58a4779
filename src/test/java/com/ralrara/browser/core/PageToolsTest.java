package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.tabs.TabManager;
import com.ralrara.browser.utils.ErrorHandler;
import com.ralrara.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowWebView;

/**
 * Page tools and page dialogs through Main as its launcher intent starts it; pages from a
 * server on 127.0.0.1, the engine's callbacks played as a WebView makes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkWebView.class)
public class PageToolsTest {

	private PageServer pages;
	private Main main;

	@Before
	public void startPages() throws Exception {
		pages = new PageServer().start();
	}

	@After
	public void stopPages() throws Exception {
		BrowserLauncher.shutDown(null);
		pages.stop();
	}

	private void launch() throws Exception {
		BrowserLauncher.prepare(pages.url("/"), true);
		main = BrowserLauncher.launch(BrowserLauncher.launcherIntent()).get();
		assertTrue(titleBarShows("Start page"));
	}

	private boolean titleBarShows(final String text) throws Exception {
		return BrowserLauncher.runUntil(() -> text.equals(BrowserLauncher.titleBarText(main)), 5000);
	}

	@Test
	public void contextMenuOpensLinkInNewTab() throws Exception {
		launch();
		String link = pages.url("/two.html");
		MWebView web = main.getCurrentWebView();
		((ShadowWebView) Shadow.extract(web)).setHitTestResult(
				ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));

		chooseInContextMenu(web, R.id.open_newtab_context_menu_id);

		assertTrue(titleBarShows("two"));
		TabManager tabs = TabManager.getInstance();
		assertEquals(2, tabs.getTabCount());
		assertEquals(1, tabs.getCurrentTabIndex());
		assertEquals(link, main.getWebView().getUrl());
		assertEquals(pages.url("/"), tabs.getTab(0).getWebView().getUrl());
	}

	@Test
	public void contextMenuDialStartsItsIntentFromMain() throws Exception {
		launch();
		MWebView web = main.getCurrentWebView();
		((ShadowWebView) Shadow.extract(web)).setHitTestResult(
				ShadowWebView.createHitTestResult(WebView.HitTestResult.PHONE_TYPE, "5551234"));

		chooseInContextMenu(web, R.id.dial_context_menu_id);

		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
	}

	/** A long press on the page, then the context menu's item id. */
	private static void chooseInContextMenu(WebView web, int id) {
		assertTrue(web.performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
				items.performItemClick(null, i, i);
				return;
			}
		}
		fail("no item " + id);
	}

	@Test
	public void sslErrorCancelled() throws Exception {
		launch();
		MWebView web = main.getCurrentWebView();
		SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
		SslCertificate cert = new SslCertificate("127.0.0.1", "Nobody", (java.util.Date) null, null);
		main.getWebClient().onReceivedSslError(web, handler,
				new SslError(SslError.SSL_UNTRUSTED, cert, "https://127.0.0.1/"));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.cert_untrusted),
				((TextView) dialog.findViewById(R.id.cert_msg)).getText().toString());
		dialog.findViewById(R.id.cert_cancel).performClick();

		ShadowSslErrorHandler answer = Shadow.extract(handler);
		assertTrue(answer.wasCancelCalled());
		assertFalse(answer.wasProceedCalled());
		assertFalse(dialog.isShowing());
		assertEquals(pages.url("/"), web.getUrl());
	}

	@Test
	public void exitDialogClearsTheSessionsHistory() throws Exception {
		// A visit from an earlier session stays.
		ContentValues old = new ContentValues();
		old.put(DataProvider.HistoryData.URL, "http://127.0.0.1/earlier.html");
		old.put(DataProvider.HistoryData.TYPE, DataProvider.HistoryData.TYPE_HISTORY);
		old.put(DataProvider.HistoryData.VISITED, 1000L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.HistoryData.CONTENT_URI, old);
		launch();
		main.loadURL(pages.url("/one.html"));
		assertTrue(titleBarShows("one"));
		assertTrue(BrowserLauncher.runUntil(() -> history().contains(pages.url("/one.html")), 5000));

		// Long Back asks to exit.
		long now = SystemClock.uptimeMillis();
		main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		main.dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS, InputDevice.SOURCE_KEYBOARD));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		((CheckBox) exit.findViewById(R.id.exit_clearhistory)).setChecked(true);
		exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		BrowserLauncher.run(100);

		assertTrue(main.isFinishing());
		assertEquals("[http://127.0.0.1/earlier.html]", history().toString());
	}

	@Test
	public void storedHttpAuthCredentialsAreUsedFirst() throws Exception {
		launch();
		MWebView web = main.getCurrentWebView();
		Auth first = new Auth();
		main.getWebClient().onReceivedHttpAuthRequest(web, first, "127.0.0.1", "Members");
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.auth_user)).setText("ann");
		((EditText) login.findViewById(R.id.auth_pw)).setText("secret");
		login.findViewById(R.id.auth_login).performClick();
		assertEquals("ann:secret", first.answer);
		assertFalse(login.isShowing());

		// The next challenge of the realm is answered with the stored pair, without asking.
		Auth second = new Auth();
		main.getWebClient().onReceivedHttpAuthRequest(web, second, "127.0.0.1", "Members");
		assertEquals("ann:secret", second.answer);
		assertSame(login, ShadowDialog.getLatestDialog());
	}

	@Test
	public void geolocationAnswerIsRememberedForTheOrigin() throws Exception {
		launch();
		final List<String> answers = new ArrayList<String>();
		main.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps.example",
				new GeolocationPermissions.Callback() {
					public void invoke(String origin, boolean allow, boolean retain) {
						answers.add(origin + " allow=" + allow + " retain=" + retain);
					}
				});
		View prompt = main.getGeoLocationPrompt();
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertTrue(((CheckBox) prompt.findViewById(R.id.remember)).isChecked());
		prompt.findViewById(R.id.share_button).performClick();

		assertEquals("[http://maps.example allow=true retain=true]", answers.toString());
		assertEquals(View.GONE, prompt.getVisibility());
		assertFalse(TabManager.getInstance().getCurrentTab().getGeoPrompt());
	}

	@Test
	public void crashReportOfferedOnNextStartAndClearedAfterSending() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The last run crashed: the app's handler saved the report.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		new ErrorHandler(app).uncaughtException(Thread.currentThread(), new IllegalStateException("page tools crash"));
		Thread.setDefaultUncaughtExceptionHandler(before);

		launch();
		final String send = main.getString(R.string.send_crash_report_yes);
		final AlertDialog[] offer = new AlertDialog[1];
		assertTrue(BrowserLauncher.runUntil(() -> (offer[0] = BrowserLauncher.shownDialog(send)) != null, 5000));
		// The comms service is bound a few seconds after the start.
		BrowserLauncher.run(6000);
		offer[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(BrowserLauncher.runUntil(() -> StubServer.getLogReports().toString().contains("page tools crash"), 10000));
		assertTrue(new ErrorHandler(app).getCrashReport().isEmpty());
	}

	private List<String> history() {
		List<String> urls = new ArrayList<String>();
		Cursor c = main.getContentResolver().query(DataProvider.HistoryData.CONTENT_URI,
				new String[] { DataProvider.HistoryData.URL }, DataProvider.HistoryData.TYPE + " = ?",
				new String[] { Integer.toString(DataProvider.HistoryData.TYPE_HISTORY) }, null);
		assertNotNull(c);
		while (c.moveToNext()) {
			urls.add(c.getString(0));
		}
		c.close();
		return urls;
	}

	/** The engine's handler of one auth challenge: stored credentials may be reused. */
	private static class Auth extends HttpAuthHandler {
		String answer;

		@Override
		public boolean useHttpAuthUsernamePassword() {
			return true;
		}

		@Override
		public void proceed(String username, String password) {
			answer = username + ":" + password;
		}

		@Override
		public void cancel() {
			answer = "cancelled";
		}
	}
}
