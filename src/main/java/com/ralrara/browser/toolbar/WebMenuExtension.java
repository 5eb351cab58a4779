/*
 * Base class for menu extensions that show their content in a WebView. show() resumes the view
 * and, when loadOnClick is set, loads a page the first time it is shown; hide() and pause() pause
 * it. The inner chrome client passes geolocation prompts, storage quota events and file chooser
 * requests to the hosting activity. WebView and WebSettings methods are called by reflection, so
 * methods that a platform lacks are skipped silently. webView must be assigned before show() runs,
 * because show() uses it without a null check.
 */
package com.ralrara.browser.toolbar;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.ralrara.browser.core.GeolocationPermissionsController;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.MainActivity;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class WebMenuExtension extends MenuExtension {

	/**
	 * Wall-clock timestamp in milliseconds, set when the extension is constructed.
	 */
	protected long lastAccessedTime;
	protected WebView webView;
	/**
	 * When true, show() calls load() if the view has no page yet, so loading waits until the
	 * extension is first displayed.
	 */
	protected boolean loadOnClick;

	public WebMenuExtension(MainActivity context, ExtensionConfig extension) {
		super(context, extension);

		lastAccessedTime = System.currentTimeMillis();

	}

	public WebView getWebView() {
		return webView;
	}

	@Override
	protected void show(boolean reset) {
		super.show(reset);
		//Resume the webview; if it has no page yet and loadOnClick is set, load it
		resumeWebView(webView);
		// getUrl() stays null until a page has been loaded, so this loads at most once; later
		// shows keep the page already there.
		if (loadOnClick && (webView.getUrl() == null)) {
			load();
		}
		webView.setVisibility(View.VISIBLE);	
	}

	@Override
	protected void hide() {
		super.hide();
		// hide() may run before a view exists, so a null webView is tolerated here.
		if (webView != null) {
			webView.setVisibility(View.GONE);
			pauseWebView(webView);
		}
	}

	@Override
	public void pause() {
		if (webView != null) {
			pauseWebView(webView);
		}
	}

	@Override
	public void resume() {
		if (webView != null) {
			resumeWebView(webView);
		}
	}

	public void setLoadOnClick(boolean load) {
		loadOnClick = load;
	}

	protected String getHostName(String url) {
		String host = "";
		try {
			URL Url = new URL(url);
			host = Url.getHost();
		} catch (MalformedURLException e1) {
			// just in case
		}
		return host;
	}

	/**
	 * Turns on geolocation, app cache, database, DOM storage and workers, removes the app cache
	 * size limit, and points each store at a private app directory that getDir creates on demand.
	 */
	public void applyHTML5Settings(WebSettings _settings) {
		applySetting(_settings, "setGeolocationEnabled", boolean.class, true);
		applySetting(_settings, "setAppCacheEnabled", boolean.class, true);
		applySetting(_settings, "setDatabaseEnabled", boolean.class, true);
		applySetting(_settings, "setDomStorageEnabled", boolean.class, true);
		applySetting(_settings, "setWorkersEnabled", boolean.class, true);
		applySetting(_settings, "setAppCacheMaxSize", long.class, Long.MAX_VALUE);
		applySetting(_settings, "setAppCachePath", String.class,
				context.getDir("appcache", Context.MODE_PRIVATE).getPath());
		applySetting(_settings, "setDatabasePath", String.class,
				context.getDir("databases", Context.MODE_PRIVATE).getPath());
		applySetting(_settings, "setGeolocationDatabasePath", String.class,
				context.getDir("geolocation", Context.MODE_PRIVATE).getPath());
	}

	/**
	 * Finds a setter taking exactly one parameter of the given type. Primitive types such as
	 * boolean.class must match exactly, and invoke unboxes the value. Any exception, including a
	 * missing method, is swallowed.
	 */
	private void applySetting(WebSettings settings, String name, Class<?> type, Object value) {
		try {
			Method method = WebSettings.class.getDeclaredMethod(name, new Class[] { type });
			method.invoke(settings, value);
		} catch (Exception e) {
			// Settings methods missing on this platform are skipped
		}
	}

	/**
	 * getMethod also finds an inherited public onPause. A null view does nothing, and any failure
	 * is ignored.
	 */
	public static void pauseWebView(WebView wv) {
		if (wv != null) {
			try {
				Method m = wv.getClass().getMethod("onPause", (Class[]) null);
				if (m != null) {
					m.invoke(wv, (Object[]) null);
				}
			} catch (Exception e) {
			}
		}
	}

	public static void resumeWebView(WebView wv) {
		if (wv != null) {
			try {
				Method m = wv.getClass().getMethod("onResume", (Class[]) null);
				if (m != null) {
					m.invoke(wv, (Object[]) null);
				}
			} catch (Exception e) {
			}
		}
	}

	protected boolean shouldOpenInTab(String url) {
		return !getHostName(extensionConfig.getUrl()).equalsIgnoreCase(getHostName(url));
	}
	
	
	protected class WebChromeClientImpl extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				final GeolocationPermissions.Callback callback) {
			// The holder keeps the origin and callback so the controller can answer later. The
			// cast requires context to be a Main, and any exception is swallowed.
			try {
				// The user is asked through the browser's location prompt.
				GeolocationPermissionsController.GeoHolder holder = new GeolocationPermissionsController.GeoHolder();
				holder.origin = origin;
				holder.callback = callback;
				((Main) context).getGeoController().show(holder);
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Sends the quota event, with its updater, to the activity-wide storage listener.
			context.getWebStorageListener().onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
		}
	
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			context.getWebStorageListener().onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
		}

		/**
		 * Passes the upload callback to the activity's file chooser.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			context.openFileChooser(uploadMsg);
		}
	}

}
