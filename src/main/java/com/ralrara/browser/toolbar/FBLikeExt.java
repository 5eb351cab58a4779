/*
 * Puts a like widget for the page open in the main browser into a toolbar bubble. init builds the
 * button and an inner WebView. That WebView's client hides the WebView behind a progress bar while
 * it loads, sends profile, campaign and plain http links to new tabs, and routes the login page
 * through FbHelper. Loading the bubble, showing it while the main page loads, a page finish, a tab
 * change, a login and a rotation all end in the private load(url). load(url) stores the encoded
 * page URL, and with the width field it forms the parameters the asset page reads. Those fields
 * must be set before loadUrl, because the page reads them either from its query string or back
 * through the JavaScript interface.
 */
package com.ralrara.browser.toolbar;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.android.FbHelper;
import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.widget.HLTouchText;
import com.ralrara.mobile.util.DeviceInfoUtil;

/**
 * Bubble that shows a like widget for the current page from a bundled asset page. On newer systems
 * the page reads its parameters through the "ralrara" object; on older ones it reads them from its
 * query string.
 */
public class FBLikeExt extends WebMenuExtension implements FbEventListener {
    /**
     * Holds the page URL already encoded by Uri.encode. load(url) and JavaScriptInterface.getUrl
     * share it, so the bridge hands the page exactly what the query string would carry.
     */
    private String pageUrl = "";
    /**
     * Widget width handed to the page. It stays 200 until a rotation sets it through reload to two
     * thirds of the bubble width.
     */
    private int fbLikeWidth = 200;

    public FBLikeExt(MainActivity context, ExtensionConfig extension) {
        super(context, extension);
    }

    @Override
    void init() {
        button = (HLTouchText) LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_like_button, null);
        button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
        button.setDisabledImage(extensionConfig.getButtonImage());
        button.setSelectedImage(extensionConfig.getButtonImage(), context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);

