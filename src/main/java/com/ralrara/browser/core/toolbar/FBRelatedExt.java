package com.ralrara.browser.core.toolbar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.FbHelper;
import com.ralrara.browser.R;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.widget.HLTouchText;

/**
 * Extension for showing facebook related urls
 *
 */
public class FBRelatedExt extends WebMenuExtension implements FbEventListener {
	
	/**
	 * Width sent as the w parameter of fbrelated.html; reload replaces it on each configuration
	 * change.
	 */
	private int fbRelatedWidth = 265;
	
	public FBRelatedExt(Main context) {
		super(context);
	}

	@Override
	int init() {
		button = (HLTouchText)LayoutInflater.from(context).inflate(R.layout.menubar_fbrelated_button, null);
		view = LayoutInflater.from(context).inflate(R.layout.menubar_fbrelated_view, null);

		button.setImageAndText(context.getResources().getDrawable(R.drawable.ic_menu_related_on), "");
		button.setDisabledImage(context.getResources().getDrawable(R.drawable.ic_menu_related_on));
		button.setSelectedImage(context.getResources().getDrawable(R.drawable.ic_menu_related_on), context.getResources().getDrawable(R.drawable.ic_menu_highlight), Color.WHITE);
		webView = (WebView)view.findViewById(R.id.fbrelated_webview);
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new FBWebviewClient());
		webView.setInitialScale(PreferencesSettings.getInstance().getInitialScale());
		webView.setVisibility(View.GONE);
		
		return R.id.menubar_fbrelated;
	}
	
	@Override
	protected void show(boolean isAuto) {
		super.show(isAuto);
		// Refreshes only while the main page is still loading; otherwise the panel keeps what the
		// last onPageLoadFinish or onTabChanged load produced.
		if (context.getWebView().isLoading()) {
			load(context.getPageURL());
		}
	}

	@Override
	public void load() {
		super.load();
		String url = "";
		if (context.getWebView() != null) {
			url = context.getPageURL();	
		}
		load(url);
	}	
	
	@Override
	public void onPageLoadFinish(String url) {
		super.onPageLoadFinish(url);
		load(url);
	}
	
	@Override
	public void onTabChanged(String url) {
		super.onTabChanged(url);
		load(url);
	}
	
	
	@Override
	public void onConfigurationChanged(boolean isLandscape) {
		super.onConfigurationChanged(isLandscape);
		int reducedWidth = (int) ((screenWidth / density));
		// Panel height is reducedHeight / 2, that is 0.75 × screenHeight / density: screenHeight
		// 1280 at density 2.0 gives 960, so 480. With screenWidth 720, portrait sets width 360 and
		// reloads at 318 (360 / 1.13). Landscape sets 240 and reloads at 212.
		int reducedHeight = (int) ((screenHeight * 1.5 / density));
		
		if (isLandscape) {
			reducedWidth = (int) (reducedWidth / 1.5);
			setLayoutParams(reducedWidth, reducedHeight / 2);
			reload((int) (reducedWidth / 1.13));
		} else {
			setLayoutParams(reducedWidth, reducedHeight / 2);
			reload((int) (reducedWidth / 1.13));
		}
	}
	
	private class FBWebviewClient extends WebViewClient {
		
		View progressBar;
		
		public FBWebviewClient() {
			if (view != null) {
				progressBar = view.findViewById(R.id.progressBar);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			view.setVisibility(View.GONE);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);			
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.setVisibility(View.VISIBLE);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);			
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out.println("************ " + url);
			boolean rv = false;
			// Non-http schemes such as https keep the default handling; every http link is
			// consumed here, either by the login flow or by a new tab.
			if (url.startsWith("http://")) {
				if (url.startsWith("http://www.facebook.com/connect/uiserver.php")) {
					toggle(false);
					context.getFbHelper().doLoginToWww(url, new FbHelper.LoginListener() {
						@Override
						public void onLoginSuccess() {
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									webView.reload();
									toggle(false);
								}
							});						
						}
					});
					rv = true;
				} else {
					// The link is logged as an analytics event before it opens in a new tab of the
					// main browser.
					FlurryHelper.logEvent("PAGE_LOAD_FROM_POPULAR");
					context.loadInNewTab(url);
					rv = true;			
				}
			} else {
				rv = super.shouldOverrideUrlLoading(view, url);
			}
			return rv;
		}
	
	}
	
	private void load(String url) {
		if (url == null) {
			url = "";
		}
		webView.clearHistory();
		// Mobile hosts are rewritten to www before encoding. Only the leading prefix is
		// replaced.
		if (url.startsWith("http://m.")) {
			url = "http://www." + url.substring("http://m.".length());
		} else if (url.startsWith("https://m.")) {
			url = "https://www." + url.substring("https://m.".length());
		}
		String relatedUrl = String.format("file:///android_asset/fbrelated.html?site=%s&w=%s&h=%s", Uri.encode(url), fbRelatedWidth, 600);
		webView.loadUrl(relatedUrl);
	}
	
	private void reload(int width) {
		// Goes through load(), which also calls super.load() and re-reads the current page URL, or
		// uses an empty URL when there is no main web view.
		fbRelatedWidth = width;
		load();
	}
	
	@Override
	public void onLogin(String pageUrl) {
		load(pageUrl);
	}
	
	@Override
	public void onLogOut() {
	}
	
	@Override
	protected String getClickEventId() {
		return "POPULAR_BUTTON_PRESSED";
	}

}
