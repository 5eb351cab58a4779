/*
 * Hosts a two-tab screen, with bookmarks first and history second, where each tab is an embedded
 * activity started with the same intent extras this activity received. A screen wake lock is taken
 * in onCreate and again in onResume when the "keepScreenOn" extra is true, and it is dropped in
 * onPause and onDestroy. A single static IconListenerSet caches favicons by URL and forwards each
 * new icon to the listeners registered with it. When the user switches tabs, the newly shown child
 * activity is told that it has window focus.
 */
package com.ralrara.browser.core;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebIconDatabase;
import android.widget.TabHost;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.MLog;

import java.util.HashMap;
import java.util.Vector;

public class BookmarkTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

    static String BOOKMARKS_TAB = "bookmark";
    static String HISTORY_TAB = "history";
    static final String TAG = "BMTab";
    private boolean _keepScreenOn;
    PowerManager.WakeLock _screenLock;
    private Handler handler;

    /**
     * Creates the shared set lazily, so only the first call asks the browser provider for all
     * icons; later calls return the same set and ignore their argument.
     */
    public static IconListenerSet getIconListenerSet(ContentResolver cr) {
        if (sIconListenerSet == null) {
            sIconListenerSet = new IconListenerSet();
            android.provider.Browser.requestAllIcons(cr, null, sIconListenerSet);
        }
        return sIconListenerSet;
    }

    /**
     * Keeps the most recent bitmap for each URL and passes each arriving icon to every listener
     * registered at that moment; a listener added later gets no replay and must read earlier icons
     * through getFavicon.
     */
    static class IconListenerSet implements WebIconDatabase.IconListener {

        private HashMap<String, Bitmap> mUrlsToIcons;
        private Vector<WebIconDatabase.IconListener> mListeners;

        public IconListenerSet() {
            mUrlsToIcons = new HashMap<String, Bitmap>();
            mListeners = new Vector<WebIconDatabase.IconListener>();
        }

        public void onReceivedIcon(String url, Bitmap icon) {
            // A second icon for the same URL replaces the first in the cache.
            mUrlsToIcons.put(url, icon);
            for (WebIconDatabase.IconListener listener : mListeners) {
                listener.onReceivedIcon(url, icon);
            }
        }

        public void addListener(WebIconDatabase.IconListener listener) {
            mListeners.add(listener);
        }

        public void removeListener(WebIconDatabase.IconListener listener) {
            mListeners.remove(listener);
        }

        /**
         * Returns null for a URL whose icon has not arrived yet.
         */
        public Bitmap getFavicon(String url) {
            return mUrlsToIcons.get(url);
        }
    }
    private static IconListenerSet sIconListenerSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.enable(TAG);
        MLog.i(TAG, "bookmark tabs created");

        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A false isShowStatusBar here means the status bar is hidden through FLAG_FULLSCREEN.
        boolean _fullScreen = PreferencesSettings.getInstance().isShowStatusBar();
        if (!_fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        _keepScreenOn = getIntent().getBooleanExtra("keepScreenOn", false);
        setKeepScreenOn(_keepScreenOn);

        View mainView = getLayoutInflater().inflate(R.layout.tabs, null);
        setContentView(mainView);

        final TabHost tabHost = getTabHost();
        tabHost.setOnTabChangedListener(this);

        final Bundle extras = getIntent().getExtras();
        final Resources resources = getResources();

        Intent bookmarkPage = new Intent(this, BrowserBookmarksPage.class);
        // Both child pages get the caller's extras, so they see the same arguments.
        bookmarkPage.putExtras(extras);
        Intent historyPage = new Intent(this, BrowserHistoryPage.class);
        historyPage.putExtras(extras);

        tabHost.addTab(tabHost.newTabSpec(BOOKMARKS_TAB)
                .setIndicator(resources.getString(R.string.tab_bookmarks), getResources().getDrawable(R.drawable.ic_tab_bookmarks))
                .setContent(bookmarkPage));

        tabHost.addTab(tabHost.newTabSpec(HISTORY_TAB)
                .setIndicator(resources.getString(R.string.tab_history), getResources().getDrawable(R.drawable.ic_tab_history))
                .setContent(historyPage));

        // Index 0 is the bookmarks tab, because it was added first.
        tabHost.setCurrentTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause drops the lock, so it is taken again on every resume.
        if (_keepScreenOn) {
            acquireScreenWakeLock();
        }
        // With the built-in flash player, the current WebView's timers run only while this screen
        // is in the foreground.
        if (Main.hasInBuiltFlashPlayer) {
            WindowListManager.getInstance().getCurrentWebView().resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        releaseScreenWakeLock();
        super.onPause();
        if (Main.hasInBuiltFlashPlayer) {
            WindowListManager.getInstance().getCurrentWebView().pauseTimers();
        }
    }

    @Override
    protected void onDestroy() {
        releaseScreenWakeLock();
        super.onDestroy();
    }

    public void onTabChanged(String tag) {
        // TabHost registers each child activity under its tab tag, and the lookup returns null if
        // that child has not started yet.
        Activity a = this.getLocalActivityManager().getActivity(tag);
        if (a != null) {
            a.onWindowFocusChanged(true);
        }
    }

    private void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            acquireScreenWakeLock();
        } else {
            releaseScreenWakeLock();
        }
    }

    /**
     * A lock is created only when none is held, so repeated calls keep a single lock; release
     * clears the field, so the next call makes a fresh one.
     */
    private void acquireScreenWakeLock() {
        MLog.i(TAG, "---------------> acquire lock");
        if (_screenLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            _screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, BookmarkTabActivity.class.getName());
            _screenLock.acquire();
        }
    }

    private void releaseScreenWakeLock() {
        MLog.i(TAG, "---------------> release lock");
        if (_screenLock != null) {
            _screenLock.release();
            _screenLock = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
