package com.ralrara.browser.core.tabs;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The WebChromeClient of a tab's sub WebView: the page's chrome events go to the client of the
 * tabs, and closing the sub window (window.close) goes back to its tab.
 */
public class SubTabChromeClient extends WebChromeClient {

	private final Tab mTab;
	private final WebChromeClient mClient;

	public SubTabChromeClient(Tab tab, WebChromeClient client) {
		mTab = tab;
		mClient = client;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		mClient.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		mClient.onReceivedTitle(view, title);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		mClient.onReceivedIcon(view, icon);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
		return mClient.onCreateWindow(view, dialog, userGesture, resultMsg);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return mClient.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return mClient.onJsConfirm(view, url, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return mClient.onJsPrompt(view, url, message, defaultValue, result);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		mClient.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		mClient.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void onCloseWindow(WebView window) {
		TabManager.getInstance().dismissSubTab(mTab);
	}
}
