package com.ralrara.browser.toolbar;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.FbHelper;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.widget.HLTouchText;
import com.ralrara.mobile.util.DeviceInfoUtil;

/**
 * Bubble that lists popular content for the current site from a bundled asset page. The help page
 * is shown instead when there is no page URL or the page is on a my.ralrara. host.
 */
public class FBRelatedExt extends WebMenuExtension implements FbEventListener {
    /**
     * Local help page, shown when there is no site to look up.
     */
    private static final String HELP_URL = "file:///android_asset/fbpopular/index.html";

    /**
     * Width passed to the page. It stays 265 until a rotation sets it to the bubble width divided
     * by 1.13.
     */
    private int fbRelatedWidth = 265;
    private String pageUrl = "";

    public FBRelatedExt(MainActivity context, ExtensionConfig extension) {
        super(context, extension);
    }

    @Override
    void init() {
        button = (HLTouchText) LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_fbrelated_button, null);
        button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
        button.setDisabledImage(extensionConfig.getButtonImage());
        button.setSelectedImage(extensionConfig.getButtonImage(), context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);

        // view
        view = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_fbrelated_view, null);
        webView = (WebView) view.findViewById(ResourceMappings.id.fbrelated_webview);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(extensionConfig.getUserAgentString());
        webView.setWebViewClient(new FBWebviewClient());
        webView.setWebChromeClient(new WebChromeClientImpl());
        // Initial zoom follows the user preference, unlike the like bubble's fixed close zoom.
        webView.setInitialScale(Preferences.getInstance().getInitialScale());
        webView.setVisibility(View.GONE);
        applyHTML5Settings(webView.getSettings());
        // Version 11 and above get the bridge, the complement of the < 11 test in load(url).
        if (DeviceInfoUtil.getOsVersionNumber() > 10)
            webView.addJavascriptInterface(new JavaScriptInterface(), "ralrara");
    }

    @Override
    protected void show(boolean isAuto) {
        super.show(isAuto);
        // Refreshes only while the main WebView is still loading.
        if (context.getWebView().isLoading())
            load(context.getPageURL());
    }

    @Override
    public void load() {
        super.load();
        String url = "";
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
        int bubbleWidth = (int) (screenWidth / density);
        // Example: screenWidth 1080, screenHeight 1920 and density 3 give bubbleWidth 360 and
        // bubbleHeight 960, so the bubble is 480 high. After integer truncation, portrait widths
        // are 360 and 318, landscape widths 240 and 212.
        int bubbleHeight = (int) (screenHeight * 1.5 / density);
        if (isLandscape) {
            int newWidth = (int) (bubbleWidth / 1.5);
            setLayoutParams(newWidth, bubbleHeight / 2);
            reload((int) (newWidth / 1.13));
        } else {
            setLayoutParams(bubbleWidth, bubbleHeight / 2);
            reload((int) (bubbleWidth / 1.13));
        }
    }


    private void load(String url) {
        pageUrl = url;
        if (pageUrl == null)
            pageUrl = "";
        webView.clearHistory();
        // The params are changed in place below and only take effect when they are set back at the
        // end.
        final ViewGroup.LayoutParams params = view.getLayoutParams();

        // The help branch takes over for an empty URL or any host containing my.ralrara., in any
        // letter case.
        String host = getHostName(pageUrl);
        if (pageUrl.equals("") || host.toLowerCase().contains("my.ralrara."))  {
            // Uses the larger screen side, so the help height is the same in both orientations.
            // Example: 1920 by 1080 at density 3 gives 960 and a height of 240 dip.
            int bubbleSize = screenWidth > screenHeight ? screenWidth : screenHeight;
            int bubbleHeight = (int) (bubbleSize * 1.5 / density);
            params.height = dip(bubbleHeight / 4);
            webView.setVerticalScrollBarEnabled(false);
            webView.loadUrl(HELP_URL);
        } else {

            if (pageUrl.startsWith("http://m.")) {
                pageUrl = pageUrl.replace("http://m.", "http://www.");
            } else if (pageUrl.startsWith("https://m.")) {
                pageUrl = pageUrl.replace("https://m.", "https://www.");
            }
            // Only the encoded host is sent, not the full URL, together with the stored width and
            // a fixed height of 600.
            String fbRelatedUrl = String.format("file:///android_asset/fbrelated.html?site=%s&w=%s&h=%s",
                    Uri.encode(getHostName(pageUrl)),
                    fbRelatedWidth, 600);
            int bubbleHeight = (int) (screenHeight * 1.5 / density);
            // Same half height as in onConfigurationChanged, set again here because an earlier
            // help load may have shrunk the bubble to a quarter.
            params.height = dip(bubbleHeight / 2);
            webView.setVerticalScrollBarEnabled(true);
            // Older systems get no JavaScript interface, so the parameters go in the query string
            boolean passParamsInUrl = DeviceInfoUtil.getOsVersionNumber() < 11;
            if (passParamsInUrl) {
                webView.loadUrl(fbRelatedUrl);
            } else
                webView.loadUrl("file:///android_asset/fbrelated.html");
        }

        // runOnUiThread runs the layout change at once when already on the UI thread and queues it
        // otherwise.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setLayoutParams(params);
            }
        });
    }

    private void reload(int newWidth) {
        // Unlike the like bubble, this goes through load(), so the base class load runs before the
        // main WebView's URL is used.
        fbRelatedWidth = newWidth;
        load();
    }

    @Override
    public void onLogin(String pageUrl) {
        // Reloads with the URL carried by the login event.
        load(pageUrl);
    }

    @Override
    public void onLogOut() {
    }


    private class FBWebviewClient extends WebViewClient {

        View progressBar;

        public FBWebviewClient() {
            // Here view is the outer bubble layout; the callbacks' WebView parameter shadows it.
            if (view != null) {
                progressBar = view.findViewById(ResourceMappings.id.progressBar);
            }

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Only the campaign landing page is moved to a new tab at resource level; other URLs
            // load as usual.
            if (url.startsWith("http://www.facebook.com/campaign/landing.php")) {
                view.stopLoading();
                context.loadInNewTab(url);
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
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
            // Logs the same per-bubble load event as the like bubble, named from the upper-cased
            // config name.
            FlurryHelper.logEvent("PAGE_LOAD_WITHIN_"+ extensionConfig.getName().toUpperCase()+ "_BUBBLE");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isLoadingOverridden = true;
            // Non-http URLs, https included, get the default handling. Within http, the login page
            // goes to FbHelper and every other link to a new tab with its own event.
            if (url.startsWith("http://")) {
                if (url.startsWith("http://www.facebook.com/connect/uiserver.php")) {
                    toggle(false);
                    context.getFbHelper().doLoginToWww(url, new FbHelper.LoginListener() {

                        @Override
                        public void onLoginSuccess() {
                            context.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Reload and toggle run on the UI thread, where WebView calls
                                    // must run.
                                    webView.reload();
                                    toggle(false);
                                }
                            });

                        }
                    });
                } else {
                    FlurryHelper.logEvent("PAGE_LOAD_FROM_POPULAR");
                    context.loadInNewTab(url);
                }
            } else
                isLoadingOverridden = super.shouldOverrideUrlLoading(view, url);
            return isLoadingOverridden;
        }
    }

    /**
     * Same bridge names as the like bubble, but getUrl returns the encoded host computed on each
     * call, matching the site query parameter.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public String getUrl() {
            return Uri.encode(getHostName(pageUrl));
        }

        @JavascriptInterface
        public String getWidth() {
            return String.valueOf(fbRelatedWidth);
        }

        @JavascriptInterface
        public String getHeight() {
            // Fixed at 600, matching the query string height.
            return String.valueOf(600);
        }
    }

    @Override
    protected String getClickEventId() {
        // Event name reported for clicks on this button.
        return "POPULAR_BUTTON_PRESSED";
    }
}
