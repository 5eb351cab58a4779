/*
 * Keeps the browser's main title bar and, while it is shown, a second floating title bar added to
 * Main's flipper. Each title, progress, favicon, user agent, tab count and serp toolbar update is
 * copied onto both bars. The floating bar exists only between show and hide: showFloatingTitleBar
 * builds it from the current web view's state, and hideFloatingTitleBar removes it and nulls the
 * field. For that reason every update checks it for null before using it.
 */
package com.ralrara.browser.core;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralrara.browser.core.historybookmark.BrowserBookmarksAdapter;
import com.ralrara.browser.core.tabs.TabManager;

public class TitleBarHandler {

	private Main _main;
	private TitleBar mTitleBar, mFloatTitleBar;
	/**
	 * Last result of getHeight. If both bars measure 0, the previous value is returned, or 0
	 * before any measurement.
	 */
	public int getHeight;
	
	public TitleBarHandler(Main ctx) {
		super();
		_main = ctx;
		mTitleBar = new TitleBar(ctx);
	}
	
	public TitleBar getMainTitleBar() {
		return mTitleBar;
	}
	
	public int getWidth() {
		return mTitleBar.getWidth();
	}
	
	/**
	 * Returns the height without the serp toolbar, from the main bar once it has been laid out,
	 * otherwise from the floating bar. Example: a main bar of 150 with a serp toolbar of 50 gives
	 * 100.
	 */
	public int getHeight() {
		if (mTitleBar.getHeight() != 0) {
			getHeight = mTitleBar.getHeight() - mTitleBar.getSerpToolbarHeight();
		} else if ((mFloatTitleBar != null) && (mFloatTitleBar.getHeight() != 0)) {
			getHeight = mFloatTitleBar.getHeight() - mFloatTitleBar.getSerpToolbarHeight();
		}
		
		return getHeight;
	}
	
	public int getSerpbarHeight() {
		return mTitleBar.getSerpToolbarHeight();
	}

	public void onConfigurationChanged(boolean isLandsape) {
		if (mTitleBar != null) {
			mTitleBar.onConfigurationChanged(isLandsape);
		}

		if (mFloatTitleBar != null) {
			mFloatTitleBar.onConfigurationChanged(isLandsape);
		}
	}
	
