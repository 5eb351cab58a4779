package com.ralrara.browser.core.tabs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrara.browser.R;
import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MWebView;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.MultiTouchHandler;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.core.URLHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebViewUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Keeps the browser's tabs: creates each tab's WebView and joins it to Main (clients, download and
 * context-menu listeners, settings), shows one tab at a time in Main's flipper, opens and closes
 * tabs and sub tabs, and saves and restores them. At most MAX_TABS tabs are open.
 */
public class TabManager {

	static final String TAG = TabManager.class.getName();

	public static final int MAX_TABS = 8;

	// Main's handler closes a tab for a page on this message code.
	private static final int CLOSE_TAB_CLIENT = 101;

	private static final long TAB_ANIMATION_TIME = 500;

	// Saved state keys
	private static final String KEY_COUNT = "tabs_count";
	private static final String KEY_CURRENT = "tabs_current";
	private static final String KEY_STATE = "tab_state_";
	private static final String KEY_URL = "tab_url_";
	private static final String KEY_TITLE = "tab_title_";

	private static TabManager instance;

	private Main _main;
	private ArrayList<Tab> _tabs = new ArrayList<Tab>();
	private Tab _current;
	/**
	 * Tabs in the order they were last made current, the least recent first. lastAccessTab closes
	 * the first one that is not current.
	 */
	private ArrayList<Tab> _accessOrder = new ArrayList<Tab>();

	private final ViewGroup.LayoutParams FULL_SCREEN_PARAMS = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Creates no WebView: Main builds the tabs once initUI has made the menu bar, which each
	 * WebView needs.
	 */
	public TabManager(Main main) {
		MLog.enable(TAG);
		_main = main;
		instance = this;
	}

	public static TabManager getInstance() {
		return instance;
	}

	// ---------------------------------------------------------------------------------------------
	// The tab list

	/**
	 * Adds a tab at the end of the list with a new WebView joined to Main. The tab is neither
	 * current nor attached.
	 */
	public Tab createNewTab() {
		MWebView w = new MWebView(_main);
		setupWebView(w, _main.getWebClient(), _main.getWebChromeClient());
		Tab t = new Tab(w);
		_tabs.add(t);
		MLog.i(TAG, "new tab, count: ", _tabs.size());
		return t;
	}

	/**
	 * Joins a new WebView to the program: its clients, Main's download and context-menu listeners,
	 * the settings that follow the preferences, and the touch and zoom settings.
	 */
	private void setupWebView(MWebView w, WebViewClient client, WebChromeClient chromeClient) {
		w.setWebViewClient(client);
		w.setWebChromeClient(chromeClient);
		w.setDownloadListener(_main.getDownloadListener());
		w.setOnCreateContextMenuListener(_main);
		PreferencesSettings settings = PreferencesSettings.getInstance();
		settings.addObserver(w.getSettings()).update(settings.getObservable(), null);
		WebViewUtil.applyTouchAndZoomSettings(w);
	}

	public void setCurrentTab(Tab t) {
		_current = t;
		if (t != null) {
			_accessOrder.remove(t);
			_accessOrder.add(t);
		}
	}

	public Tab getCurrentTab() {
		return _current;
	}

	/**
	 * -1 when there is no current tab.
	 */
	public int getCurrentTabIndex() {
		return _tabs.indexOf(_current);
	}

	public int getTabCount() {
		return _tabs.size();
	}

	/**
	 * Null for an index outside the list.
	 */
	public Tab getTab(int index) {
		if (index < 0 || index >= _tabs.size()) {
			return null;
		}
		return _tabs.get(index);
	}

	/**
	 * The live list: TabsScreen reads its size after removing a tab.
	 */
	public ArrayList<Tab> getTabs() {
		return _tabs;
	}

