/*
 * Previews the page given by the launching intent's data in an embedded WebView, with a title bar,
 * a close button and a button that reopens the page in the main browser activity. onCreate calls
 * initUI, which builds the views, attaches the WebView clients and the button handlers, sets the
 * content view and only then loads the URL. The title bar first shows the URL when a load starts
 * and is then replaced by the page title once the WebChromeClient receives it.
 */
package com.ralrara.browser.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.TouchButton;

public class WebPagePreviewActivity extends IMMApp {

	private static final String TAG = WebPagePreviewActivity.class.getName();
	public static final String EXTRA_FULLSCREEN = "fullscreen";
	private WebView webView;
	private TextView title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MLog.enable(TAG);
        initUI();
    }

    private void initUI() {
        getIntent().getBooleanExtra(EXTRA_FULLSCREEN, false);
        ViewGroup mainView = (ViewGroup) getLayoutInflater().inflate(R.layout.webpage_preview, null);
        title = (TextView) mainView.findViewById(R.id.title);
        webView = (WebView) mainView.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript runs, but pages cannot open new windows by themselves.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MLog.i(TAG, "Page " + url + " started loading.");
                title.setText(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load clicked links itself, so navigation stays
                // inside the preview.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String _title) {
                super.onReceivedTitle(view, _title);
                title.setText(_title);

            }
        });
        String url = getIntent().getDataString();
        TouchButton closeButton = (TouchButton)  mainView.findViewById(R.id.closeButton);
        closeButton.setDrawables(getResources().getDrawable(R.drawable.btn_dialog_normal), getResources().getDrawable(R.drawable.btn_dialog_pressed), getResources().getDrawable(R.drawable.btn_dialog_normal));
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button openButton = ( Button) mainView.findViewById(R.id.openinbrowser);
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getUrl is null until a load has begun. Otherwise the preview closes and the
                // current URL, which may differ from the intent's URL after navigation, is sent as
                // a VIEW intent to Main.
                if (webView.getUrl() != null) {
                    finish();
                    Intent intent = new Intent();
                    intent.setClass(WebPagePreviewActivity.this, Main.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(webView.getUrl()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                }
            }
        });
        setContentView(mainView);
        // The load starts only after setContentView, so the title view the clients write to is
        // already on screen.
        webView.loadUrl(url);
    }
}
