package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.tabs.TabManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The first run, pages, search and tabs through Main as its launcher intent starts it, pages from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class MainJobsTest {

	private PageServer pages;
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void startPages() throws Exception {
		pages = new PageServer().start();
	}

	@After
	public void shutDown() throws Exception {
		BrowserLauncher.shutDown(controller);
		pages.stop();
	}

	private void launch(boolean firstRunDone) throws Exception {
		BrowserLauncher.prepare(pages.url("/"), firstRunDone);
		controller = BrowserLauncher.launch(BrowserLauncher.launcherIntent());
		main = controller.get();
	}

	private boolean titleBarShows(final String text) throws Exception {
		return BrowserLauncher.runUntil(() -> text.equals(BrowserLauncher.titleBarText(main)), 5000);
	}

	private void pressBack() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void firstRunAcceptedLoadsStartPage() throws Exception {
		launch(false);
		Dialog fre = ShadowDialog.getLatestDialog();
		assertTrue(fre.isShowing());
		BrowserLauncher.run(300);
		assertNull(main.getWebView().getUrl());

		fre.findViewById(R.id.iaccept).performClick();

		assertTrue(titleBarShows("Start page"));
		assertEquals(pages.url("/"), main.getWebView().getUrl());
		assertEquals(1, TabManager.getInstance().getTabCount());
		assertFalse(main.isFinishing());
	}

	@Test
	public void firstRunDeclinedFinishes() throws Exception {
		launch(false);
		ShadowDialog.getLatestDialog().cancel();
		BrowserLauncher.run(300);

		assertTrue(main.isFinishing());
		assertNull(main.getWebView().getUrl());
	}

	@Test
	public void openPageThenBack() throws Exception {
		launch(true);
		assertTrue(titleBarShows("Start page"));

		controller.newIntent(BrowserLauncher.viewIntent(pages.url("/one.html")));
		assertTrue(titleBarShows("one"));
		assertTrue(main.getTitleBar().getMainTitleBar().findViewById(R.id.menubar_back).isEnabled());

		// Back closes the menu bar a page start opened, then goes back in history.
		assertTrue(main.getMenuBar().isMenuShowing());
		pressBack();
		assertFalse(main.getMenuBar().isMenuShowing());
		pressBack();
		assertTrue(titleBarShows("Start page"));
		assertEquals(pages.url("/"), main.getWebView().getUrl());
		assertFalse(main.isFinishing());
	}

	@Test
	public void searchIntentLoadsSearchPage() throws Exception {
		launch(true);
		assertTrue(titleBarShows("Start page"));

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "red fox"));
		String search = "http://search.vendor.example/m?client=mobile-vendor&q=red+fox";
		assertTrue(titleBarShows(search));
		assertEquals(search, main.getWebView().getUrl());
		assertEquals("red fox", URLUtils.lastSearch);
	}

	@Test
	public void tabsOpenSwitchCloseAtMostEight() throws Exception {
		launch(true);
		assertTrue(titleBarShows("Start page"));
		TabManager tabs = TabManager.getInstance();

		// The tabs screen's last cell adds a tab with the start page.
		GridView grid = showTabs();
		assertEquals(2, grid.getAdapter().getCount());
		clickCell(grid, 1);
		assertEquals(2, tabs.getTabCount());
		assertEquals(1, tabs.getCurrentTabIndex());

		// Links opened in new tabs: at 8 tabs the screen has no add cell.
		for (String page : new String[] { "one", "two", "three", "four", "five", "six" }) {
			main.loadInNewTab(pages.url("/" + page + ".html"));
		}
		assertTrue(titleBarShows("six"));
		assertEquals(8, tabs.getTabCount());
		grid = showTabs();
		assertEquals(8, grid.getAdapter().getCount());

		// Switch to the first tab.
		clickCell(grid, 0);
		assertEquals(0, tabs.getCurrentTabIndex());
		assertTrue(titleBarShows("Start page"));

		// A ninth tab closes the least used one (the second tab), so 8 stay open.
		main.loadInNewTab(pages.url("/seven.html"));
		assertTrue(titleBarShows("seven"));
		assertEquals(8, tabs.getTabCount());
		assertEquals(pages.url("/one.html"), tabs.getTab(1).getWebView().getUrl());

		// Close the last tab (the current one) on the tabs screen: its neighbour shows.
		grid = showTabs();
		View cell = grid.getAdapter().getView(7, null, grid);
		View close = cell.findViewById(R.id.close);
		long now = SystemClock.uptimeMillis();
		close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(BrowserLauncher.runUntil(() -> tabs.getTabCount() == 7, 5000));
		assertEquals(6, tabs.getCurrentTabIndex());
		assertTrue(titleBarShows("six"));
	}

	private GridView showTabs() throws Exception {
		main.getTitleBar().getMainTitleBar().findViewById(R.id.menubar_tabs).performClick();
		BrowserLauncher.run(100);
		return (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.tabgrid);
	}

	private void clickCell(GridView grid, int position) throws Exception {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		BrowserLauncher.run(300);
	}
}