	private Tab getTabFromView(WebView view) {
		if (view == null) {
			return null;
		}
		for (Tab t : _tabs) {
			if (t.getWebView() == view) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Fills each tab's title and url for TabsScreen. A page without a title shows its url.
	 */
	public void prepareTabsSelectorData() {
		for (Tab t : _tabs) {
			WebView w = t.getWebView();
			if (w == null) {
				continue;
			}
			t.mUrl = w.getUrl();
			String title = w.getTitle();
			t.mTitle = (title != null && title.length() != 0) ? title : t.mUrl;
		}
	}

	/**
	 * Takes the tab out of the list and the tab tree, and destroys it. The caller picks and
	 * attaches the next current tab.
	 */
	public void removeTabFromList(Tab t) {
		if (t == null || !_tabs.contains(t)) {
			return;
		}
		_tabs.remove(t);
		_accessOrder.remove(t);
		if (_current == t) {
			_current = null;
		}
		t.removeFromTree();
		t.destroy();
		MLog.i(TAG, "tab removed, count: ", _tabs.size());
	}

	// ---------------------------------------------------------------------------------------------
	// Showing tabs

	public void attachTab(Tab t) {
		attachTab(t, true, false);
	}

	/**
	 * Shows the tab in Main's flipper in place of the tab shown so far, makes its WebView Main's
	 * WebView and tells the title bar.
	 */
	public void attachTab(Tab t, boolean animate, boolean reverse) {
		if (t == null) {
			return;
		}
		if (_main.getFind() != null) {
			_main.getFind().dismiss();
		}
		Tab old = getTabFromView(_main.getWebView());
		if (old != null && old != t) {
			dismissTab(old, animate, reverse);
		}
		MWebView view = (MWebView) t.getWebView();
		if (view.getParent() == null) {
			// Index 0 keeps the view below a sub tab and the floating title bar.
			_main.getFlipper().addView(view, 0, FULL_SCREEN_PARAMS);
		}
		_main.setWebView(view);
		if (animate) {
			Animation in = new TranslateAnimation((reverse ? 1 : -1) * 480, 0f, 0f, 0f);
			in.setDuration(TAB_ANIMATION_TIME);
			view.setAnimation(in);
			in.startNow();
		}
		attachSubTab(t);

		// dismissTab dropped the touch handlers.
		if (!view.getSettings().getBuiltInZoomControls()) {
			try {
				view.addTouchHandler(new MultiTouchHandler(_main));
			} catch (Exception e) {
				MLog.e(TAG, "no multi touch handler", e);
			}
		}
		if (PreferencesSettings.getInstance().isStandardZoom()) {
			WebViewUtil.enableZoomController(view);
		} else {
			WebViewUtil.disableZoomController(view);
		}
		// dismissTab paused the timers.
		view.resumeTimers();
		_main.getTitleBar().onTabChanged(view.getUrl(), view.getFavicon());
		view.requestFocus();

		String url = view.getUrl();
		WebSettings settings = view.getSettings();
		if (url != null && URLHelper.isGoogleSearchURL(url)
				&& !settings.getUserAgentString().equals(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX])) {
			MLog.i(TAG, "Visiting Google SERP. changing UA.");
			settings.setUserAgentString(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]);
		}
	}

	/**
	 * Takes the tab's views out of the flipper and closes its sub tab. The tab stays in the list.
	 */
	public void dismissTab(Tab t, boolean animate, boolean reverse) {
		if (t == null || t.getWebView() == null) {
			return;
		}
		MWebView view = (MWebView) t.getWebView();
		view.removeTouchHandlers();
		dismissSubTab(t);
		if (animate) {
			Animation out = new TranslateAnimation(0, (reverse ? 1 : -1) * 480, 0, 0);
			out.setDuration(TAB_ANIMATION_TIME);
			view.setAnimation(out);
			out.startNow();
		}
		_main.getFlipper().removeView(view);
		view.setOnTouchListener(null);
		view.pauseTimers();
	}

	/**
	 * TabsScreen: switches to the tab at index without animation.
	 */
	public void selectTab(int index) {
		Tab t = getTab(index);
		if (t != null && t != _current) {
			setCurrentTab(t);
			attachTab(t, false, false);
		}
	}

	/**
	 * TabsScreen's close button. The last tab is never removed. When the current tab goes, its
	 * left neighbour (the right one for the first tab) is shown.
	 */
	public void removeTab(int index) {
		Tab remove = getTab(index);
		if (remove == null || _tabs.size() == 1) {
			return;
		}
		if (remove == _current) {
			int next = index - 1;
			if (next < 0) {
				next = index + 1;
			}
			Tab current = getTab(next);
			dismissTab(remove, false, false);
			removeTabFromList(remove);
			setCurrentTab(current);
			attachTab(current, false, false);
		} else {
			removeTabFromList(remove);
			updateTitleBar();
		}
	}

	private void updateTitleBar() {
		MWebView view = _main.getWebView();
		if (view != null) {
			_main.getTitleBar().onTabChanged(view.getUrl(), view.getFavicon());
		}
	}

