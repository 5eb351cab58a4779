/*
 * Shows a web page inside a toolbar panel, using a WebView borrowed from WebViewPool under this
 * extension's name, and only for a user logged in through the helper returned by
 * context.getFbHelper(). init builds the button and the empty panel. When the pool creates a view,
 * onCreated adds it to the panel and configures it; onDestroyed takes it out again. load formats
 * the configured URL with the login token and id. toggle makes the user log in before the panel
 * opens, and show reloads the page once it is older than the refresh interval.
 */
package com.ralrara.browser.toolbar;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.facebook.android.FbHelper;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

import java.lang.reflect.Method;

public class FireplaceExt extends WebMenuExtension implements FbEventListener, WebViewPool.WebViewListener {

	private static final String TAG = FireplaceExt.class.getName();

	public FireplaceExt(MainActivity context, ExtensionConfig extensionConfig) {
		super(context, extensionConfig);
		MLog.enable(TAG);
	}

	@Override
	void init() {
		button = (HLTouchText)LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_fireplace_button, null);
		button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
		button.setDisabledImage(extensionConfig.getButtonImage());
		button.setSelectedImage(extensionConfig.getButtonImage(), context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);
		view = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_fireplace_view, null);
		setLoadOnClick(true);
	}

	@Override
	public WebView getWebView() {
		// Asks the pool again on every call rather than caching, and passes this as the listener,
		// so the view is always the one the pool currently holds for this extension name.
		webView = WebViewPool.getInstance().get(extensionConfig.getName(), context, this);
		return webView;
	}

	private void initializeWebView(final WebView webView) {
		RelativeLayout.LayoutParams params = 
		    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The margin is dip(5) on each side, so the page sits inset inside the panel that was
		// inflated in init.
		params.setMargins(dip(5), dip(5), dip(5), dip(5));
		((ViewGroup)view).addView(webView, params);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(extensionConfig.getUserAgentString());
		applyHTML5Settings(webView.getSettings());
		// While a page loads, the WebView is hidden and the panel's progress bar is shown;
		// onPageFinished reverses both.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				view.setVisibility(View.GONE);
				FireplaceExt.this.view.findViewById(ResourceMappings.id.progressBar).setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.setVisibility(View.VISIBLE);
				FireplaceExt.this.view.findViewById(ResourceMappings.id.progressBar).setVisibility(View.GONE);
				try {
					view.requestFocus();
				} catch (Exception e) {}
				FlurryHelper.logEvent("PAGE_LOAD_WITHIN_" + extensionConfig.getName().toUpperCase() + "_BUBBLE");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isLoadingOverridden;
				// URLs accepted by shouldOpenInTab open in a new main browser tab, and returning
				// true keeps the panel on its current page; any other URL falls through to the
				// default handling.
				if(shouldOpenInTab(url)) {
					FlurryHelper.logEvent("PAGE_LOAD_FROM_FIREPLACE");
					context.loadInNewTab(url);
					isLoadingOverridden = true;
				} else {
					isLoadingOverridden = super.shouldOverrideUrlLoading(view, url);
				}
				return isLoadingOverridden;
			}
		});
		webView.setWebChromeClient(new WebChromeClientImpl());
		webView.setInitialScale(Preferences.getInstance().getInitialScale());
		// Starts hidden; the first onPageFinished makes it visible.
		webView.setVisibility(View.GONE);
		try {
			// getMethod throws NoSuchMethodException where the platform lacks setLayerType, and
			// the empty catch ignores that, so software layering is applied only where the method
			// exists.
			final Method setLayerMethod = webView.getClass().getMethod("setLayerType",int.class,Paint.class);
			if(setLayerMethod != null) {
				setLayerMethod.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch(Exception e) {}
	}

	@Override
	protected void show(boolean isAuto) {
		webView = getWebView();
		// The age is measured from lastAccessedTime, which onCreated, show and a successful login
		// all reset.
		long currTime = System.currentTimeMillis();
		// reload when the webview is at least 12 hours old
		if(currTime - lastAccessedTime >= Configurations.AUTO_REFRESH_INTERVAL) {
			MLog.i(TAG, extensionConfig.getName() + " webview is " + (currTime - lastAccessedTime) + " ms old. Reloading it.");
			webView.reload();
		}
		// Stamped after the check, so a reload happens at most once per stale interval and never
		// on two shows in a row.
		lastAccessedTime = System.currentTimeMillis();
		super.show(isAuto);
	}

	@Override
	public void resume() {
		super.resume();
	}
	
	@Override
	public void load() {
		super.load();
		// Without a login nothing is loaded. Clearing the history first means back navigation in
		// the panel cannot return to a page from an earlier load.
		if (context.getFbHelper().isLoggedIn()) {
		 	getWebView().clearHistory();
			// The configured URL needs two format specifiers, filled in order with the access
			// token and then the id.
			getWebView().loadUrl(String.format(extensionConfig.getUrl(), context.getFbHelper().getAccessToken(), context.getFbHelper().getId()));
		}
	}

	@Override
	public void onConfigurationChanged(boolean isLarge) {
		super.onConfigurationChanged(isLarge);

		// Example: screenWidth 720 and density 2 give width 360 and height 1280*1.5/2 = 960, so a
		// large screen gets 300 x 480 and any other screen gets 360 x 480.
		int width = (int) (this.screenWidth/this.density);
		int height = (int) (this.screenHeight*1.5/this.density);

		if (isLarge) {
			setLayoutParams((int) (width/1.2), height/2);
		}
		else {
			setLayoutParams(width, height/2);
		}
	}

	@Override
	public void toggle(final boolean isAuto){
		if(context.getFbHelper().isLoggedIn()){
			super.toggle(isAuto);
		} else {
			// Opens the panel only after a login succeeds, on the UI thread. Resetting
			// lastAccessedTime stops show from reloading straight away, and FireplaceExt.super
			// skips this override's login check.
			context.getFbHelper().doLogin(new FbHelper.LoginListener() {
				@Override
				public void onLoginSuccess() {
					context.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							lastAccessedTime = System.currentTimeMillis();
							FireplaceExt.super.toggle(isAuto);
						}
					});
				}
			});
		}
	}

	@Override
	public void onLogin(String value) {
		// Called off the UI thread, so load is posted to the UI thread because it touches the
		// WebView.
		context.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				load();
			}
		});
	}

	@Override
	public void onLogOut() {
	}
	
	@Override
	protected String getClickEventId() {
		return "FIREPLACE_BUTTON_PRESSED"; 
	}

	@Override
	public void onCreated(WebView webView) {
		this.webView = webView;
		initializeWebView(webView);
		lastAccessedTime = System.currentTimeMillis();
	}

	@Override
	public void onDestroyed(WebView webView) {
		((ViewGroup)view).removeView(webView);
		// Clearing the field lets the next getWebView fetch a new view from the pool.
		this.webView = null;
	}
}
