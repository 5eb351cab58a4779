package com.ralrara.browser.core.tabs;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebViewClient of a tab's sub WebView: the page events go to the client of the tabs, so a
 * sub tab loads, shows its progress in the title bar and records history like a tab.
 */
public class SubTabClient extends WebViewClient {

	private final WebViewClient mClient;

	public SubTabClient(WebViewClient client) {
		mClient = client;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return mClient.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		mClient.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		mClient.onPageFinished(view, url);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		mClient.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mClient.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		mClient.onReceivedSslError(view, handler, error);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		mClient.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		mClient.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return mClient.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		mClient.onUnhandledKeyEvent(view, event);
	}
}