	/**
	 * Opens url in a new tab (true). With MAX_TABS open it is loaded in the current tab instead,
	 * after its sub tab is closed (false). The "Smart grid" label is no url to load.
	 */
	public boolean openTabFromLongPress(String url) {
		boolean newTab = _tabs.size() < MAX_TABS;
		if (newTab) {
			Tab t = createNewTab();
			setCurrentTab(t);
			attachTab(t);
			if (url != null && !url.equals("Smart grid")) {
				_main.loadURL(url);
			}
		} else {
			dismissSubTab(_current);
			if (url != null && !url.equals("Smart grid")) {
				_main.loadURL(url);
			}
		}
		return newTab;
	}

	/**
	 * A url from outside (a VIEW intent, help): a new tab, or the current tab when MAX_TABS are
	 * open.
	 */
	public void openTabFromIntent(String url) {
		if (_tabs.size() < MAX_TABS) {
			Tab t = createNewTab();
			setCurrentTab(t);
			attachTab(t);
		} else {
			dismissSubTab(_current);
		}
		_main.loadURL(url);
	}

	/**
	 * With MAX_TABS open, closes the tab used least recently (never the current one), so the
	 * caller can open another.
	 */
	public void lastAccessTab() {
		if (_tabs.size() < MAX_TABS) {
			return;
		}
		for (Tab t : _accessOrder) {
			if (t != _current) {
				closeBackgroundTab(t);
				return;
			}
		}
		// Tabs never made current (restored ones) come after every tab in the access order.
		for (Tab t : _tabs) {
			if (t != _current) {
				closeBackgroundTab(t);
				return;
			}
		}
	}

	private void closeBackgroundTab(Tab t) {
		int index = _tabs.indexOf(t);
		MLog.i(TAG, "closing least used tab ", index);
		// Tab indexes after this one move down; the tab flow follows them.
		TabFlowMapper.getInstance().removeChildTab(index);
		dismissTab(t, false, false);
		removeTabFromList(t);
	}

	// ---------------------------------------------------------------------------------------------
	// Windows a page opens

	/**
	 * Main's message 100: a page asked for a new window. The new tab becomes a child of the
	 * current one, and its WebView goes back to the page through the WebViewTransport.
	 */
	public void doOpenTabFromClient(Message msg) {
		Tab parent = _current;
		Tab t = createNewTab();
		setCurrentTab(t);
		attachTab(t);
		if (parent != null) {
			parent.addChild(t);
		}
		WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
		transport.setWebView(t.getWebView());
		msg.sendToTarget();
	}

	/**
	 * Main's message 101: closes tab close and shows tab parent, else the first tab, else a
	 * new tab with the start page.
	 */
	public void doCloseTabFromClient(int close, int parent) {
		Tab p = getTab(parent);
		Tab c = getTab(close);
		dismissTab(c, true, true);
		removeTabFromList(c);
		if (p != null) {
			setCurrentTab(p);
			attachTab(p);
		} else if (_tabs.size() > 0) {
			Tab first = _tabs.get(0);
			setCurrentTab(first);
			attachTab(first);
		} else {
			Tab t = createNewTab();
			setCurrentTab(t);
			attachTab(t);
			String url = _main.getStartURL();
			if (url != null) {
				_main.loadURL(url);
			}
		}
	}

	/**
	 * Main's message 102.
	 */
	public void doShowTabFromBackground(Tab t) {
		setCurrentTab(t);
		attachTab(t);
	}

	/**
	 * A page closed its window (window.close): a tab opened by another tab goes back to it.
	 */
	public void onCloseTab() {
		Tab t = _current;
		if (t == null || t.getParent() == null) {
			return;
		}
		Handler h = _main.getMessageHandler();
		h.sendMessage(h.obtainMessage(CLOSE_TAB_CLIENT, getCurrentTabIndex(), _tabs.indexOf(t.getParent())));
	}

	/**
	 * A page asked for a dialog window: a sub tab over the current tab (layout.subwindow), whose
	 * WebView goes back to the page through the WebViewTransport.
	 */
	public void createDialogwindow(Message msg) {
		Tab t = _current;
		if (t.mSubView == null) {
			createSubTab(t);
		}
		attachSubTab(t);
		WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
		transport.setWebView(t.getSubWebView());
		msg.sendToTarget();
	}

