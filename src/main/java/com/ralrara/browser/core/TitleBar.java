/*
 * Builds the browser's title bar view. It inflates the titlebar layout into itself, wires the
 * title field, the stop/reload button and the search button to the owning Main, and sends menu row
 * clicks to Main's menu bar by view id. Page load callbacks swap the stop/reload images and set
 * the title text. setProgress and the loadContent handler together show or clear the progress bar
 * and redraw the favicon left of the title. The user agent icon changes only through a queued
 * handler message. onConfigurationChanged places the url row and menu row side by side in
 * landscape and stacked in portrait.
 */
package com.ralrara.browser.core;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.toolbar.SerpToolbar;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchButton;
import com.ralrara.browser.widget.HLTouchTextButton;
import com.ralrara.browser.widget.TouchButton;

import java.lang.reflect.Method;
import java.util.Timer;

public class TitleBar extends RelativeLayout {

	static final String TAG = "TitleBar";

	/**
	 * Values carried in arg1 of MSG_UPDATE_UA messages; any value other than ANDROID shows the
	 * desktop icon.
	 */
	static final int ANDROID = 0;
	static final int DESKTOP = 1;
	static final int PROGRESS_GONE = 4;
	
	Main _main;

	/**
	 * Set true by onStartedLoading and false by onStopLoading or onFinishedLoading;
	 * TitleBarHandler.isShowing reads it on the floating bar.
	 */
	boolean mLoading;

	TouchButton _stop, _search;

	TextView _titleView;

	Drawable _stopActive, _reloadActive;
	private Drawable _reloadPressed, _stopPressed;

	Timer timer;

	ProgressBar _progress;

	private Drawable progressSpinner;

	/**
	 * Last layer built by setFavicon. onStartedLoading nulls it, so the title shows no favicon
	 * until setFavicon runs again.
	 */
	private LayerDrawable favicon;

	private Drawable defaultFavicon;

	HLTouchButton mBackButton;
	HLTouchButton mHomeButton;
	HLTouchButton mAgentButton;
	HLTouchButton mBookmarksButton;
	HLTouchTextButton mTabsButton;
	HLTouchButton mMoreButton;
	/**
	 * Handler code for user agent icon updates, distinct from the 0 and 1 codes that setProgress
	 * queues, so the switch can tell them apart.
	 */
	static final int MSG_UPDATE_UA = 101;

	private Drawable mAgentAndroid;
	private Drawable mAgentDesktop;

	private SerpToolbar serpToolbar;

	/**
	 * Rows whose layout params onConfigurationChanged replaces on each orientation change.
	 */
	ViewGroup mUrlBar, mNavBar;

