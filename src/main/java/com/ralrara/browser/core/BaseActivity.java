/*
 * Common base for the app's activities. It hides the title bar, tracks landscape orientation and
 * reports real flips to subclasses, and opens and closes an analytics session in onStart and
 * onStop. It also applies the keep-on and status-bar preferences on every resume. A bright screen
 * wake lock is held from onResume to onPause when the keep-on preference is set, or while a
 * subclass asks for it through setKeepScreenOn.
 */
package com.ralrara.browser.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.ralrara.browser.toolbar.Configurations;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

public class BaseActivity extends Activity {
	private static final String TAG = BaseActivity.class.getName();
	protected boolean isPaused;
	protected boolean isLandscape;
	private PowerManager.WakeLock screenLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * For subclasses that want a title bar: call this instead of super.onCreate. It goes straight
	 * to Activity.onCreate and skips the no-title request.
	 */
	protected void onCreateWithTitle(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		MLog.i(TAG, "config changed ", config.orientation);

		boolean isNowLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

		// Fires the hook only on an actual change. For example, portrait to landscape calls
		// onOrientationChanged(true), while a change that stays in landscape calls nothing.
		if (isNowLandscape != isLandscape) {
			isLandscape = isNowLandscape;
			onOrientationChanged(isLandscape);
		}
	}

	protected void onOrientationChanged(boolean _isLandscape) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.startSession(this, Configurations.FLURRY_KEY);
	}

	@Override
	protected void onPause() {
		// Releasing here keeps the lock from outliving the visible activity; onResume takes it
		// again if the preference still asks for it.
		isPaused = true;
		releaseScreenWakeLock();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		isPaused = false;
		if (Preferences.getInstance().isKeepOn()) {
			acquireScreenWakeLock();
		}
		// Re-read on each resume so a status-bar setting changed elsewhere takes effect when the
		// user returns.
		boolean showStatusBar = Preferences.getInstance().isShowStatusBar();

		if (!showStatusBar) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	protected void onStop() {
		FlurryHelper.endSession(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected final void setKeepScreenOn(boolean keepOn) {
		if (keepOn) {
			acquireScreenWakeLock();
		} else {
			releaseScreenWakeLock();
		}
	}

	private void acquireScreenWakeLock() {
		MLog.i(TAG, "---------------> acquire lock");
		// The null check makes repeated calls hold a single lock; releaseScreenWakeLock clears the
		// field so the next call creates a fresh one.
		if (screenLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
			screenLock.acquire();
		}
	}

	private void releaseScreenWakeLock() {
		MLog.i(TAG, "---------------> release lock");
		if (screenLock != null) {
			screenLock.release();
			screenLock = null;
		}
	}
}
