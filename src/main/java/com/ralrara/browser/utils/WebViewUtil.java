package com.ralrara.browser.utils;

import android.content.Context;
import android.provider.Browser;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.ralrara.browser.core.MWebView;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.MultiTouchHandler;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.core.ZoomController;
import com.ralrara.browser.core.historybookmark.BrowserBookmarksAdapter;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewUtil {
	private static final String TAG = "WebViewUtil";
	/**
	 * Set by init; applyHTML5Settings, clearPasswords, clearHistory and applyTouchAndZoomSettings
	 * all read it, so init must run before any of them.
	 */
	private static Main _main;
	
	public static void init(Main main) {
		_main = main;
	}
	
	/**
	 * Enables geolocation and the HTML 5 storage features through reflection.
	 */
	public static void applyHTML5Settings(WebSettings _settings) {
		// The setters run in order inside one try; apart from the app-cache and workers setters, which
		// may be missing, the first lookup or call that throws skips every setting after it. A null _main
		// fails here too, losing only the three path settings.
		try {
			Class<WebSettings> _settingClass = WebSettings.class;

			Method method = _settingClass.getDeclaredMethod("setGeolocationEnabled", boolean.class);
			method.invoke(_settings, true);

			// HTML 5 API flags
			try {
				method = _settingClass.getDeclaredMethod("setAppCacheEnabled", boolean.class);
				method.invoke(_settings, true);
			} catch (Exception e) {
			}

			method = _settingClass.getDeclaredMethod("setDatabaseEnabled", boolean.class);
			method.invoke(_settings, true);

			method = _settingClass.getDeclaredMethod("setDomStorageEnabled", boolean.class);
			method.invoke(_settings, true);

			try {
				method = _settingClass.getDeclaredMethod("setWorkersEnabled", boolean.class);
				method.invoke(_settings, true);
			} catch (Exception e) {
			}

			try {
				method = _settingClass.getDeclaredMethod("setAppCacheMaxSize", long.class);
				// Long.MAX_VALUE puts no size cap on the application cache.
				method.invoke(_settings, Long.MAX_VALUE);

				method = _settingClass.getDeclaredMethod("setAppCachePath", String.class);
				method.invoke(_settings, _main.getDir("appcache", Context.MODE_PRIVATE).getPath());
			} catch (Exception e) {
			}

			method = _settingClass.getDeclaredMethod("setDatabasePath", String.class);
			method.invoke(_settings, _main.getDir("databases", Context.MODE_PRIVATE).getPath());

			method = _settingClass.getDeclaredMethod("setGeolocationDatabasePath", String.class);
			method.invoke(_settings, _main.getDir("geolocation", Context.MODE_PRIVATE).getPath());

		} catch (Exception e) {
			MLog.e(TAG, "applyHTML5Settings", e);
		}
	}
	
	/**
	 * Clears the location access.
	 */
	public static void clearLocationAccess() {
		Class geolocationPermission;

		// getInstance is static, so the receiver passed to invoke is ignored. Failures are printed
		// and not rethrown, leaving stored permissions in place.
		try {
			geolocationPermission = Class.forName("android.webkit.GeolocationPermissions");
			Method invokeMethod = geolocationPermission.getMethod("getInstance");
			Object obj = invokeMethod.invoke(geolocationPermission);
			invokeMethod = geolocationPermission.getMethod("clearAll");
			invokeMethod.invoke(obj);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the webview cache.
	 */
	public static void clearCache(WebView _webView) {
		// Clear the cache
		_webView.clearCache(true);
		// Hosts without the WebView's icon database (Robolectric) throw here: logged below.
		try {
			WebIconDatabase.getInstance().removeAllIcons();
		} catch (RuntimeException e) {
			MLog.e(TAG, "clearCache", e);
		}
	}
	
	/**
	 * Clears the form data
	 */
	public static void clearFormData(WebView _webView) {
		_webView.clearFormData();
	}
	
	public static void clearPasswords() {
		WebViewDatabase.getInstance(_main).clearUsernamePassword();
		WebViewDatabase.getInstance(_main).clearHttpAuthUsernamePassword();
	}
	
	/**
	 * Clears the history.
	 */
	public static void clearHistory(WebView _webView) {
		// Delete all history
		_webView.clearHistory();
		
		BrowserBookmarksAdapter.clearHistory(_main.getContentResolver());
	}
	
	/**
	 * Hides the zoom controller.
	 */
	public static void disableZoomController(WebView _webView) {
		// A missing method shows up as NoSuchMethodException rather than a null result, so the
		// catch below, not the null check, is what leaves zoom unchanged.
		try {
			// Hide the standard android zoom buttons on newer OS versions
			if (DeviceInfoUtil.getOsVersionNumber() > 6) {
				
				Method m = _webView.getClass().getMethod("getZoomButtonsController", (Class[]) null);

				if (m != null) {
					Class<?> zoomButtonController = Class.forName("android.widget.ZoomButtonsController");
					Object zoomBCObj = m.invoke(_webView, (Object[]) null);

					m = zoomButtonController.getMethod("setVisible", boolean.class);

					m.invoke(zoomBCObj, false);
				}
			}
			// Otherwise turn off the ralrara zoom controller
			else {
				ZoomController.disable();
			}
		} catch (Exception e) {
			// Just fall back on default Android zoom
		}
	}
	
	/**
	 * Shows the zoom controller.
	 */
	public static void enableZoomController(WebView _webView) {
		try {
			// Show the standard android zoom buttons on newer OS versions
			if (DeviceInfoUtil.getOsVersionNumber() > 6) {
				
				Method m = _webView.getClass().getMethod("getZoomButtonsController", (Class[]) null);

				if (m != null) {
					Class<?> zoomButtonController = Class.forName("android.widget.ZoomButtonsController");
					Object zoomBCObj = m.invoke(_webView, (Object[]) null);

					m = zoomButtonController.getMethod("setVisible", boolean.class);

					m.invoke(zoomBCObj, true);
				}
			}
			// Otherwise turn on the ralrara zoom controller
			else {
				ZoomController.enable();
			}
		} catch (Exception e) {
			// Just fall back on default Android zoom
		}
	}
	
	/**
	 * Hides the zoom controls of the standard zoom buttons controller.
	 */
	public static void hideZoomController(WebView _webView) {
		// Does nothing at version 6 or below, or when standard zoom is off.
		try {
			// Only applies on newer OS versions when standard zoom is selected
			if (DeviceInfoUtil.getOsVersionNumber() > 6 && PreferencesSettings.getInstance().isStandardZoom()) {
				
				Method m = _webView.getClass().getMethod("getZoomButtonsController", (Class[]) null);

				if (m != null) {
					Class<?> zoomButtonController = Class.forName("android.widget.ZoomButtonsController");
					Object zoomBCObj = m.invoke(_webView, (Object[]) null);

					m = zoomButtonController.getMethod("getZoomControls", (Class[]) null);

					View v = (View) m.invoke(zoomBCObj, (Object[]) null);

					// A null controls view throws here and is swallowed by the catch.
					v.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			// Just fall back on default Android zoom
		}
	}
	
	/**
	 * Applies the touch and zoom settings to the web view.
	 */
	public static void applyTouchAndZoomSettings(WebView _webView) {
		// Enable quick selection where supported.
		try {
			// getDeclaredMethod sees only methods declared on the runtime settings class itself,
			// not inherited ones.
			Method m = _webView.getSettings().getClass().getDeclaredMethod("setEnableQuickSelection", boolean.class);

			if (m != null) {
				m.invoke(_webView.getSettings(), true);
			}
		} catch (Exception e) {
		}

		// Turn on built in zoom controls.
		if (DeviceInfoUtil.getOsVersionNumber() > 6) {
			_webView.getSettings().setBuiltInZoomControls(true);

			try {
				Method m = _webView.getClass().getMethod("enableMultiTouch", (Class[]) null);

				if (m != null) {
					m.invoke(_webView, (Object[]) null);
				}
			} catch (Exception e) {
			}

			// Disable multi-touch text reflow.
			try {
				Method m = _webView.getClass().getMethod("enableMultiTouchTextRelow", boolean.class);

				if (m != null) {
					m.invoke(_webView, false);
				}
			} catch (Exception e) {
			}
		}

		// We set our own controls if the built in controls are turned off
		if (!_webView.getSettings().getBuiltInZoomControls()) {
			// Add touch event handler into the web view.
			try {
				// The cast throws for a WebView that is not an MWebView; the catch then leaves the
				// view without a touch handler.
				MultiTouchHandler mTouchHandler = new MultiTouchHandler(_main);
				((MWebView) _webView).addTouchHandler(mTouchHandler);
			} catch (Exception e) {
			}
		}

		// Built in controls enabled.
		else {
			try {
				Method m = _webView.getClass().getMethod("setIsCacheDrawBitmap", boolean.class);

				if (m != null) {
					m.invoke(_webView, false);
				}
			} catch (Exception e) {
			}

			try {
				Method m = _webView.getClass().getMethod("enableSmartZoom", (Class[]) null);

				if (m != null) {
					m.invoke(_webView, (Object[]) null);
				}
			} catch (Exception e) {
			}
		}

		// Enable zoom controller settings specified from preferences.
		if (PreferencesSettings.getInstance().isStandardZoom() == false) {
			disableZoomController(_webView);
		} else {
			enableZoomController(_webView);
		}
	}
	
	/**
	 * Calls onPause on the web view through reflection.
	 */
	public static void pauseWebView(WebView webView){
		
		// A null view is ignored, and a missing or failing onPause is silently skipped.
		if (webView != null) {
			try {
				Method m = webView.getClass().getMethod("onPause", (Class[]) null);

				if (m != null) {
					m.invoke(webView, (Object[]) null);
				}
			} catch (Exception e) {
			}			
		}
	}
	
	/**
	 * Calls onResume on the web view through reflection.
	 */
	public static void resumeWebView(WebView webView){
		if (webView != null) {
			try {
				Method m = webView.getClass().getMethod("onResume", (Class[]) null);

				if (m != null) {
					m.invoke(webView, (Object[]) null);
				}
			} catch (Exception e) {
			}			
		}		
	}
}
