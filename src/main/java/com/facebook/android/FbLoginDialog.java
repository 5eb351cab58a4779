/*
 * Adapts the base dialog for signing in on the website in a WebView. It uses a blue title bar with
 * an icon, sizes its content to fixed dp dimensions for each orientation, and watches redirects.
 * Reaching either widget success URL closes the dialog and reports onComplete with null values; a
 * page load error reports onError and then closes it.
 */
package com.facebook.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.MLog;

/**
 * Responsible for the FbLogin dialog
 */
public class FbLoginDialog extends FbDialog {

    private static final String TAG = FbLoginDialog.class.getName();

    private static final String WWW_HOME_URL = "https://www.facebook.com/home.php";
    private static final String TOUCH_HOME_URL = "https://touch.facebook.com/";
    private static final String LIKE_SUCCEESS_URL = "https://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php";
    private static final String ACTIVITY_SUCCESS_URL = "https://www.facebook.com/widgets/popup_closer.php";

    /**
     * Content size in dp, width then height, for each orientation.
     */
    static final float[] DIMENSIONS_LANDSCAPE = {350, 350};
    static final float[] DIMENSIONS_PORTRAIT = {300, 340};


    public FbLoginDialog(Context context, String url, Facebook.DialogListener listener) {
        super(context, url, listener);
        MLog.enable(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sizing runs after super.onCreate because it reads mContent and mWebView.
        onConfigurationChanged();
    }

    /**
     * At density 2.0, portrait gives 300*2+0.5 = 600.5 → 600 by 340*2+0.5 = 680.5 → 680 pixels.
     * The vertical scrollbar is shown only when the display is not taller than it is wide.
     */
    @Override
    public void onConfigurationChanged() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        boolean isPortrait = display.getWidth() < display.getHeight();
        mWebView.setVerticalScrollBarEnabled(!isPortrait);
        float scale = getContext().getResources().getDisplayMetrics().density;
        float[] f = isPortrait?DIMENSIONS_PORTRAIT:DIMENSIONS_LANDSCAPE;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mContent.getLayoutParams();
        params.width = (int) (f[0]* scale + 0.5f);
        params.height = (int) (f[1]* scale + 0.5f);
        mContent.setLayoutParams(params);
    }

    @Override
    protected void setUpTitle() {
        // Builds the title view with the text "Facebook"; onPageFinished later replaces that text
        // with each loaded page's title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable icon = getContext().getResources().getDrawable(ResourceMappings.drawable.facebook_icon);
        mTitle = new TextView(getContext());
        mTitle.setText("Facebook");
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setBackgroundColor(0xff6d84b4);
        mTitle.setPadding(6, 4, 4, 4);
        mTitle.setCompoundDrawablePadding(6);
        mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    @Override
    protected void setUpWebView(boolean isPortrait) {
        
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setWebViewClient(new FbWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // FbWebViewClient is set before loading starts, so its callbacks also see the first page.
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        mContent.addView(mWebView);        
        
    }


    private class FbWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MLog.i(TAG, "Redirect URL: " + url);
            // Matching is by prefix, so query strings after either success URL still count. The
            // dialog is dismissed before the listener runs, and returning true keeps the WebView
            // from loading the success page.
            if (url.startsWith(LIKE_SUCCEESS_URL) ||
                    url.startsWith(ACTIVITY_SUCCESS_URL)) {
                dismiss();
                mListener.onComplete(null);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mListener.onError(new DialogError(description, errorCode, failingUrl));
            dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MLog.i(TAG, "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // The spinner appears for every page start, including redirects, and onPageFinished
            // dismisses it.
            mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = mWebView.getTitle();
            // An empty or missing page title keeps the previous title text.
            if (title != null && title.length() > 0) {
                mTitle.setText(title);
            }
            mSpinner.dismiss();
        }

    }



}