	/**
	 * Handles ACTION_DOWN only, and consumes it so the TextView's own touch handling does not run
	 * for it and Main's URL suggestions open instead. Other actions return false.
	 */
	private View.OnTouchListener mTitleTouchHandler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent evt) {
			boolean consumed = false;
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				_main.showURLSuggestions();
				consumed = true;
			}
			return consumed;
		}
	};

	private View.OnClickListener mStopOrReloadHandler = new View.OnClickListener() {
		public void onClick(View v) {
			_main.stopOrReload();
			// Sets the web view's scroll flag after stop or reload. TitleBarHandler.showOrHide
			// keeps the floating bar when a page is not loading and this flag is set.
			_main.getWebView().scroll = true;
		}
	};
	private View.OnClickListener mSearchHandler = new View.OnClickListener() {
		public void onClick(View v) {
			_main.showSearchSuggestions(URLUtils.lastSearch);
		}
	};

	public void setBackEnabled(boolean backEnabled) {
		mBackButton.setEnabled(backEnabled);
	}

	public void setUASelectionEnabled(boolean masterKey) {
		mAgentButton.setEnabled(masterKey);
	}

	/**
	 * The context must be Main, because the title bar keeps it for every callback and resource
	 * lookup.
	 */
	public TitleBar(Main context) {
		super(context);
		_main = context;
		init();
	}

	private void init() {
		MLog.enable(TAG);
		// Inflating with this as root attaches the layout's views to the title bar, so the later
		// findViewById calls on this find them.
		mLayout = LayoutInflater.from(_main).inflate(R.layout.titlebar, this);

		mUrlBar = (ViewGroup) mLayout.findViewById(R.id.title_urlbar);
		mNavBar = (ViewGroup) mLayout.findViewById(R.id.title_menulist);

		_titleView = (TextView) findViewById(R.id.tbar_editfielddrop);

		_progress = (ProgressBar) findViewById(R.id.tbar_progress);

		_stop = (TouchButton) findViewById(R.id.tbar_reload);
		_search = (TouchButton) findViewById(R.id.tbar_search);
		// Starts empty and hidden; setProgress shows it only for values from 1 to 99.
		_progress.setProgress(0);
		_progress.setVisibility(View.INVISIBLE);
		progressSpinner = null;
		_titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
				null);
		_titleView.setOnTouchListener(mTitleTouchHandler);
		_stop.setOnClickListener(mStopOrReloadHandler);
		_search.setOnClickListener(mSearchHandler);

		defaultFavicon = getContext().getResources().getDrawable(R.drawable.favicon);

		_titleView.setCompoundDrawablePadding(dip(6));

		mBackButton = (HLTouchButton) findViewById(R.id.menubar_back);
		mBackButton
				.setDisabledImage(_main.getResources().getDrawable(
						R.drawable.ic_menu_back_disabled));
		mHomeButton = (HLTouchButton) findViewById(R.id.menubar_home);
		mAgentButton = (HLTouchButton) findViewById(R.id.menubar_agent);
		mAgentButton.setDisabledImage(_main.getResources().getDrawable(
				R.drawable.ic_menu_agent_disabled));
		mAgentAndroid = _main.getResources().getDrawable(
				R.drawable.ic_menu_agent_android);
		mAgentDesktop = _main.getResources().getDrawable(
				R.drawable.ic_menu_agent_desktop);
		mBookmarksButton = (HLTouchButton) findViewById(R.id.menubar_bookmarks);
		mTabsButton = (HLTouchTextButton) findViewById(R.id.menubar_tabs);
		mTabsButton.setImage(_main.getResources().getDrawable(
				R.drawable.ic_menu_tabs));
		mMoreButton = (HLTouchButton) findViewById(R.id.menubar_more);

		// Each menu button forwards its clicks to Main's menu bar together with its own view id.
		setClickListener(mBackButton);
		setClickListener(mHomeButton);
		setClickListener(mAgentButton);
		setClickListener(mBookmarksButton);
		setClickListener(mTabsButton);
		setClickListener(mMoreButton);

		mLoading = false;

		// Cache up the button images
		_stopActive = _main.getResources().getDrawable(
				R.drawable.ic_menu_stopurl);
		_reloadActive = _main.getResources().getDrawable(
				R.drawable.ic_menu_refresh);
		_reloadPressed = _main.getResources().getDrawable(
				R.drawable.ic_menu_refresh_pressed);
		_stopPressed = _main.getResources().getDrawable(
				R.drawable.ic_menu_stopurl_pressed);

		// The serp toolbar must exist before the next line, because onConfigurationChanged calls
		// into it.
		serpToolbar = new SerpToolbar(_main, mLayout);
		onConfigurationChanged(_main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	private void setClickListener(View v) {
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_main.getMenuBar().onMenuItemSelected(v, v.getId());
			}
		});
	}

	/**
	 * Converts dp to pixels with rounding. At density 1.5, dip(6) is (int)(9.0 + 0.5) = 9 and
	 * dip(5) is (int)(7.5 + 0.5) = 8.
	 */
	public int dip(int pixel) {
		float scale = _main.getResources().getDisplayMetrics().density;
		return (int) (pixel * scale + 0.5f);
	}

	/**
	 * Stacks the icon over a white square with rounded corners, inset 2 dp on each side. A null bm
	 * uses the default favicon instead. The result is placed left of the title at its intrinsic
	 * size.
	 */
	public void setFavicon(Bitmap bm) {
		Drawable contents[] = new Drawable[2];
		PaintDrawable col = new PaintDrawable(Color.WHITE);
		col.setCornerRadius(3.0f);
		contents[0] = col;
		if (bm == null)
			contents[1] = defaultFavicon;
		else {
			try {
				// Reflection lets this run where Bitmap has no setDensity; there the exception is
				// swallowed. With DENSITY_NONE the bitmap is drawn unscaled.
				Method method = bm.getClass().getMethod("setDensity", int.class);
				if (method != null)
					method.invoke(bm, Bitmap.DENSITY_NONE);
			} catch (Exception e) {

			}
			contents[1] = new BitmapDrawable(bm);
		}
		// Kept in the favicon field so that setProgress and loadContent can redraw it later.
		favicon = new LayerDrawable(contents);
		favicon.setLayerInset(1, dip(2), dip(2), dip(2), dip(2));
		_titleView.setCompoundDrawablesWithIntrinsicBounds(favicon, null, null, null);
	}

	/**
	 * A value from 1 to 99 shows the bar and queues message 0 after 100 ms, but only when the bar
	 * is still hidden. A value of 0 or 100 hides the bar and queues message 1. Other values only
	 * move the bar. Example: 0, 30, 60, 100 queues message 1 at 0, shows the bar at 30, changes
	 * nothing at 60 and hides it at 100.
	 */
	public void setProgress(int iprog) {

		if (iprog > 0 && iprog < 100) {
			if (_progress.getVisibility() == View.INVISIBLE) {
				_progress.setVisibility(View.VISIBLE);
				// setCompoundDrawables uses the drawables' current bounds, not their intrinsic
				// size as setFavicon does.
				_titleView.setCompoundDrawables(favicon, null, progressSpinner,
						null);
				loadContent.sendMessageDelayed(
						Message.obtain(loadContent, 0), 100);
			}
		} else {
			if (iprog == 0 || iprog == 100) {
				_progress.setVisibility(View.INVISIBLE);
				loadContent.sendMessageDelayed(
						Message.obtain(loadContent, 1), 100);
				_titleView.setCompoundDrawables(favicon, null, null, null);
			}

		}
		_progress.setProgress(iprog);
	}

	public void setTitle(String title) {
		// Null, empty and whitespace-only titles fall back to a fixed prompt.
		if (title == null || title.trim().equals("")) {
			title = "Search Web or URL";
		}
		_titleView.setText(title);
	}

	/**
	 * Runs on the thread that creates the title bar. Messages 0 and 1 both leave only the favicon
	 * beside the title. MSG_UPDATE_UA picks the agent icon from arg1.
	 */
	Handler loadContent = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				_titleView.setCompoundDrawables(favicon, null, null, null);
				break;
			case 0:
				progressSpinner = null;
				_titleView.setCompoundDrawables(favicon, null, progressSpinner, null);
				break;
			case MSG_UPDATE_UA:
				if (msg.arg1 == ANDROID) {
					mAgentButton.setImage(mAgentAndroid);
				} else {
					mAgentButton.setImage(mAgentDesktop);
				}
				break;
			}
		}
	};
	View mLayout;
	

	/**
	 * The text passed here is shown as is, without setTitle's fallback for blank text.
	 */
	public void onStartedLoading(String title) {
		mLoading = true;
		setLoading(mLoading);
		favicon = null;
		MLog.i(TAG, "onStartedLoading");
		_titleView.setText(title);
	}

	public void onStopLoading(WebView webView) {
		mLoading = false;
		setLoading(mLoading);
		MLog.i(TAG, "onStopLoading");
		_titleView.setText(_main.getPageTitle());
		
		setBackEnabled(webView.canGoBack());
	}

	public void onFinishedLoading(WebView webView, String title, String url) {
		mLoading = false;
		setLoading(mLoading);
		MLog.i(TAG, "onFinishedLoading");
		// The shown text is Main's page title, or the url when that title is null.
		if(_main.getPageTitle()!=null)
			_titleView.setText(_main.getPageTitle());
		else
			_titleView.setText(url);

		setBackEnabled(webView.canGoBack());
	}

	/**
	 * true puts the stop images on the stop/reload button and false the reload images; only the
	 * images change, not the click handler.
	 */
	public void setLoading(boolean flag) {
		if (flag) {
			_stop.setPressedImage(_stopPressed);
			_stop.setImageDrawable(_stopActive);
		} else {
			_stop.setPressedImage(_reloadPressed);
			_stop.setImageDrawable(_reloadActive);
		}
	}

	/**
	 * Divides the longer side of Main's main view into sevenths. In landscape the menu row takes
	 * three units and the url row four, to its right, both below the progress bar; a 1280 x 720
	 * view gives unit 182 and widths 546 and 728. In portrait both rows span the full width, with
	 * the menu row below the url row.
	 */
	public void onConfigurationChanged(boolean landscape) {
		int width = _main.getMainView().getWidth();
		int altHeight = _main.getMainView().getHeight() ;
		
		int unit = Math.max(width, altHeight)/7;
		

		MLog.i(TAG, "change config landscape ", landscape, " width: ", width);
		if (landscape) {
			LayoutParams lp = new LayoutParams(3*unit, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.BELOW, R.id.tbar_progress);
			
			mNavBar.setLayoutParams(lp);

			lp = new LayoutParams(4*unit, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.title_menulist);
			lp.addRule(RelativeLayout.BELOW, R.id.tbar_progress);
			
			
			mUrlBar.setLayoutParams(lp);
			
			mLayout.setBackgroundDrawable(_main.getResources().getDrawable(R.drawable.ic_menu_top_bkg));
			// Adds 5 dp of bottom padding in landscape only; the portrait branch sets it back to
			// 0.
			mLayout.setPadding(mLayout.getPaddingLeft(), mLayout.getPaddingTop(), mLayout.getPaddingRight(), 
					dip(5)
			);
		} else {
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.BELOW, R.id.tbar_progress);
			
			mUrlBar.setLayoutParams(lp);
			lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.BELOW, R.id.title_urlbar);
			
			
			mNavBar.setLayoutParams(lp);
			mLayout.setBackgroundDrawable(_main.getResources().getDrawable(R.drawable.ic_menu_top_double_bkg));
			mLayout.setPadding(mLayout.getPaddingLeft(), mLayout.getPaddingTop(), mLayout.getPaddingRight(), 
					0
			);
		}
		serpToolbar.onConfigurationChanged(landscape);
		// Requests a new layout so the replaced layout params take effect.
		requestLayout();
	}

	/**
	 * Resets the title bar to placeholder text and the default favicon.
	 */
	public void setTextVisibility() {
		_titleView.setText("Web Search or URL");
		setFavicon(null);

	}

	/**
	 * Removes any pending agent update before queuing the new one, so only the latest choice is
	 * applied when the handler runs.
	 */
	public void setUserAgent(boolean android) {
		loadContent.removeMessages(MSG_UPDATE_UA);
		int param = android?ANDROID:DESKTOP;
		Message msg = loadContent.obtainMessage(MSG_UPDATE_UA);
		msg.arg1 = param;
		loadContent.sendMessage(msg);
	}

	public int getSerpToolbarHeight() {
		return serpToolbar.getHeight();
	}

	public void setSerpKeyword(String keyword) {
		serpToolbar.setSearchKeyword(keyword);
	}

	public void showSerpToolbar(int serp) {
		serpToolbar.show(serp);
	}
	
	public void hideSerpToolbar() {
		serpToolbar.hide();
	}

	public void setSerpbarVisibility(int visibility) {
		serpToolbar.setVisibility(visibility);		
	}

	/**
	 * Shows the count only when more than one tab is open; a count of 0 or 1 leaves the button
	 * text empty.
	 */
	public void setTabsOpened(int tabsOpened) {
		if (tabsOpened > 1) {
			mTabsButton.setText(String.valueOf(tabsOpened));
		}
		else {
			mTabsButton.setText("");
		}
	}
}