	private void createSubTab(final Tab t) {
		View v = _main.getLayoutInflater().inflate(R.layout.subwindow, null);
		ViewGroup container = (ViewGroup) v.findViewById(R.id.subwindow_container);
		MWebView w = new MWebView(_main);
		SubTabClient client = new SubTabClient(_main.getWebClient());
		SubTabChromeClient chromeClient = new SubTabChromeClient(t, _main.getWebChromeClient());
		setupWebView(w, client, chromeClient);
		container.addView(w, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		t.mSubView = w;
		t.mSubViewClient = client;
		t.mSubViewChromeClient = chromeClient;
		t.mSubViewContainer = v;
		v.findViewById(R.id.subwindow_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissSubTab(t);
			}
		});
	}

	private void attachSubTab(Tab t) {
		WebView sub = t.getSubWebView();
		if (sub != null) {
			View container = t.getSubWebViewContainer();
			if (container.getParent() == null) {
				_main.getFlipper().addView(container, FULL_SCREEN_PARAMS);
			}
			sub.requestFocus();
		}
	}

	/**
	 * Closes the tab's sub tab, if any, and gives the focus back to the tab's WebView.
	 */
	public void dismissSubTab(Tab t) {
		if (t == null || t.getSubWebView() == null) {
			return;
		}
		MWebView sub = (MWebView) t.getSubWebView();
		sub.removeTouchHandlers();
		sub.setOnTouchListener(null);
		_main.getFlipper().removeView(t.getSubWebViewContainer());
		t.dismissSubTab();
		if (t.getWebView() != null) {
			t.getWebView().requestFocus();
		}
	}

	/**
	 * The current tab's sub WebView, or null.
	 */
	public WebView getCurrentSubTab() {
		return _current != null ? _current.getSubWebView() : null;
	}

	public MWebView getSubWebView() {
		return (MWebView) getCurrentSubTab();
	}

	public MWebView getCurrentWebView() {
		return _main.getCurrentWebView();
	}

	// ---------------------------------------------------------------------------------------------
	// State and memory

	/**
	 * Saves each tab's WebView state, url and title, and the current index.
	 */
	public void saveTabsState(Bundle outState) {
		outState.putInt(KEY_COUNT, _tabs.size());
		outState.putInt(KEY_CURRENT, getCurrentTabIndex());
		for (int i = 0; i < _tabs.size(); i++) {
			WebView w = _tabs.get(i).getWebView();
			if (w == null) {
				continue;
			}
			Bundle b = new Bundle();
			w.saveState(b);
			outState.putBundle(KEY_STATE + i, b);
			outState.putString(KEY_URL + i, w.getUrl());
			outState.putString(KEY_TITLE + i, w.getTitle());
		}
	}

	/**
	 * Rebuilds the tabs saveTabsState saved and makes the saved tab current (not attached). A tab
	 * whose WebView state does not come back loads its saved url. False when nothing was saved.
	 */
	public boolean restoreTabsState(Bundle inState) {
		if (inState == null || inState.getInt(KEY_COUNT, 0) == 0) {
			return false;
		}
		int count = inState.getInt(KEY_COUNT);
		for (int i = 0; i < count; i++) {
			Tab t = createNewTab();
			WebView w = t.getWebView();
			Bundle b = inState.getBundle(KEY_STATE + i);
			String url = inState.getString(KEY_URL + i);
			if ((b == null || w.restoreState(b) == null) && url != null) {
				w.loadUrl(url);
			}
			t.mUrl = url;
			t.mTitle = inState.getString(KEY_TITLE + i);
		}
		Tab current = getTab(inState.getInt(KEY_CURRENT, 0));
		setCurrentTab(current != null ? current : _tabs.get(0));
		MLog.i(TAG, "restored tabs: ", count);
		return true;
	}

	/**
	 * Destroys every tab (Main.onDestroy).
	 */
	public void destroyTabs() {
		for (Tab t : _tabs) {
			t.removeFromTree();
			t.destroy();
		}
		_tabs.clear();
		_accessOrder.clear();
		_current = null;
	}

	/**
	 * Low memory: the tabs in the background close their sub tabs and drop their caches in memory.
	 */
	public void freeTabsMemory() {
		for (Tab t : _tabs) {
			if (t == _current || t.getWebView() == null) {
				continue;
			}
			dismissSubTab(t);
			WebView w = t.getWebView();
			try {
				Method m = w.getClass().getMethod("freeMemory", (Class[]) null);
				m.invoke(w, (Object[]) null);
			} catch (Exception e) {
				// not on this platform
			}
			w.clearCache(false);
		}
	}
}
