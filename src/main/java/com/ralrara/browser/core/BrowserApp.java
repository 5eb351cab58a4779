/*
 * Holds a string-keyed object map on the Application instance, so values outlive any single
 * activity. Missing keys read as null, and removeFromStore returns the removed value or null.
 */
package com.ralrara.browser.core;

import android.app.Application;

import com.ralrara.browser.utils.MLog;

import java.util.HashMap;

public class BrowserApp extends Application {
	HashMap<String, Object> mStore = new HashMap<String, Object>();

	public void putInStore(String key, Object val) {
		mStore.put(key, val);
	}

	public Object getFromStore(String key) {
		return mStore.get(key);
	}

	public Object removeFromStore(String key) {
		return mStore.remove(key);
	}

	public void clearStore() {
		MLog.i("APP", "clear store");
		mStore.clear();
	}
}
