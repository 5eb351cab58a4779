package com.ralrara.browser.toolbar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FbDialog;
import com.ralrara.application.ResourceManager;
import com.ralrara.browser.R;
import com.ralrara.browser.core.BrowserLauncher;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PageServer;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.SettingActivity;
import com.ralrara.browser.core.ShadowPageWebView;
import com.ralrara.browser.core.tabs.TabManager;
import com.ralrara.browser.widget.TouchListView;
import com.ralrara.stubs.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The toolbar, its settings, the share and web extensions, Facebook; through Main. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class ToolbarJobsTest {

	private PageServer pages;
	private ActivityController<Main> controller;
	private Main main;
	private ToolbarDriver toolbar;

	@Before
	public void startPages() throws Exception {
		pages = new PageServer().start();
	}

	@After
	public void stopPages() throws Exception {
		BrowserLauncher.shutDown(controller);
		pages.stop();
		StubServer.setToolbarDefinitions(null);
	}

	@Test
	public void assetExtensionsPagedInPositionOrderTapOpensBubble() throws Exception {
		launch();
		Gallery gallery = toolbar.gallery();
		// Enabled extensions of assets/extensions.xml by position (not Sports), five a page; Video
		// tells the start page's catalog lookup: no video.
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(asList("no video", "Facebook", "Like", "Popular", "Share"), labels(0));
		assertEquals(asList("Ideas", "Fireplace", "News", "Larger", "Options"), labels(1));

		toolbar.tap(toolbar.button("Popular"));
		MenuExtension popular = ToolbarDriver.extension("Popular");
		assertTrue(popular.isShowing);
		assertEquals(View.VISIBLE, popular.getView().getVisibility());
		assertEquals("file:///android_asset/fbrelated.html", ((WebMenuExtension) popular).getWebView().getUrl());

		// Touching the page hides the bar and the bubble; the bar coming back re-opens it.
		main.onWebViewTouch();
		assertEquals(View.GONE, popular.getView().getVisibility());
		main.showMenubar();
		assertEquals(View.VISIBLE, popular.getView().getVisibility());

		toolbar.fling();
		assertEquals(1, gallery.getSelectedItemPosition());
	}

	@Test
	public void toolbarServerDefinitionsReplaceAsset() throws Exception {
		BrowserLauncher.prepare(pages.url("/"), true);
		File defs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "toolbar.xml");
		FileWriter w = new FileWriter(defs);
		w.write("<toolbar><extensions>"
				+ "<extension id=\"5\" name=\"Share\" type=\"local\" content=\"\" ua=\"mobile\" position=\"2\" enabled=\"1\""
				+ " candisable=\"1\" canmove=\"1\" category=\"social\" label=\"Share\" candisplayad=\"0\" signature=\"s2\">"
				+ "<icons><icon url=\"\" dpi=\"160\" local=\"share.png\"/></icons></extension>"
				+ "<extension id=\"20\" name=\"Weather\" type=\"web\" content=\"http%3A%2F%2Fweather.vendor.example%2F\" ua=\"mobile\""
				+ " position=\"1\" enabled=\"1\" candisable=\"1\" canmove=\"1\" category=\"news\" label=\"Weather\" candisplayad=\"0\""
				+ " signature=\"w1\"><icons><icon url=\"" + StubServer.url("/thumbnail.png") + "\" dpi=\"160\" local=\"news.png\"/>"
				+ "</icons></extension></extensions></toolbar>");
		w.close();
		StubServer.setToolbarDefinitions(defs);
		setProperty("TOOLBAR_XML_FETCH_ENABLED", "true");
		start();

		assertEquals(1, toolbar.gallery().getAdapter().getCount());
		assertEquals(asList("Weather", "Share"), labels(0));
		assertEquals("http://weather.vendor.example/", ExtensionConfigManager.getInstance().getExtensionConfig(20).getUrl());
		// The icon the server names is downloaded and kept as files/<id>.png.
		final File icon = new File(main.getFilesDir(), "20.png");
		assertTrue(BrowserLauncher.runUntil(() -> icon.length() > 0, 5000));
	}

	@Test
	public void reorderAndDisablePersist() throws Exception {
		AlertDialog settings = openToolbarSettings();
		TouchListView list = (TouchListView) settings.findViewById(R.id.list);

		// Drag Share (fifth row) by its grabber onto the first row, and untick Like.
		drag(list, 4, 0);
		BrowserLauncher.run(200);
		assertEquals("Share", rowLabel(list.getChildAt(0)));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (rowLabel(list.getChildAt(i)).equals("Like")) {
				list.getChildAt(i).findViewById(R.id.check).performClick();
			}
		}
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BrowserLauncher.run(200);
		AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(restart.isShowing());
		assertEquals(main.getString(R.string.restart_msg_title), shadowOf(restart).getTitle().toString());

		// A new start shows the new order without Like.
		controller.pause().stop();
		launch();
		assertEquals(asList("Share", "no video", "Facebook", "Popular", "Ideas"), labels(0));
	}

	@Test
	public void rowsScrolledOffDuringADragComeBackPlain() throws Exception {
		AlertDialog settings = openToolbarSettings();
		TouchListView list = (TouchListView) settings.findViewById(R.id.list);

		// Take the first row by its grabber onto the second (the first hides, the second opens), scroll
		// both off the screen and drop; rows the list then brings back from its recycler show, at the
		// normal height.
		View row = list.getChildAt(0);
		View grabber = row.findViewById(R.id.grabbericon);
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		float toY = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, row.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		BrowserLauncher.run(200);
		list.scrollListBy(list.getHeight());
		BrowserLauncher.run(200);
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
		BrowserLauncher.run(200);
		int normal = Math.round(56 * main.getResources().getDisplayMetrics().density);
		for (int step = 0; step < 6; step++) {
			list.scrollListBy(20);
			BrowserLauncher.run(50);
			for (int i = 0; i < list.getChildCount(); i++) {
				assertEquals(rowLabel(list.getChildAt(i)), View.VISIBLE, list.getChildAt(i).getVisibility());
				assertEquals(rowLabel(list.getChildAt(i)), normal, list.getChildAt(i).getHeight());
			}
		}
	}

	@Test
	public void shareAndWebExtension() throws Exception {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.nonLocalizedLabel = "Mail";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		launch();

		toolbar.tap(toolbar.button("Share"));
		Dialog share = ShadowDialog.getLatestDialog();
		ListView apps = findList(share.getWindow().getDecorView());
		BrowserLauncher.run(200);
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		BrowserLauncher.run(200);
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
		assertEquals(pages.url("/"), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(ToolbarDriver.extension("Share").isShowing);

		// The News web extension: its bubble shows its page; a link off its host opens in a new tab.
		toolbar.fling();
		toolbar.tap(toolbar.button("News"));
		WebView news = ((WebExtension) ToolbarDriver.extension("News")).getWebView();
		assertTrue(ToolbarDriver.extension("News").isShowing);
		assertEquals("http://news.vendor.example/mobile/", news.getUrl());
		// Its page asking for the location waits for the user's answer in the location prompt.
		final List<Boolean> answers = new ArrayList<Boolean>();
		shadowOf(news).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://news.vendor.example/",
				(origin, allow, retain) -> answers.add(allow));
		View prompt = main.findViewById(R.id.geo_loc_prompt);
		assertTrue(answers.isEmpty());
		assertEquals(View.VISIBLE, prompt.getVisibility());
		prompt.findViewById(R.id.dont_share_button).performClick();
		assertEquals(asList(false), answers);
		assertTrue(shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, pages.url("/one.html")));
		assertTrue(BrowserLauncher.runUntil(() -> "one".equals(BrowserLauncher.titleBarText(main)), 5000));
		assertEquals(2, TabManager.getInstance().getTabCount());
	}

	@Test
	public void facebookLoginOpensWallThenLogout() throws Exception {
		launch();
		// Settings: switch the Facebook notifications on.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Preference notifications = settings.findPreference(Preferences.FIREPLACE_NOTIFICATION);
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == notifications) {
				settings.getListView().performItemClick(rows.getView(i, null, settings.getListView()), i, rows.getItemId(i));
			}
		}
		assertTrue(((CheckBoxPreference) notifications).isChecked());
		toolbar.tap(toolbar.button("Facebook"));
		MenuExtension wall = ToolbarDriver.extension("Facebook");
		assertFalse(wall.isShowing);

		// The benefit dialog, then the stand-in's sign-in page: follow its "Sign in" link.
		ShadowDialog.getLatestDialog().findViewById(R.id.cont).performClick();
		FbDialog signIn = (FbDialog) ShadowDialog.getLatestDialog();
		WebView page = findWebView(signIn.getWindow().getDecorView());
		Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(Uri.decode(page.getUrl()));
		assertTrue(link.find());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));

		assertTrue(BrowserLauncher.runUntil(() -> wall.isShowing, 5000));
		assertEquals(View.VISIBLE, wall.getView().getVisibility());
		assertEquals("http://m.facebook.com/", ((WebMenuExtension) wall).getWebView().getUrl());
		assertEquals("100000000000001", main.getFbHelper().getId());
		// The unseen notification count is fetched and posted in the status bar.
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(BrowserLauncher.runUntil(() -> shadowOf(nm).getNotification(700) != null, 5000));
		assertEquals(1, shadowOf(nm).getNotification(700).number);

		main.logOutOfFacebook();
		assertTrue(BrowserLauncher.runUntil(() -> !main.getFbHelper().isLoggedIn(), 5000));
		assertTrue(BrowserLauncher.runUntil(() -> main.getFbHelper().getId() == null, 5000));
		assertEquals("http://m.facebook.com/logout.php", ((WebMenuExtension) wall).getWebView().getUrl());
	}

	// ---- the program, started and driven as its user does

	private void launch() throws Exception {
		BrowserLauncher.prepare(pages.url("/"), true);
		start();
		// The Video extension's welcome to its trial, after the first start's catalog lookup: "No thanks".
		final String noThanks = main.getString(R.string.no_thanks);
		final AlertDialog[] welcome = new AlertDialog[1];
		if (BrowserLauncher.runUntil(() -> (welcome[0] = BrowserLauncher.shownDialog(noThanks)) != null, 5000)) {
			welcome[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}

	private void start() throws Exception {
		controller = BrowserLauncher.launch(BrowserLauncher.launcherIntent());
		main = controller.get();
		toolbar = new ToolbarDriver(main);
		assertTrue(BrowserLauncher.runUntil(() -> "Start page".equals(BrowserLauncher.titleBarText(main)), 5000));
		BrowserLauncher.run(300);
	}

	/** Sets one entry of files/ralrara.properties, as the debug settings do. */
	private static void setProperty(String key, String value) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), ResourceManager.PROP_FILE);
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		p.load(in);
		in.close();
		p.setProperty(key, value);
		FileOutputStream out = new FileOutputStream(file);
		p.store(out, null);
		out.close();
		if (ResourceManager.isLoaded()) {
			in = new FileInputStream(file);
			ResourceManager.loadTextFile(in);
			in.close();
		}
	}

	private List<String> labels(int page) {
		LinearLayout buttons = (LinearLayout) toolbar.gallery().getAdapter().getItem(page);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			labels.add(((TextView) ((ViewGroup) buttons.getChildAt(i)).getChildAt(1)).getText().toString());
		}
		return labels;
	}

	/** Starts the browser and opens the toolbar settings from the Options button. */
	private AlertDialog openToolbarSettings() throws Exception {
		launch();
		toolbar.fling();
		toolbar.tap(toolbar.button("Options"));
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		BrowserLauncher.run(200);
		return settings;
	}

	/** Drags row from by its grabber onto row to. */
	private static void drag(TouchListView list, int from, int to) {
		View row = list.getChildAt(from);
		View grabber = row.findViewById(R.id.grabbericon);
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
	}

	private static String rowLabel(View row) {
		return ((TextView) row.findViewById(R.id.label)).getText().toString();
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	private static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}
}
