package com.ralrara.browser.core.historybookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.ralrara.browser.R;
import com.ralrara.browser.core.BrowserLauncher;
import com.ralrara.browser.core.DataProvider.HistoryData;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.tabs.TabManager;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** History and bookmarks kept by DataProvider, shown in the two tabs, opened in Main. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest
{
	private static final String TRAILS = "http://127.0.0.1:9/trails.html";
	private static final String MAPS = "http://127.0.0.1:9/maps.html";

	private ActivityController<Main> controller;
	private Main main;
	private WebView view;

	@Before
	public void startMain() throws Exception
	{
		BrowserLauncher.prepare("http://127.0.0.1:9/", true);
		controller = BrowserLauncher.launch(BrowserLauncher.launcherIntent());
		main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		view = main.getCurrentWebView();
	}

	@After
	public void shutDown() throws Exception
	{
		BrowserLauncher.shutDown(controller);
	}

	@Test
	public void visitedPageIsInHistoryTabAndOpensInMainOrNewTab() throws Exception
	{
		visit(TRAILS, "Mountain Trails");
		visit(MAPS, "Trail Maps");
		int tabs = TabManager.getInstance().getTabCount();

		Intent tabsIntent = openTabsScreen();
		BrowserHistoryPage history = startPage(BrowserHistoryPage.class, tabsIntent, "history");
		ListAdapter rows = history.getListView().getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("Trail Maps", name(rows, 0));
		assertEquals("Mountain Trails", name(rows, 1));

		// a tap opens the entry in the current tab
		shadowOf(history.getListView()).performItemClick(1);
		assertTrue(history.isFinishing());
		Intent result = shadowOf(history).getResultIntent();
		assertEquals(TRAILS, result.getAction());
		shadowOf(main).receiveResult(tabsIntent, Activity.RESULT_OK, result);
		assertEquals(TRAILS, shadowOf(view).getLastLoadedUrl());
		assertEquals(tabs, TabManager.getInstance().getTabCount());

		// a long press opens it in a new tab
		tabsIntent = openTabsScreen();
		history = startPage(BrowserHistoryPage.class, tabsIntent, "history");
		AdapterView<?> list = history.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		result = shadowOf(history).getResultIntent();
		assertTrue(result.getBooleanExtra("new_window", false));
		shadowOf(main).receiveResult(tabsIntent, Activity.RESULT_OK, result);
		assertEquals(tabs + 1, TabManager.getInstance().getTabCount());
		assertEquals(MAPS, shadowOf(main.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void linkBookmarkedFromContextMenuIsInBookmarksTabAndOutlivesClearHistory() throws Exception
	{
		visit(TRAILS, "Mountain Trails");

		// the reply WebView.requestFocusNodeHref sends for the context menu's "bookmark link"
		HashMap<String, WebView> focusNode = new HashMap<String, WebView>();
		focusNode.put("webview", view);
		Field what = Main.class.getDeclaredField("MSG_FOCUS_NODE_HREF");
		what.setAccessible(true);
		Message reply = main.getMessageHandler().obtainMessage(what.getInt(null),
				R.id.bookmark_context_menu_id, 0, focusNode);
		reply.getData().putString("url", MAPS);
		reply.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		AddBookmarkPage add = Robolectric.buildActivity(AddBookmarkPage.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(MAPS, ((EditText) add.findViewById(R.id.addbm_url)).getText().toString());
		add.findViewById(R.id.addbm_add).performClick();
		assertFalse("a bookmark needs a name", add.isFinishing());
		((EditText) add.findViewById(R.id.addbm_title)).setText("Trail Maps");
		add.findViewById(R.id.addbm_add).performClick();
		assertTrue(add.isFinishing());

		Intent tabsIntent = openTabsScreen();
		BrowserBookmarksPage bookmarks = startPage(BrowserBookmarksPage.class, tabsIntent, "bookmark");
		ListAdapter tiles = ((GridView) bookmarks.findViewById(R.id.grid_view)).getAdapter();
		// the current page's "add bookmark" tile, then the bookmark
		assertEquals(2, tiles.getCount());
		assertEquals(TRAILS, tiles.getItem(0));
		assertEquals("Trail Maps", name(tiles, 1));

		main.clearHistory();
		assertEquals(0, startPage(BrowserHistoryPage.class, tabsIntent, "history").getListView()
				.getAdapter().getCount());
		bookmarks = startPage(BrowserBookmarksPage.class, tabsIntent, "bookmark");
		tiles = ((GridView) bookmarks.findViewById(R.id.grid_view)).getAdapter();
		assertEquals("Trail Maps", name(tiles, 1));
	}

	@Test
	public void exitDialogClearsOnlyThisSessionsHistory() throws Exception
	{
		ContentValues earlier = new ContentValues();
		earlier.put(HistoryData.TYPE, HistoryData.TYPE_HISTORY);
		earlier.put(HistoryData.URL, MAPS);
		earlier.put(HistoryData.VISITED, Main.START_TIMESTAMP - 60000);
		earlier.put(HistoryData.COUNT, 1);
		main.getContentResolver().insert(HistoryData.CONTENT_URI, earlier);
		visit(TRAILS, "Mountain Trails");

		main.confirmExit();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) exit.findViewById(R.id.exit_clearhistory)).setChecked(true);
		exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[" + MAPS + "]", historyUrls());
	}

	@Test
	public void oneRowIsDeletedByItsUri()
	{
		Uri first = insertBookmark("A");
		insertBookmark("B");
		assertEquals(1, main.getContentResolver().delete(first, null, null));
		Cursor c = BrowserBookmarksAdapter.getAllBookmarks(main.getContentResolver());
		assertEquals(1, c.getCount());
		c.close();
	}

	/* The page loads in Main, and the WebView reports the visit and the title as it does. */
	private void visit(String url, String title) throws InterruptedException
	{
		main.loadURL(url);
		shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, url, false);
		for (int i = 0; i < 500 && !historyUrls().contains(url); i++) {
			Thread.sleep(10);
		}
		assertTrue(historyUrls().contains(url));
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
	}

	private String historyUrls()
	{
		Cursor c = main.getContentResolver().query(HistoryData.CONTENT_URI,
				new String[] { HistoryData.URL }, HistoryData.TYPE + " = 1", null, null);
		StringBuilder urls = new StringBuilder("[");
		while (c.moveToNext()) {
			urls.append(urls.length() > 1 ? ", " : "").append(c.getString(0));
		}
		c.close();
		return urls.append("]").toString();
	}

	private Uri insertBookmark(String title)
	{
		ContentValues v = new ContentValues();
		v.put(HistoryData.TYPE, HistoryData.TYPE_BOOKMARK);
		v.put(HistoryData.TITLE, title);
		v.put(HistoryData.URL, MAPS);
		return main.getContentResolver().insert(HistoryData.CONTENT_URI, v);
	}

	/* The title bar's bookmarks button; returns the intent that started the tab screen. */
	private Intent openTabsScreen()
	{
		main.getTitleBar().getMainTitleBar().findViewById(R.id.menubar_bookmarks).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(BookmarkTabActivity.class.getName(), it.getComponent().getClassName());
		return it;
	}

	/* The tab screen and the page of one of its tabs (Robolectric's TabHost does not start it). */
	private <T extends Activity> T startPage(Class<T> page, Intent tabsIntent, String tag)
	{
		BookmarkTabActivity tabs = Robolectric.buildActivity(BookmarkTabActivity.class, tabsIntent)
				.setup().get();
		Intent pageIntent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(page.getName(), pageIntent.getComponent().getClassName());
		return Robolectric.buildActivity(page, pageIntent).setup().get();
	}

	private static String name(ListAdapter adapter, int position)
	{
		return ((BaseListItem) adapter.getView(position, null, null)).getName();
	}
}
