/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.FbDialog (as this app's copy
 * has it, with the protected fields and the setUpTitle / setUpWebView / onConfigurationChanged
 * hooks FbLoginDialog overrides): a Dialog holding a title and a WebView that loads mUrl.
 * Following Facebook.REDIRECT_URI completes the dialog with the URL's parameters,
 * Facebook.CANCEL_URI cancels it, a page error reports a DialogError, and Back reports
 * onBackKeyPressed.
 */
package com.facebook.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FbDialog extends Dialog {

	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	protected String mUrl;
	protected Facebook.DialogListener mListener;
	protected ProgressDialog mSpinner;
	protected WebView mWebView;
	protected LinearLayout mContent;
	protected TextView mTitle;

	public FbDialog(Context context, String url, Facebook.DialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		setUpTitle();
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		if (mTitle != null) {
			mContent.addView(mTitle);
		}
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		setUpWebView(display.getWidth() < display.getHeight());
		addContentView(mContent, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Called before the content is added, so it may still request window features. */
	protected void setUpTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTitle = new TextView(getContext());
		mTitle.setText("Facebook");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setBackgroundColor(0xff6d84b4);
		mTitle.setPadding(6, 4, 4, 4);
	}

	protected void setUpWebView(boolean isPortrait) {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new DialogWebViewClient());
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	/** Resizes the dialog after a rotation; the plain dialog fills the window, so nothing to do. */
	public void onConfigurationChanged() {
	}

	@Override
	public void onBackPressed() {
		mListener.onBackKeyPressed();
		super.onBackPressed();
	}

	private class DialogWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(Facebook.REDIRECT_URI)) {
				Bundle values = Util.parseUrl(url);
				dismiss();
				String error = values.getString("error");
				if (error == null) {
					error = values.getString("error_type");
				}
				if (error == null) {
					mListener.onComplete(values);
				} else {
					mListener.onFacebookError(new FacebookError(error));
				}
				return true;
			} else if (url.startsWith(Facebook.CANCEL_URI)) {
				dismiss();
				mListener.onCancel();
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			mListener.onError(new DialogError(description, errorCode, failingUrl));
			dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mSpinner.dismiss();
		}
	}
}
