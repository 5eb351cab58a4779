package com.ralrara.browser.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.SessionEvents;
import com.ralrara.application.ResourceManager;
import com.ralrara.browser.R;
import com.ralrara.browser.core.tabs.TabFlowMapper;
import com.ralrara.browser.core.tabs.TabManager;
import com.ralrara.browser.license.video.StandInLVService;
import com.ralrara.browser.license.video.VideoPluginLicenseValidator;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.WebViewPool;
import com.ralrara.comms.CommsService;
import com.ralrara.stubs.StreamingServerStub;
import com.ralrara.stubs.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support: starts the browser the way its host does. prepare() puts the app's settings
 * (files/ralrara.properties) on this machine's servers and installs the video licence plugin's
 * stand-in; launch() starts Main from the manifest's launcher intent; run() turns the main looper
 * (and lets the app's own threads work); describe() tells what the screen shows; shutDown() ends
 * what the start started.
 */
public class BrowserLauncher {

	private static final String PLUGIN = "com.ralrara.browser.license.video";
	private static final long STEP_MS = 20;

	private static ServiceController<CommsService> comms;

	/**
	 * Writes files/ralrara.properties: the entries of the app's asset, the start page startUrl, and
	 * the servers (started here) on 127.0.0.1: StubServer's web services and the streaming server
	 * stand-in. firstRunDone skips the first-run screen.
	 */
	public static void prepare(String startUrl, boolean firstRunDone) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer.start(0);
		int streaming = StreamingServerStub.start(0);
		Properties p = new Properties();
		try {
			InputStream in = app.getAssets().open(ResourceManager.PROP_FILE);
			p.load(in);
			in.close();
		} catch (Exception e) {
			// no asset yet: the code's defaults, with the servers below
		}
		p.putAll(StubServer.properties());
		p.setProperty("SERVER_IP", "127.0.0.1");
		p.setProperty("CONTROLSOCKET_PORT", String.valueOf(streaming));
		p.setProperty("START_URL", startUrl);
		File file = new File(app.getFilesDir(), ResourceManager.PROP_FILE);
		OutputStream out = new FileOutputStream(file);
		p.store(out, "ralrara.properties for a run on this machine");
		out.close();
		// An earlier start in this process has loaded the settings already.
		if (ResourceManager.isLoaded()) {
			InputStream in = new FileInputStream(file);
			ResourceManager.loadTextFile(in);
			in.close();
		}

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(PreferencesSettings.FIRST_TIME_FRE, !firstRunDone).commit();

		// The device has the video plugin, whose licence service refuses.
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = PLUGIN;
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = PLUGIN;
		shadowOf(app.getPackageManager()).installPackage(plugin);
		Intent lv = new Intent(PLUGIN + ".LV_SERVICE").setPackage(PLUGIN);
		StandInLVService service = Robolectric.setupService(StandInLVService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(lv,
				new ComponentName(PLUGIN, StandInLVService.class.getName()), service.onBind(lv));

		// The app's own comms service, which Main binds a few seconds after the start; an earlier
		// start's service (and its RTSP server) ends first.
		if (comms != null) {
			comms.destroy();
		}
		Intent commsIntent = new Intent("com.ralrara.comms.ICommsRemoteService").setClass(app, CommsService.class);
		comms = Robolectric.buildService(CommsService.class, commsIntent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(commsIntent,
				new ComponentName(app, CommsService.class), comms.get().onBind(commsIntent));

		forgetEarlierStarts();
	}

	/**
	 * Drops what an earlier start in this test process left in static fields: the tab flow, the
	 * toolbar's singletons (bound to the earlier activity) and the Facebook session listeners.
	 * Main ends its process on exit, so the app itself never meets them.
	 */
	public static void forgetEarlierStarts() throws Exception {
		Field f = TabFlowMapper.class.getDeclaredField("singleInstance");
		f.setAccessible(true);
		f.set(null, null);
		for (Class<?> c : new Class<?>[] { ExtensionConfigManager.class, MenuExtensionAdapter.class, WebViewPool.class }) {
			f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		f = VideoPluginLicenseValidator.class.getDeclaredField("mPackageInstallationReceiver");
		f.setAccessible(true);
		f.set(null, null);
		for (String listeners : new String[] { "mAuthListeners", "mLogoutListeners" }) {
			f = SessionEvents.class.getDeclaredField(listeners);
			f.setAccessible(true);
			((java.util.List<?>) f.get(null)).clear();
		}
	}

	/** The intent the launcher sends: the manifest's MAIN / LAUNCHER activity. */
	public static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	public static Intent viewIntent(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/** Starts the activity the intent names, up to visible on screen. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Main> launch(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Main> controller = (ActivityController<Main>) Robolectric.buildActivity(c, intent);
		return controller.setup();
	}

	/**
	 * Closes the browser (when given) as the user's exit does, and stops the comms service and the
	 * servers: each test that prepares a start ends it here.
	 */
	public static void shutDown(ActivityController<Main> controller) throws InterruptedException {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		if (comms != null) {
			comms.destroy();
			comms = null;
		}
		run(100);
		StreamingServerStub.stop();
		StubServer.stop();
	}

	/** Runs the main looper for ms of its clock, in small steps so the app's threads get to post. */
	public static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			Thread.sleep(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for at most ms; tells whether it came to hold. */
	public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(2);
		}
		return done.getAsBoolean();
	}

	/** The alert dialog on screen whose positive button reads positive, or null. */
	public static AlertDialog shownDialog(String positive) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null
					&& positive.equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The text the title bar's url field shows. */
	public static String titleBarText(Main main) {
		return main.getTitleBar().getMainTitleBar()._titleView.getText().toString();
	}

	/** What the screen shows: title bar, page url and title, tabs, toolbar buttons. */
	public static String describe(Main main) {
		StringBuilder s = new StringBuilder();
		TitleBar bar = main.getTitleBar().getMainTitleBar();
		MWebView web = main.getCurrentWebView();
		s.append("Title bar:   ").append(titleBarText(main))
				.append(main.getTitleBar().isShowing() ? "" : " (hidden)").append('\n');
		s.append("Page url:    ").append(web == null ? null : web.getUrl()).append('\n');
		s.append("Page title:  ").append(web == null ? null : web.getTitle()).append('\n');
		s.append("Tabs:        ").append(TabManager.getInstance().getTabCount())
				.append(", current ").append(TabManager.getInstance().getCurrentTabIndex() + 1).append('\n');
		s.append("Buttons:    ");
		int[] buttons = { R.id.menubar_back, R.id.menubar_home, R.id.menubar_agent, R.id.menubar_bookmarks,
				R.id.menubar_tabs, R.id.menubar_more, R.id.tbar_reload, R.id.tbar_search };
		for (int id : buttons) {
			View b = bar.findViewById(id);
			s.append(' ').append(main.getResources().getResourceEntryName(id));
			if (b == null) {
				s.append("(missing)");
			} else if (!b.isEnabled()) {
				s.append("(disabled)");
			}
		}
		s.append('\n');
		View gallery = main.getMainView().findViewById(R.id.menuitem_gallery);
		if (gallery instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> g = (android.widget.AdapterView<?>) gallery;
			int pages = g.getAdapter() == null ? 0 : g.getAdapter().getCount();
			s.append("Toolbar:     ").append(g.getVisibility() == View.VISIBLE ? "shown" : "hidden")
					.append(", ").append(pages).append(" pages:");
			for (int i = 0; i < pages; i++) {
				s.append(i == 0 ? " " : " | ");
				appendTexts(g.getAdapter().getView(i, null, g), s);
			}
			s.append('\n');
		}
		return s.toString();
	}

	/** The texts a view shows, in order. */
	private static void appendTexts(View v, StringBuilder s) {
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() != 0) {
				s.append('[').append(t).append(']');
			}
		} else if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				appendTexts(g.getChildAt(i), s);
			}
		}
	}

	/** Draws the activity's window into a PNG (needs Robolectric's native graphics). */
	public static void writePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = Math.max(1, root.getWidth());
		int h = Math.max(1, root.getHeight());
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
