package com.ralrara.browser.core.toolbar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.android.FbHelper;
import com.ralrara.browser.R;
import com.ralrara.browser.core.Constants;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.widget.HLTouchText;

/**
 * Simple Facebook usage
 * Shows Share/Like button for related facebook post
 */
public class FBLikeShareExt extends WebMenuExtension implements FbEventListener {
	
	/**
	 * Width sent as the w parameter of fblike.html; reload replaces it on each configuration
	 * change, so 200 only holds until the first one.
	 */
	private int fbLikeWidth = 200; 
	
	public FBLikeShareExt(Main context) {
		super(context);
	}

	@Override
	int init() {
		button = (HLTouchText)LayoutInflater.from(context).inflate(R.layout.menubar_like_button, null);
		view = LayoutInflater.from(context).inflate(R.layout.menubar_like_view, null);

		button.setImageAndText(context.getResources().getDrawable(R.drawable.like_button), "");
		button.setDisabledImage(context.getResources().getDrawable(R.drawable.like_button));
		button.setSelectedImage(context.getResources().getDrawable(R.drawable.like_button), context.getResources().getDrawable(R.drawable.ic_menu_highlight), Color.WHITE);
		
		View shareView = view.findViewById(R.id.shareView);
		shareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				context.showShareDialog(context.getPageTitle(), context.getPageURL());
			}
		});
		webView = (WebView)view.findViewById(R.id.fblike_webview);

		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// The client looks up the progress bar from view in its constructor, so it must be created
		// after view is inflated above.
		webView.setWebViewClient(new FBWebviewClient());
		webView.setInitialScale(Constants.ZOOM_CLOSE);
		webView.setVisibility(View.GONE);
		webView.setFocusable(false);
		
		return R.id.menubar_fblike;
	}
	
	@Override
	protected void show(boolean isAuto) {
		super.show(isAuto);
		// Refreshes only while the main page is still loading; otherwise the panel keeps what the
		// last onPageLoadFinish or onTabChanged load put there.
		if (context.getWebView().isLoading()) {
			load(context.getPageURL());
		}
	}

	@Override
	public void load() {
		super.load();
		String url = "";
		// Without a main web view the page URL is not read, and the widget loads with an empty
		// site parameter.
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
		// Width in density-independent units: screenWidth 720 at density 2.0 gives 360. Landscape
		// narrows the panel to 240 and reloads the widget at 160. Portrait keeps 360 and reloads
		// at 240, so the widget is two thirds of the panel width either way.
		int reducedWidth = (int) ((screenWidth / density));
		
		if (isLandscape) {
			reducedWidth = (int) (reducedWidth / 1.5);
			setLayoutParams(reducedWidth, ViewGroup.LayoutParams.FILL_PARENT);
			reload((int) (reducedWidth / 1.5));
		} else {
			setLayoutParams(reducedWidth, ViewGroup.LayoutParams.FILL_PARENT);
			reload((int) (reducedWidth / 1.5));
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
			if (url.startsWith("http://")) {
				toggle(false);
				context.getFbHelper().doLoginToWww(url, new FbHelper.LoginListener() {
					@Override
					public void onLoginSuccess() {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								// After login succeeds the widget page is reloaded and
								// toggle(false) is called once more.
								webView.reload();
								toggle(false);
							}
						});						
					}
				});
				rv = true;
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
		String fbLikeUrl = String.format("file:///android_asset/fblike.html?site=%s&w=%s&h=%s", Uri.encode(url), fbLikeWidth, 40);
		webView.loadUrl(fbLikeUrl);
	}
	
	private void reload(int width) {
		// The width is stored first because load(String) reads fbLikeWidth when building the
		// query.
		fbLikeWidth = width;
		String url = "";
		if (context.getWebView() != null) {
			url = context.getPageURL();	
		}
		load(url);
	}
	
	@Override
	protected String getClickEventId() {
		return "LIKE_BUTTON_PRESSED";
	}
	
	@Override
	public void onLogin(String pageUrl) {
		load(pageUrl);
	}
	
	@Override
	public void onLogOut() {
		//nothing to do
	}
	
	@Override
	public void addButton(ViewGroup container) {
		super.addButton(container);
		// The cast requires the container given to super.addButton to be a LinearLayout; the 7dp
		// right margin is set on the params it produced.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
		params.rightMargin = dip(7);
		button.setLayoutParams(params);
	}
	
	@Override
	public void addView(ViewGroup container) {
		super.addView(container);
		// Likewise the container must be a RelativeLayout; the panel is fixed at 150dp tall and
		// aligned to its right edge.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		params.height = dip(150);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		view.setLayoutParams(params);
	}

	
}