        // view
        view = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_like_view, null);
        webView = (WebView) view.findViewById(ResourceMappings.id.fblike_webview);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(extensionConfig.getUserAgentString());
        applyHTML5Settings(webView.getSettings());
        // The client is built after view is assigned, because its constructor looks up the
        // progress bar inside view; built earlier, it would keep a null progress bar.
        webView.setWebViewClient(new FBWebviewClient());
        webView.setWebChromeClient(new WebChromeClientImpl());
        webView.setInitialScale(ConfigConsts.ZOOM_CLOSE);
        // Stays hidden until FBWebviewClient.onPageFinished shows it.
        webView.setVisibility(View.GONE);
        // Version 11 and above get the bridge. This is the exact complement of the < 11 test in
        // load(url), so each system gets its parameters exactly one way.
        if (DeviceInfoUtil.getOsVersionNumber() > 10)
            webView.addJavascriptInterface(new JavaScriptInterface(), "ralrara");
    }

    @Override
    protected void show(boolean isAuto) {
        super.show(isAuto);
        // Refreshes only while the main WebView is still loading; otherwise the content left by
        // the last load is shown unchanged.
        if (context.getWebView().isLoading())
            load(context.getPageURL());
    }

    @Override
    public void load() {
        super.load();
        String url = "";
        // With no main WebView the URL stays empty, and load(url) passes it on as an empty site
        // parameter.
        if (context.getWebView() != null)
            url = context.getPageURL();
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
        // Width in dp. Example: screenWidth 1080 and density 3 give 360. Portrait keeps a 360
        // bubble and a 240 widget; landscape shrinks the bubble to 240 and the widget to 160.
        int bubbleWidth = (int) (screenWidth / density);
        if (isLandscape) {
            int newWidth = (int) (bubbleWidth / 1.5);
            setLayoutParams(newWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            reload((int) (newWidth / 1.5));
        } else {
            setLayoutParams(bubbleWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            reload((int) (bubbleWidth / 1.5));
        }
    }


    private void load(String url) {
        // Null becomes empty before encoding, so pageUrl is never null when the JavaScript bridge
        // returns it.
        pageUrl = Uri.encode(url != null ? url : "");
        // Clears the WebView history before each load, so earlier widget pages are not kept to
        // step back to.
        webView.clearHistory();
        // Older systems get no JavaScript interface, so the parameters go in the query string
        boolean passParamsInUrl = DeviceInfoUtil.getOsVersionNumber() < 11;
        if (passParamsInUrl) {
            String fbLikeUrl = String.format("file:///android_asset/fblike.html?site=%s&w=%s&h=%s",
                    pageUrl,
                    fbLikeWidth, 40);
            webView.loadUrl(fbLikeUrl);
        } else
            webView.loadUrl("file:///android_asset/fblike.html");
    }

    private void reload(int newWidth) {
        // The new width is stored before load, so both the query string and getWidth pick it up.
        // The URL comes from the main WebView, as in load().
        fbLikeWidth = newWidth;
		String url = "";
		if (context.getWebView() != null)
			url = context.getPageURL();
		load(url);
    }

    @Override
    public void onLogin(String pageUrl) {
        // Reloads with the URL carried by the login event rather than the main WebView's.
        load(pageUrl);
    }

    @Override
    public void onLogOut() {
    }

    @Override
    public void addButton(ViewGroup host, int toalExts) {
        super.addButton(host, toalExts);
        // Reapplies the button's own layout params unchanged, which makes the button request a new
        // layout pass after super.addButton.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        button.setLayoutParams(params);
    }

    @Override
    public void addView(ViewGroup buttonHost, ViewGroup viewHost) {
        super.addView(buttonHost, viewHost);
        // The cast relies on super.addView having placed view in a RelativeLayout, and throws
        // ClassCastException otherwise. The bubble gets a fixed 150 dip height and sits against
        // the parent's right edge.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.height = dip(150);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        view.setLayoutParams(params);
    }

    private class FBWebviewClient extends WebViewClient {

        /**
         * Shown in place of the hidden WebView while a page loads.
         */
        View progressBar;

        public FBWebviewClient() {
            // Here view is the outer bubble layout; inside the callbacks, the WebView parameter
            // named view shadows it.
            if (view != null) {
                progressBar = view.findViewById(ResourceMappings.id.progressBar);
            }

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Profile and campaign pages open in a new tab instead of the bubble
            if (url.startsWith("http://www.facebook.com/profile.php") ||
                    url.startsWith("http://www.facebook.com/campaign/landing.php")) {
                // Loading stops in the bubble before the same URL opens in a new tab, so the page
                // ends up only in the tab.
                view.stopLoading();
                context.loadInNewTab(url);
            } else {
                super.onLoadResource(view, url);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Hidden during loading; onPageFinished reverses this and hides the progress bar
            // again.
            view.setVisibility(View.GONE);

            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.setVisibility(View.VISIBLE);

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            // The event name embeds the upper-cased config name; for example, a name of like gives
            // PAGE_LOAD_WITHIN_LIKE_BUBBLE.
            FlurryHelper.logEvent("PAGE_LOAD_WITHIN_"+ extensionConfig.getName().toUpperCase()+ "_BUBBLE");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the app handled the URL, so the bubble itself does
            // not navigate.
            boolean isLoadingOverridden = true;
            // The login page is not loaded in the bubble. The bubble is toggled and FbHelper runs
            // the login; on success, the widget page reloads and the bubble is toggled again,
            // posted to the UI thread where WebView calls must run.
            if (url.startsWith("http://www.facebook.com/connect/uiserver.php")) {
                toggle(false);
                context.getFbHelper().doLoginToWww(url, new FbHelper.LoginListener() {

                    @Override
                    public void onLoginSuccess() {
                        context.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                webView.reload();
                                toggle(false);
                            }
                        });

                    }
                });
            } else if (url.startsWith("http://"))
                context.loadInNewTab(url);
            else
                isLoadingOverridden = super.shouldOverrideUrlLoading(view, url);
            // Returns true for the login page and plain http links, and the default result for
            // https, file and other schemes.
            return isLoadingOverridden;
        }
    }

    private class JavaScriptInterface {
        @JavascriptInterface
        public String getUrl() {
            return pageUrl;
        }

        @JavascriptInterface
        public String getWidth() {
            return String.valueOf(fbLikeWidth);
        }

        @JavascriptInterface
        public String getHeight() {
            // Fixed at 40, the same height the query string carries on older systems.
            return String.valueOf(40);
        }
    }

    @Override
    protected String getClickEventId() {
        // Event name reported for clicks on this button.
        return "LIKE_BUTTON_PRESSED";
    }
}