	private void showFloatingTitleBar() {
		View decor = _main.getWindow().peekDecorView();
		
		// Builds the bar only if none exists and the decor view is attached to a window. Repeated
		// calls while the bar is shown do nothing.
		if ((mFloatTitleBar == null) && (decor != null) && (decor.getWindowToken() != null)) {
			MWebView wv = _main.getWebView();
			String url = wv.getUrl();
			
			mFloatTitleBar = new TitleBar(_main);
			// The floating bar starts with the url as its title and copies progress, loading state
			// and back state from the current web view.
			mFloatTitleBar.setTitle(url);
			mFloatTitleBar.setProgress(wv.getProgress());
			mFloatTitleBar.setLoading(wv.isLoading());
			mFloatTitleBar.setBackEnabled(wv.canGoBack());
			mFloatTitleBar.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			String ua = PreferencesSettings.getInstance().getUserAgent();
			// Compares the preference with the Android user agent string, ignoring case; any other
			// value shows the desktop icon.
			mFloatTitleBar.setUserAgent(ua.equalsIgnoreCase(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]));
			
			mFloatTitleBar.setTabsOpened(TabManager.getInstance().getTabCount());
			
			int serp = URLUtils.getSerpCategoryIndex(url);
			if (serp != -1) {
				mFloatTitleBar.setSerpKeyword(URLUtils.getSearchKeywordForSerp(url));
				mFloatTitleBar.showSerpToolbar(serp);
			}
			else {
				mFloatTitleBar.hideSerpToolbar();
			}
			
			// Main's own serp toolbar is hidden while the floating bar, which has its own serp
			// toolbar, is shown.
			_main.getSerpToolbar().setVisibility(View.GONE);
			_main.getFlipper().addView(mFloatTitleBar);
		}
	}

	private void hideFloatingTitleBar() {
		if (mFloatTitleBar != null) {
			_main.getFlipper().removeView(mFloatTitleBar);
			// Tells the current web view the floating bar is gone before the field is cleared.
			_main.getCurrentWebView().onHideFloatingTitleBar();
			mFloatTitleBar = null;
		}
	}
	
	/**
	 * A null web view title becomes empty, which setTitle turns into its prompt text.
	 */
	public void updateTitle() {
		MWebView _webView = _main.getWebView();
		if(_webView != null) {
			String t = _webView.getTitle();
			if(t != null) {
				updateTitle(t);
			} else {
				updateTitle("");
			}
		}		
	}

	public void updateTitle(String t) {
		mTitleBar.setTitle(t);
		if (mFloatTitleBar != null) {
			mFloatTitleBar.setTitle(t);			
		}
	}
	
	/**
	 * Sets only the reload image, and only when loading has stopped; the stop image is set by
	 * onStartedLoading.
	 */
	public void updateProgress() {
		MWebView _webView = _main.getWebView();
		if(_webView != null) {
			boolean isLoading = _webView.isLoading();
			if (!isLoading) {
				mTitleBar.setLoading(false);
				if (mFloatTitleBar != null) {
					mFloatTitleBar.setLoading(false);
				}
			}
			int progress = _webView.getProgress();
			updateProgress(progress);
		}		
	}

	public void updateProgress(int p) {
		mTitleBar.setProgress(p);
		if (mFloatTitleBar != null) {
			mFloatTitleBar.setProgress(p);			
		}
	}

	// Scales the favicon, stores it for the bookmark of the url and shows it in the title bars
	protected void updateIcon(String url, Bitmap icon) {
		// If icon is null or icon is not sized properly do not update
		if (icon == null || icon.getWidth() <= 0 || icon.getHeight() <= 0) {
			return;
		}
		// Scaled to 16 x 16 before it is stored and shown, whatever its source size.
		icon = Bitmap.createScaledBitmap(icon, 16, 16, true);
		BrowserBookmarksAdapter.updateBookmarkFavicon(_main.getContentResolver(), url, icon);
    	mTitleBar.setFavicon(icon);
    	if (mFloatTitleBar != null) {
    		mFloatTitleBar.setFavicon(icon);
    	}
	}
	
	public void onStartedLoading(String url) {
		mTitleBar.onStartedLoading(url);
		if (mFloatTitleBar != null) {
			mFloatTitleBar.onStartedLoading(url);
		}
		
		// A result of -1 means the url is not a search results page, and the serp toolbar is
		// hidden.
		int serp = URLUtils.getSerpCategoryIndex(url);
		if (serp != -1) {
			String keyword = URLUtils.getSearchKeywordForSerp(url);
			mTitleBar.setSerpKeyword(keyword);
			mTitleBar.showSerpToolbar(serp);
			
			if (mFloatTitleBar != null) {
				mFloatTitleBar.setSerpKeyword(keyword);
				mFloatTitleBar.showSerpToolbar(serp);
			}
		}
		else {
			mTitleBar.hideSerpToolbar();
			
			if (mFloatTitleBar != null) {
				mFloatTitleBar.hideSerpToolbar();
			}
		}
	}
		
	public void onFinishedLoading(WebView wv, String url) {		
		// The url is passed on as is, while the shown title comes from the web view.
		mTitleBar.onFinishedLoading(wv, wv.getTitle(), url);
		// Only the floating bar takes the web view's favicon here; the main bar gets its favicon
		// through updateIcon.
		if (mFloatTitleBar != null) {
			Bitmap icon = wv.getFavicon();
			if (icon != null) {
				// Scaling failures are printed and skipped, so the floating bar still runs
				// onFinishedLoading below.
				try {
					if (icon.getWidth() > 0 && icon.getHeight() > 0 ) {
						icon = Bitmap.createScaledBitmap(wv.getFavicon(), 16, 16, true);					    		
						mFloatTitleBar.setFavicon(icon);
					}
				} catch(Exception ex) {
	    			ex.printStackTrace();
	    		}
			}
			mFloatTitleBar.onFinishedLoading(wv, wv.getTitle(), url);			
		}
	}	
	
	public void onStopLoading(WebView wv) {
		mTitleBar.onStopLoading(wv);
		if (mFloatTitleBar != null) {
			mFloatTitleBar.onStopLoading(wv);
		}
	}	
	
	/**
	 * While a page loads, show is called. Otherwise the floating bar stays, with a refreshed
	 * title, only if the web view's scroll flag is set, and is removed if it is not.
	 */
	public void showOrHide() {
		
		if(!_main.getWebView().isLoading()) {			
			if(_main.getWebView().scroll) {
				show();
				updateTitle();	
			} else {
				hide();
			}
		} else {
			show();
		}
	}
	
	public void show() {
		showFloatingTitleBar();
	}
	
	public void hide() {
		hideFloatingTitleBar();
	}

	/**
	 * True only while the floating bar exists and is not loading.
	 */
	public boolean isShowing() {
		return (mFloatTitleBar != null) && !mFloatTitleBar.mLoading;
	}

	public void updateUserAgentIcon(boolean android) {
		mTitleBar.setUserAgent(android);
		if (mFloatTitleBar != null) {
			mFloatTitleBar.setUserAgent(android);
		}
	}

	/**
	 * Refreshes both bars for the newly selected tab. updateIcon skips a null or zero-sized
	 * favicon, so the previous icon stays.
	 */
	public void onTabChanged(String url, Bitmap favicon) {
		updateTitle();
		updateIcon(url, favicon);
		updateProgress();
		updateTabCount();
		
		int serp = URLUtils.getSerpCategoryIndex(url);
		if (serp != -1) {
			String keyword = URLUtils.getSearchKeywordForSerp(url);
			mTitleBar.setSerpKeyword(keyword);
			mTitleBar.showSerpToolbar(serp);
			
			if (mFloatTitleBar != null) {
				mFloatTitleBar.setSerpKeyword(keyword);
				mFloatTitleBar.showSerpToolbar(serp);
			}
		}
		else {
			mTitleBar.hideSerpToolbar();
			
			if (mFloatTitleBar != null) {
				mFloatTitleBar.hideSerpToolbar();
			}
		}
	}

	private void updateTabCount() {
		mTitleBar.setTabsOpened(TabManager.getInstance().getTabCount());
		if (mFloatTitleBar != null) {
			mFloatTitleBar.setTabsOpened(TabManager.getInstance().getTabCount());
		}
	}

	/**
	 * Affects only the main bar; the floating bar's serp toolbar is left unchanged.
	 */
	public void setSerpbarVisibility(int toolbarVisibility) {
		mTitleBar.setSerpbarVisibility(toolbarVisibility);		
	}
}
