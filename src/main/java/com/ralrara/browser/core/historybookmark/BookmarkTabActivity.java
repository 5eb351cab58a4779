package com.ralrara.browser.core.historybookmark;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Browser;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebIconDatabase;
import android.widget.TabHost;

import com.ralrara.browser.R;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.core.tabs.TabManager;
import com.ralrara.browser.utils.MLog;

import java.util.HashMap;
import java.util.Vector;

/**
 * The screen that manages the bookmarks and history tabs.
 */
public class BookmarkTabActivity extends TabActivity implements TabHost.OnTabChangeListener
{
	static final String TAG = "BMTab";
	
	PowerManager.WakeLock _screenLock;

	private Handler handler;
	
	private boolean _keepScreenOn;
	
	static String BOOKMARKS_TAB = "bookmark";
    static String HISTORY_TAB = "history";
	
	/* We keep icons around across bookmarks activity launches, so cache the
	 * icons and on subsequent launches just load them from cache.
	 */
	private static IconListenerSet sIconListenerSet;

	/**
	 * A helper class for holding multiple IconListener's.  This way,
	 * BookmarksActivity can notify an Adapter of any icons that it missed while
	 * unattached.  This is basically just a Vector<IconListener> that also caches
	 * the received icons by URL.  It's a separate class so that by caching it I can
	 * keep icons around even across BookmarksActivity launches.
	 */
	static class IconListenerSet implements WebIconDatabase.IconListener
	{
		/**
		 * Listeners receive only icons that arrive after they are added; earlier ones are read
		 * through getFavicon.
		 */
		private Vector<WebIconDatabase.IconListener> mListeners;
		private HashMap<String, Bitmap> mUrlsToIcons;

		public IconListenerSet ()
		{
			mUrlsToIcons = new HashMap<String, Bitmap> ();
			mListeners = new Vector<WebIconDatabase.IconListener> ();
		}

		@Override
		public void onReceivedIcon (String url, Bitmap icon)
		{
			// A later icon for the same URL replaces the cached one.
			mUrlsToIcons.put (url, icon);
			for (WebIconDatabase.IconListener listener : mListeners) {
				listener.onReceivedIcon (url, icon);
			}
		}

		public void addListener (WebIconDatabase.IconListener listener)
		{
			mListeners.add (listener);
		}

		public void removeListener (WebIconDatabase.IconListener listener)
		{
			mListeners.remove (listener);
		}

		public Bitmap getFavicon (String url)
		{
			return mUrlsToIcons.get (url);
		}
	}

	/**
	 * Singleton access to IconListenerSet.
	 */
	public static IconListenerSet getIconListenerSet (ContentResolver cr)
	{
		if (sIconListenerSet == null) {
			sIconListenerSet = new IconListenerSet ();
			// Icons are requested only on the first call, with that caller's resolver; later calls
			// reuse the cached set.
			Browser.requestAllIcons (cr, null, sIconListenerSet);
		}
		return sIconListenerSet;
	}

	/* Called when first created, this routine sets up the bookmarks and
	 * history tabs, passing the intent's extras on to both.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		MLog.enable (TAG);

		MLog.i (TAG, "bookmark tabs created");
		
		// Must run before setContentView, as Android requires window features to be requested
		// first.
		requestWindowFeature (Window.FEATURE_NO_TITLE);

		// Make the screen full screen depending on the user's preferences
		
		boolean showStatusBar = PreferencesSettings.getInstance ().isShowStatusBar ();
		// The preference means "show the status bar", so false selects full screen.
		if (!showStatusBar)
			getWindow ().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);

		_keepScreenOn = PreferencesSettings.getInstance ().isKeepOn ();
		// Takes the lock now; the later onResume call is a no-op because the lock already exists.
		setKeepScreenOn (_keepScreenOn);

		View mainView = getLayoutInflater ().inflate (R.layout.tabs, null);

		setContentView (mainView);

		// Add the bookmarks and history tabs to the tab host

		TabHost tabHost = getTabHost ();
		
		tabHost.setOnTabChangedListener (this);

		Bundle extras = getIntent ().getExtras ();
		Resources resources = getResources ();
		Intent bookmarksIntent;

		// Add the bookmarks tab
		bookmarksIntent = new Intent (this, BrowserBookmarksPage.class);
		// Both tabs receive the same extras from the launching intent.
		if (extras != null)
			bookmarksIntent.putExtras (extras);

        Intent historyIntent = new Intent(this, BrowserHistoryPage.class);
        if (extras != null)
			historyIntent.putExtras (extras);

		tabHost.addTab (tabHost.newTabSpec (BOOKMARKS_TAB)
		                       .setIndicator (resources.getString (R.string.tab_bookmarks),
		                                      getResources ().getDrawable (R.drawable.ic_tab_bookmarks))
		                       .setContent (bookmarksIntent));

        tabHost.addTab (tabHost.newTabSpec (HISTORY_TAB)
                    .setIndicator (resources.getString (R.string.tab_history),
                                  getResources ().getDrawable (R.drawable.ic_tab_history))
                    .setContent (historyIntent));
		                       
		// Index 0 is the bookmarks tab because it was added first.
		tabHost.setCurrentTab (0);
		          
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		if (_keepScreenOn)
			acquireScreenWakeLock ();

		// WebView timers are process-wide, so they are paused while this screen is hidden and
		// resumed when it returns.
		if (Main.hasInBuiltFlashPlayer) {
			// Resume the timers of the current web view
			TabManager.getInstance ().getCurrentWebView ().resumeTimers ();
		}
	}

	@Override
	protected void onPause ()
	{
		// Released before the activity pauses; onResume takes a new lock only if keep-on is set.
		releaseScreenWakeLock ();

		super.onPause ();

		if (Main.hasInBuiltFlashPlayer) {
			// Pause the corresponding timer for the current webview
			TabManager.getInstance ().getCurrentWebView ().pauseTimers ();
		}
	}

	@Override
	// Need to release screen lock
	protected void onDestroy ()
	{
		releaseScreenWakeLock ();
		super.onDestroy ();
	}

	@Override
	public void onTabChanged (String tabId)
	{
		// Lookup is by tab id. The result is null if that tab's activity has not been started.
		Activity activity = getLocalActivityManager ().getActivity (tabId);
		
		if (activity != null)
			activity.onWindowFocusChanged (true);
	}

	// MANAGE SCREEN LOCKS

	private void setKeepScreenOn (boolean f)
	{
		if (f)
			acquireScreenWakeLock ();
		else
			releaseScreenWakeLock ();
	}

	private void acquireScreenWakeLock ()
	{
		MLog.i (TAG, "---------------> acquire lock");
		// Only one lock is held at a time, so repeated calls never stack acquisitions.
		if (_screenLock == null) {
			PowerManager pm = (PowerManager) getSystemService (Context.POWER_SERVICE);
			_screenLock = pm.newWakeLock (PowerManager.SCREEN_BRIGHT_WAKE_LOCK, BookmarkTabActivity.class.getName ());
			_screenLock.acquire ();
		}
	}

	private void releaseScreenWakeLock ()
	{
		MLog.i (TAG, "---------------> release lock");
		if (_screenLock != null) {
			_screenLock.release ();
			// Cleared so a later acquire creates a fresh lock and a second release does nothing.
			_screenLock = null;
		}
	}

	// ----------------- Overrides ------------------------------

	@Override
	public void onConfigurationChanged (Configuration config)
	{
		super.onConfigurationChanged (config);
	}
}
