package com.ralrara.browser.core.toolbar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.FbHelper;
import com.ralrara.browser.R;
import com.ralrara.browser.core.GeolocationPermissionsController;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.widget.HLTouchText;

/*
 * Facebook status interaction
 * Shows facebook status mobile page
 */
public class FBWallExt extends WebMenuExtension implements FbEventListener {
	
	public FBWallExt(Main context) {
		super(context);
	}

	private static boolean isWallUrl(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		return "http".equalsIgnoreCase(uri.getScheme())
				&& ("touch.facebook.com".equalsIgnoreCase(host) || "www.facebook.com".equalsIgnoreCase(host));
	}

	@Override
	int init() {
		button = (HLTouchText) LayoutInflater.from(context).inflate(R.layout.menubar_fbwall_button, null);
		view = LayoutInflater.from(context).inflate(R.layout.menubar_fbwall_view, null);

		button.setImageAndText(context.getResources().getDrawable(R.drawable.fb_icon), "");
		button.setDisabledImage(context.getResources().getDrawable(R.drawable.fb_icon));
		button.setSelectedImage(context.getResources().getDrawable(R.drawable.fb_icon), context.getResources().getDrawable(R.drawable.ic_menu_highlight), Color.WHITE);
		webView = (WebView)view.findViewById(R.id.fbstatus_webview);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setInitialScale(PreferencesSettings.getInstance().getInitialScale());
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Non-wall loads that reach this point are stopped, the panel steps back to its
				// previous page and hides, and the URL opens in a new tab.
				if (isWallUrl(url)) {
					FBWallExt.this.view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					super.onPageStarted(view, url, favicon);
				} else {				
					view.stopLoading();
					view.goBack();
					hide();
					FlurryHelper.logEvent("PAGE_LOAD_FROM_FB_WALL");
					context.loadInNewTab(url);
				}			
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean rv = false;
				if (isWallUrl(url)) {
					rv = super.shouldOverrideUrlLoading(view, url);
				} else {
					hide();
					FlurryHelper.logEvent("PAGE_LOAD_FROM_FB_WALL");
					context.loadInNewTab(url);
					rv = true;
				}
				return rv;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				FBWallExt.this.view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient(){
		    @Override
		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		    	try {
		    		// Geolocation prompts from the panel are shown by the geo controller, which
		    		// asks the user. Exceptions are only printed.
		    		GeolocationPermissionsController.GeoHolder holder = new GeolocationPermissionsController.GeoHolder();
		    		holder.origin = origin;
		    		holder.callback = callback;
		    		context.getGeoController().show(holder);
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}	    	
		    }
		});
		webView.setVisibility(View.GONE);
		
		return R.id.menubar_fbstatus;
	}
	
	
	@Override
	public void resume() {
		super.resume();
		// Every resume reloads the wall; load itself does nothing while the user is logged out.
		load();
	}

	@Override
	public void load() {
		super.load();
		if (context.getFbHelper().isLoggedIn()) {
			webView.clearHistory();
			// This URL passes isWallUrl, so it stays in the panel.
			webView.loadUrl("http://www.facebook.com");	
		}		
	}
	
	@Override
	public void unload() {
		super.unload();
		// The logout page is on touch.facebook.com, so it passes isWallUrl and loads in the panel
		// rather than in a new tab.
		webView.loadUrl("http://touch.facebook.com/logout.php");
	}
	
	@Override
	public void onConfigurationChanged(boolean isLandscape) {
		super.onConfigurationChanged(isLandscape);
		int reducedWidth = (int) ((screenWidth / density));
		int reducedHeight = (int) ((screenHeight * 1.5 / density));
		
		// Both orientations get the same size: full screen width in dp by 0.75 of screen height in
		// dp, for example 360 by 480 for a 720 by 1280 screen at density 2.0.
		setLayoutParams(reducedWidth, reducedHeight / 2);
	}
	
	@Override
	public void toggle(final boolean isAuto) {
		if (context.getFbHelper().isLoggedIn()) {
			super.toggle(isAuto);
		} else {
			context.getFbHelper().doLogin(new FbHelper.LoginListener() {				
				@Override
				public void onLoginSuccess() {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// FBWallExt.super skips this override's login check; runOnUiThread
							// runs the toggle on the UI thread whichever thread delivers the login
							// callback.
							FBWallExt.super.toggle(isAuto);
						}
					});
				}
			});
		}
	}
	
	@Override
	protected String getClickEventId() {
		return "FB_WALL_BUTTON_PRESSED";
	}
	
	@Override
	public void onLogin(String pageUrl) {
		load();
	}
	
	@Override
	public void onLogOut() {
		webView.loadUrl("http://touch.facebook.com/logout.php");
	}
	
}
