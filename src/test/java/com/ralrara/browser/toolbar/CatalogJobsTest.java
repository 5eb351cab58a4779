package com.ralrara.browser.toolbar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.BrowserLauncher;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.ShadowPageWebView;
import com.ralrara.browser.core.URLUtils;
import com.ralrara.browser.extension.DeferredThumbnailView;
import com.ralrara.browser.mediaplayer.MediaPlayerActivity;
import com.ralrara.comms.SessionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The catalog, ideas and video jobs through Main: a page with two videos on a local server is catalogued by the stub
 * catalog service (StubServer) as the page starts; the Video and Ideas extensions show the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class CatalogJobsTest {

	private static final String VIDEOS = "<html><head><title>Mountain Bike Trails</title></head><body>"
			+ "<h1>Riding in Colorado</h1><p>Boulder and Moab have the best trails.</p>"
			+ "<video src=\"/clips/descent.mp4\" poster=\"/img/descent.png\" title=\"Steep descent\"></video>"
			+ "<h2>Gear Reviews</h2>"
			+ "<video src=\"/clips/review.mp4\" title=\"Helmet review\"></video>"
			+ "</body></html>";

	private HttpServer pages;
	private Main main;
	private ToolbarDriver toolbar;

	@Before
	public void startPages() throws Exception {
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final Map<String, String> site = new HashMap<String, String>();
		site.put("/", "<html><head><title>Start page</title></head><body><p>Welcome</p></body></html>");
		site.put("/bikes.html", VIDEOS);
		pages.createContext("/", ex -> {
			String page = site.get(ex.getRequestURI().getPath());
			byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		pages.start();
	}

	@After
	public void stopPages() throws Exception {
		BrowserLauncher.shutDown(null);
		pages.stop(0);
	}

	@Test
	public void pageWithTwoVideosShowsTheFirstAndItsTerms() throws Exception {
		openBikesPage(true);
		// The catalog's two videos: the panel shows the first.
		assertEquals(1, thumbnails().size());

		IdeasExt ideas = (IdeasExt) ToolbarDriver.extension("Ideas");
		assertTrue(BrowserLauncher.runUntil(() -> concepts(ideas).size() == 3, 5000));
		assertEquals("[Mountain Bike Trails, Riding in Colorado, Gear Reviews]", concepts(ideas).toString());
	}

	@Test
	public void chosenOrTypedTermSearches() throws Exception {
		openBikesPage(true);
		toolbar.fling();
		toolbar.tap(toolbar.button("Ideas"));
		IdeasExt ideas = (IdeasExt) ToolbarDriver.extension("Ideas");
		assertTrue(ideas.isShowing);
		// The entities service adds the names of the page's text to the catalog's terms, each once.
		assertTrue(BrowserLauncher.runUntil(() -> concepts(ideas).contains("Moab"), 5000));
		assertEquals(new HashSet<String>(concepts(ideas)).size(), concepts(ideas).size());
		assertTrue(concepts(ideas).containsAll(asList("Boulder", "Mountain Bike Trails", "Gear Reviews")));

		ListView list = (ListView) ideas.getView().findViewById(R.id.mb_related_list);
		int row = concepts(ideas).indexOf("Moab") + list.getHeaderViewsCount();
		list.performItemClick(null, row, row);
		assertEquals(URLUtils.getSerpUrl(0, "Moab"), main.getWebView().getUrl());

		EditText field = (EditText) ideas.getView().findViewById(R.id.editText);
		field.setText("trail maps");
		ideas.getView().findViewById(R.id.submitButton).performClick();
		assertEquals(URLUtils.getSerpUrl(0, "trail%20maps"), main.getWebView().getUrl());
	}

	@Test
	public void videoTapStartsPlayerWithItsExtras() throws Exception {
		openBikesPage(true);
		VideoExt video = (VideoExt) ToolbarDriver.extension("Video");
		toolbar.tap(video.getButton());
		assertTrue(BrowserLauncher.runUntil(() -> video.isShowing, 5000));
		assertEquals(View.VISIBLE, video.getView().getVisibility());

		thumbnails().get(0).performClick();
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(url("/clips/descent.mp4"), player.getStringExtra("url"));
		assertEquals("Steep descent", player.getStringExtra("title"));
		assertEquals(url("/img/descent.png"), player.getStringExtra("thumbnail_url"));
		assertTrue(player.getStringExtra("json").contains(url("/bikes.html")));
		assertTrue(player.hasExtra("description"));
	}

	@Test
	public void purchasePanelLeavesVideoUnpaid() throws Exception {
		openBikesPage(false);
		// The trial has ended: the panel instead of the videos.
		View host = ToolbarDriver.extension("Video").getView().findViewById(R.id.mb_videohost);
		String title = main.getString(R.string.missing_video_purchase_title);
		assertTrue(BrowserLauncher.runUntil(() -> host.findViewById(R.id.video_purchase_main) != null
				&& title.equals(((TextView) host.findViewById(R.id.title)).getText().toString()), 5000));
		assertEquals(0, thumbnails().size());

		// With trial time left the status offers the purchase: the stand-in store sells nothing.
		VideoExt video = (VideoExt) ToolbarDriver.extension("Video");
		HashMap<String, String> trial = new HashMap<String, String>();
		trial.put("isauthorized", "0");
		trial.put("expire", "7200");
		video.notifyTrialStatus(true, trial);
		BrowserLauncher.run(200);
		TextView status = (TextView) video.getView().findViewById(R.id.trial_status);
		assertEquals(View.VISIBLE, status.getVisibility());
		long t = SystemClock.uptimeMillis();
		status.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		BrowserLauncher.run(1000);
		assertFalse(SessionManager.getInstance().isPaid());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	// ---- the program, started and driven as its user does

	/** Starts Main (after a purchase made earlier, or none) and opens the page with two videos. */
	private void openBikesPage(boolean purchased) throws Exception {
		BrowserLauncher.prepare(url("/"), true);
		// The shipped toolbar definitions, Video first; the first start makes the billing library's records.
		ActivityController<Main> controller = start();
		assertNotNull(toolbar.button("Video"));
		controller.pause().stop().destroy();

		BrowserLauncher.prepare(url("/"), true);
		if (purchased) {
			// The billing library's record (made by the first start) of the video plugin bought.
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
					RuntimeEnvironment.getApplication().getDatabasePath("purchase.db"), null);
			ContentValues row = new ContentValues();
			row.put("_id", VideoExt.getItemIdVideo());
			row.put("quantity", 1);
			assertTrue(db.insert("purchased", null, row) != -1);
			db.close();
		}
		// The payment state of an earlier start in this process.
		Field f = SessionManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		controller = start();
		// Past the start's extras, which replay the start page's page start 5 s after the start.
		BrowserLauncher.run(6000);
		assertEquals(purchased, SessionManager.getInstance().isPaid());

		controller.newIntent(BrowserLauncher.viewIntent(url("/bikes.html")));
		assertTrue(BrowserLauncher.runUntil(() -> "Mountain Bike Trails".equals(BrowserLauncher.titleBarText(main)), 5000));
		if (purchased) {
			assertTrue(BrowserLauncher.runUntil(() -> thumbnails().size() > 0, 5000));
		}
		shadowOf(main).clearNextStartedActivities();
	}

	private ActivityController<Main> start() throws Exception {
		ActivityController<Main> controller = BrowserLauncher.launch(BrowserLauncher.launcherIntent());
		main = controller.get();
		toolbar = new ToolbarDriver(main);
		assertTrue(BrowserLauncher.runUntil(() -> "Start page".equals(BrowserLauncher.titleBarText(main)), 5000));
		return controller;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + pages.getAddress().getPort() + path;
	}

	private List<DeferredThumbnailView> thumbnails() {
		List<DeferredThumbnailView> found = new ArrayList<DeferredThumbnailView>();
		try {
			collect(ToolbarDriver.extension("Video").getView().findViewById(R.id.mb_videohost), found);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return found;
	}

	private static void collect(View v, List<DeferredThumbnailView> found) {
		if (v instanceof DeferredThumbnailView) {
			found.add((DeferredThumbnailView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}

	private static List<String> concepts(IdeasExt ideas) {
		ListView list = (ListView) ideas.getView().findViewById(R.id.mb_related_list);
		List<String> terms = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			terms.add((String) list.getItemAtPosition(i));
		}
		return terms;
	}
}
