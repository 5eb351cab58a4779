/*
 * Base for menu extensions whose panel holds the WebView in webView, which subclasses must set
 * before show or hide. Showing resumes and reveals it; hiding hides it and then pauses it, and
 * pause and resume only pause or resume it.
 */
package com.ralrara.browser.core.toolbar;

import android.view.View;
import android.webkit.WebView;

import com.ralrara.browser.core.Main;
import com.ralrara.browser.utils.WebViewUtil;

public abstract class WebMenuExtension extends MenuExtension {
	protected WebView webView;
	public WebMenuExtension(Main context) {
		super(context);
	}
	
	public WebView getWebView() {
		return webView;
	}
	
	@Override
	protected void show(boolean auto) {
		super.show(auto);
		WebViewUtil.resumeWebView(webView);
		webView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void hide() {
		super.hide();
		webView.setVisibility(View.GONE);
		WebViewUtil.pauseWebView(webView);
	}

	@Override
	public void pause() {
		WebViewUtil.pauseWebView(webView);		
	}

	@Override
	public void resume() {
		WebViewUtil.resumeWebView(webView);		
	}
	
}
