/*
 * Toolbar extension driven by ExtensionConfig that either runs a bookmarklet in the main browser
 * WebView or shows a page in a bubble with its own WebView. For bubbles, getWebView takes the
 * WebView from WebViewPool, which calls onCreated and onDestroyed to attach it, restore the last
 * URL and stamp the access time. show resumes the page and reloads it when stale, hide and pause
 * pause it, and links to another host than the configured URL open in a new tab. HTML5 settings,
 * pause, resume and layer type go through reflection, and any method that is not found is skipped
 * without error.
 */
package com.ralrara.browser.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralrara.browser.core.GeolocationPermissionsController;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class WebExtension extends MenuExtension implements WebViewPool.WebViewListener {

	private static final String TAG = WebExtension.class.getName();
	/**
	 * Holds the pooled WebView or the one built in init; null after onDestroyed until getWebView
	 * runs again.
	 */
	private WebView webView;
	private String lastUrl;
	/**
	 * Milliseconds of the last show or creation, compared with AUTO_REFRESH_INTERVAL to decide
	 * whether to reload.
	 */
	private long lastAccessedTime;
	/**
	 * When true, every getWebView goes through WebViewPool; when false, init builds one WebView
	 * that the extension keeps.
	 */
	private boolean isDestroyable = true;

	/**
	 * Set in init from the config type; a bookmarklet has no bubble view and no WebView of its
	 * own.
	 */
	private boolean isBookmarklet;

	public WebExtension(MainActivity context, ExtensionConfig config) {
		super(context, config);
		MLog.enable(TAG);
	}

	@Override
	void init() {
		MLog.i(TAG, "Creating web extension from: ", extensionConfig);
		button = (HLTouchText) LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_webext_button, null);
		button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
		button.setDisabledImage(extensionConfig.getButtonImage());
		button.setSelectedImage(extensionConfig.getButtonImage(), 
				context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);
		isBookmarklet = extensionConfig.getType().equalsIgnoreCase("bookmarklet");
		if (!isBookmarklet) {
			view = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_webext_view, null);

			// Returning true consumes every touch on the bubble background, so it does not reach
			// views underneath.
			view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			if(!isDestroyable){
				WebView webView = new WebView(context);
				onCreated(webView);
			}
		}

	}

	public WebView getWebView() {
		if(isDestroyable){
			webView = WebViewPool.getInstance().get(extensionConfig.getName(), context, this);
		}
		return webView;
	}

	private void initializeWebView(WebView webView) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dip(5), dip(5), dip(5), dip(5));
		ViewGroup vg = (ViewGroup) view;
		vg.addView(webView, params);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setInitialScale(Preferences.getInstance().getInitialScale());
		webView.getSettings().setUserAgentString(extensionConfig.getUserAgentString());
		applyHTML5Settings(webView.getSettings());

		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				MLog.i(TAG, "Page started: " , url);
				view.setVisibility(View.GONE);
				// The progress bar is looked up in the bubble view on each page start and finish.
				View progressBar = WebExtension.this.view.findViewById(ResourceMappings.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.setVisibility(View.VISIBLE);
				WebExtension.this.view.findViewById(ResourceMappings.id.progressBar).setVisibility(View.GONE);
				try {
					view.requestFocus();
				} catch (Exception e) {}
				FlurryHelper.logEvent("PAGE_LOAD_WITHIN_" + extensionConfig.getName().toUpperCase() + "_BUBBLE");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				MLog.i(TAG, "Page about to load: " , url);
				boolean loaded = false;
				// A different host opens in a browser tab, and returning true keeps the bubble
				// from loading it; the same host gets the default WebViewClient handling.
				if(shouldOpenInTab(url)){
					FlurryHelper.logEvent(extensionConfig.getName() + " Opened");
					context.loadInNewTab(url);
					loaded = true;
				} else {
					loaded = super.shouldOverrideUrlLoading(view, url);
				}
				return loaded;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// If anything fails, for example the context is not a Main, the exception is
				// swallowed and the callback is never answered.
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
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				context.getWebStorageListener().onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
			}

			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				context.getWebStorageListener().onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				context.openFileChooser(uploadMsg);
			}
		});

		try {
			// setLayerType is looked up by reflection so this also runs where it does not exist;
			// when found, the WebView is drawn in software.
			final Method m = webView.getClass().getMethod("setLayerType", int.class, Paint.class);
			if (m != null) {
				m.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {}
	}

	@Override
	protected void show(boolean triggeredByConfigChange) {

		if (isBookmarklet) {
			MLog.i(TAG, extensionConfig.getUrl());
			// The bookmarklet URL runs in the main browser WebView. The button is highlighted for
			// 500 ms and the click is logged here, because no bubble opens.
			selectButton();
			context.getWebView().loadUrl(extensionConfig.getUrl());
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					deselectButton();
				}
			}, 500);
			logClickEvent();
		} else {
			// An existing page, either current or remembered in lastUrl, is reloaded only when
			// stale. When the WebView has no URL and none was saved, load() opens the configured
			// URL.
			webView = getWebView();
			super.show(triggeredByConfigChange);
			resumeWebView(webView);
			if (lastUrl != null || webView.getUrl() != null) {
				long t = System.currentTimeMillis();
				if(t-lastAccessedTime >= Configurations.AUTO_REFRESH_INTERVAL){
					MLog.i(TAG, extensionConfig.getName() + " webview is " + (t-lastAccessedTime) + " ms old. Reloading it.");
					webView.reload();
				}
			} else {
				load();
			}
			webView.setVisibility(View.VISIBLE);
			lastAccessedTime = System.currentTimeMillis();
		}
	}
	
	@Override
	protected void hide() {
		super.hide();
		// Hiding also pauses the WebView; show resumes it.
		if(!isBookmarklet && webView != null) {
			webView.setVisibility(View.GONE);
			pauseWebView(webView);
		}
	}

	@Override
	public void pause() {
		if(!isBookmarklet && webView != null) {
			pauseWebView(webView);
		}
	}
	
	@Override
	public void resume() {
		if(!isBookmarklet && webView != null) {
			resumeWebView(webView);
		}
	}
	
	@Override
	public void load() {
		// Loads the configured URL into the current webView, which show has fetched just before
		// calling this.
		super.load();
		if(!isBookmarklet) {
			webView.loadUrl(extensionConfig.getUrl());
		}
	}
	
	@Override
	public void onConfigurationChanged(boolean isLandscape) {
		super.onConfigurationChanged(isLandscape);
		if (!isBookmarklet) {
			// Same bubble sizing as the portal extension: width divided by 1.2 in landscape, and
			// height half of 1.5 times the screen height over density.
			int bubbleWidth = (int) (screenWidth / density);
	        int bubbleHeight = (int) (screenHeight * 1.5/ density);
	        if(isLandscape){
	        	setLayoutParams((int) (bubbleWidth/1.2), bubbleHeight / 2);
	        } else {
	        	setLayoutParams(bubbleWidth, bubbleHeight / 2);
	        }
		}
	}

	/**
	 * Returns an empty string when java.net.URL cannot parse the text, for example a bare host
	 * with no scheme.
	 */
	protected String getHostName(String url) {
		String hostName = "";
		try {
			URL u = new URL(url);
			hostName = u.getHost();
		} catch (MalformedURLException e) {}
		return hostName;
	}

	/**
	 * Each setter goes through invokeSetting, so a setter this WebSettings lacks is skipped
	 * without stopping the rest. Cache, database and geolocation data go to private app
	 * directories, and the app cache size is capped only at Long.MAX_VALUE.
	 */
	public void applyHTML5Settings(WebSettings settings) {
		try {
			Class<WebSettings> settingClass = WebSettings.class;
			invokeSetting(settings, settingClass, "setGeolocationEnabled", boolean.class, true);
			invokeSetting(settings, settingClass, "setAppCacheEnabled", boolean.class, true);
			invokeSetting(settings, settingClass, "setDatabaseEnabled", boolean.class, true);
			invokeSetting(settings, settingClass, "setDomStorageEnabled", boolean.class, true);
			invokeSetting(settings, settingClass, "setWorkersEnabled", boolean.class, true);
			invokeSetting(settings, settingClass, "setAppCacheMaxSize", long.class, Long.MAX_VALUE);
			invokeSetting(settings, settingClass, "setAppCachePath", String.class, context.getDir("appcache", Context.MODE_PRIVATE).getPath());
			invokeSetting(settings, settingClass, "setDatabasePath", String.class, context.getDir("databases", Context.MODE_PRIVATE).getPath());
			invokeSetting(settings, settingClass, "setGeolocationDatabasePath", String.class, context.getDir("geolocation", Context.MODE_PRIVATE).getPath() );
			
		} catch (Exception e) {}
	}

	/**
	 * getDeclaredMethod finds only methods declared on WebSettings itself, not inherited ones; any
	 * lookup or call failure is ignored.
	 */
	private static void invokeSetting(WebSettings settings, Class<WebSettings> settingClass, String name, Class<?> type, Object value) {
		try {
			Method method = settingClass.getDeclaredMethod(name, type);
			method.invoke(settings, value);
		} catch (Exception e) {}
	}

	/**
	 * Calls the WebView's onPause by reflection; a null WebView or a missing method does nothing.
	 */
	public static void pauseWebView(WebView webView) {
		if (webView != null) {
			try {
				final Method m = webView.getClass().getMethod("onPause", (Class<?>[]) null);
				if (m != null) m.invoke(webView, (Object[]) null);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Reflective counterpart of pauseWebView, calling onResume under the same null and
	 * missing-method rules.
	 */
	public static void resumeWebView(WebView webView) {
		if (webView != null) {
			try {
				final Method m = webView.getClass().getMethod("onResume", (Class<?>[]) null);
				if (m != null) m.invoke(webView, (Object[]) null);
			} catch (Exception e) {}
		}
	}
	
	protected boolean shouldOpenInTab(String url) {
		String mainUrlHost = getHostName(extensionConfig.getUrl());
		String urlHost = getHostName(url);
		return !mainUrlHost.equalsIgnoreCase(urlHost);
	}

	@Override
	protected String getClickEventId() {
		return extensionConfig.getName().toUpperCase() + "_BUTTON_PRESSED";
	}

	/**
	 * Loads only lastUrl. With nothing saved, no page is loaded here, and show then calls load()
	 * because getUrl is null.
	 */
	public void onCreated(WebView webView) {
		this.webView = webView;
		initializeWebView(webView);
		if (lastUrl != null) {
			webView.loadUrl(lastUrl);
		}
		lastAccessedTime = System.currentTimeMillis();
	}

	/**
	 * Detaches the WebView and saves its URL for the next onCreated; webView is null until
	 * getWebView is called again.
	 */
	public void onDestroyed(WebView webView) {
		ViewGroup vg = (ViewGroup) view;
		vg.removeView(webView);
		lastUrl = webView.getUrl();
		this.webView = null;
	}

}
