package com.ralrara.browser.core;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base activity that owns the soft keyboard: Main, WebPagePreviewActivity, Find and MWebView show
 * and hide it through these members.
 */
public class IMMApp extends BaseActivity {
	protected static final String TAG = IMMApp.class.getName();

	public InputMethodManager getInputMM() {
		return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Hides the soft keyboard of the window that owns the token. The result is the input method
	 * manager's own answer.
	 */
	public boolean hideSoftKB(IBinder windowToken) {
		if (windowToken == null) {
			return false;
		}
		return getInputMM().hideSoftInputFromWindow(windowToken, 0);
	}

	public boolean hideSoftKB(View v) {
		return v != null && hideSoftKB(v.getWindowToken());
	}

	/**
	 * True only when the focused view is being served by the input method and its keyboard was
	 * hidden now, so a Back press that did this is consumed.
	 */
	public boolean tryHidingSoftKB() {
		View focus = getCurrentFocus();
		if (focus == null || !getInputMM().isActive(focus)) {
			return false;
		}
		return hideSoftKB(focus.getWindowToken());
	}
}
