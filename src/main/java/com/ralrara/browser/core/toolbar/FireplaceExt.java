package com.ralrara.browser.core.toolbar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.FbHelper;
import com.ralrara.browser.R;
import com.ralrara.browser.core.Constants;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.WebViewUtil;
import com.ralrara.browser.widget.HLTouchText;

/**
 * Shows a Facebook friend-links page in a panel web view, built from
 * Constants.FACEBOOK_FRIEND_LINKS_URL with the user's access token and id. Links under
 * Constants.START_URL stay in the panel; every other link is logged as an analytics event and
 * opened in a new browser tab. The panel opens only when logged in, and runs the Facebook login
 * first otherwise. Resume reloads the page only while logged in.
 */
public class FireplaceExt extends WebMenuExtension implements FbEventListener {
	
	public FireplaceExt(Main context) {
		super(context);
	}

	@Override
	int init() {
		button = (HLTouchText)LayoutInflater.from(context).inflate(R.layout.menubar_fireplace_button, null);
		view = LayoutInflater.from(context).inflate(R.layout.menubar_fireplace_view, null);

		button.setImageAndText(context.getResources().getDrawable(R.drawable.fireplace), "");
		button.setDisabledImage(context.getResources().getDrawable(R.drawable.fireplace));
		button.setSelectedImage(context.getResources().getDrawable(R.drawable.fireplace), context.getResources().getDrawable(R.drawable.ic_menu_highlight), Color.WHITE);
		
		
		webView = (WebView)view.findViewById(R.id.fbfriendlinks_webview);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(Constants.UASTRINGS[0] + Constants.OPERATOR);
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				view.setVisibility(View.GONE);
				// The page stays hidden behind the progress bar until onPageFinished reverses
				// both.
				FireplaceExt.this.view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.setVisibility(View.VISIBLE);
				FireplaceExt.this.view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean rv = false;
				if (url.startsWith(Constants.START_URL)) {
					rv = super.shouldOverrideUrlLoading(view, url);					
				} else {
					FlurryHelper.logEvent("PAGE_LOAD_FROM_FIREPLACE");
					context.loadInNewTab(url);
					rv = true;
				}
				return rv;
			}
		});		
		webView.setInitialScale(PreferencesSettings.getInstance().getInitialScale());
		WebViewUtil.applyHTML5Settings(webView.getSettings());
		webView.setVisibility(View.GONE);
		return R.id.menubar_fbfireplace;
	}
	
	@Override
	public void resume() {
		super.resume();
		// The login check sits here rather than in load, which onLogin also calls right after a
		// login.
		if (context.getFbHelper().isLoggedIn()) {
			load();
		}
	}

	@Override
	public void load() {
		super.load();
		webView.clearHistory();
		// Token and id are read from the helper on each load, so a load after a new login uses the
		// current values.
		webView.loadUrl(String.format(Constants.FACEBOOK_FRIEND_LINKS_URL, context.getFbHelper().getAccessToken(), context.getFbHelper().getId()));
	}	
	
	@Override
	public void onConfigurationChanged(boolean isLandscape) {
		super.onConfigurationChanged(isLandscape);
		int reducedWidth = (int) ((screenWidth / density));
		int reducedHeight = (int) ((screenHeight * 1.5 / density));
		
		if (isLandscape) {
			// Landscape narrows the panel: with screenWidth 720 at density 2.0, width is 360 / 1.2
			// = 300 instead of 360. Height is 0.75 × screenHeight / density in both orientations.
			setLayoutParams((int) (reducedWidth / 1.2), reducedHeight / 2);
		} else {
			setLayoutParams(reducedWidth, reducedHeight / 2);
		}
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
							// FireplaceExt.super bypasses this override's login check; the toggle
							// runs on the UI thread once login succeeds.
							FireplaceExt.super.toggle(isAuto);
						}
					});
				}
			});
		}
	}
	
	@Override
	protected String getClickEventId() {
		return "FIREPLACE_BUTTON_PRESSED";
	}
	
	@Override
	public void onLogin(String pageUrl) {
		load();
	}
	
	@Override
	public void onLogOut() {
	}
	
}
