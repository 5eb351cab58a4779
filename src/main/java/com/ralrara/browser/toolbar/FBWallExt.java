/*
 * Shows a Facebook page from the extension config in a toolbar bubble that needs a login. toggle
 * has FbHelper log in first when needed, and load fetches the configured URL only while logged in;
 * unload and logout load the mobile logout page in the same WebView. The client keeps hosts ending
 * in .facebook.com inside the bubble, hides the bubble and opens other web hosts in new tabs, and
 * hands other schemes to outside apps. show reloads the page once lastAccessedTime is at least
 * AUTO_REFRESH_INTERVAL old, then restamps it; a login done through toggle stamps it as well.
 */
package com.ralrara.browser.toolbar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.FbHelper;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

import java.lang.reflect.Method;

public class FBWallExt extends WebMenuExtension implements FbEventListener {
    /**
     * Log tag; the constructor enables MLog output for it.
     */
    private static final String TAG = FBWallExt.class.getName();

    public FBWallExt(MainActivity context, ExtensionConfig extension) {
        super(context, extension);
        MLog.enable(TAG);
    }

    @Override
    void init() {
        button = (HLTouchText) LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_fbwall_button, null);

        button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
        button.setDisabledImage(extensionConfig.getButtonImage());
        button.setSelectedImage(extensionConfig.getButtonImage(), context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);

        // view
        view = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_fbwall_view, null);
        webView = (WebView) view.findViewById(ResourceMappings.id.fbstatus_webview);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setInitialScale(Preferences.getInstance().getInitialScale());
        webView.getSettings().setUserAgentString(extensionConfig.getUserAgentString());
        applyHTML5Settings(webView.getSettings());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Pages that are not http(s) are stopped and stepped back from. The host test is a
                // suffix match, so m.facebook.com stays in the bubble. Any host not ending in
                // ".facebook.com" hides the bubble and opens in a new tab.
                if (!url.startsWith("http")) {
                    view.stopLoading();
                    // goBack returns to the page shown before, so the bubble does not stay on the
                    // stopped URL.
                    view.goBack();
                } else if (!getHostName(url).endsWith(".facebook.com")) {
                    view.stopLoading();
                    view.goBack();
                    hide();
                    FlurryHelper.logEvent("PAGE_LOAD_FROM_FB_WALL");
                    context.loadInNewTab(url);

                } else {
                    // FBWallExt.this.view is the bubble layout; the parameter view is the WebView.
                    FBWallExt.this.view.findViewById(ResourceMappings.id.progressBar).setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isLoadingOverridden = true;
                // data URLs go through the same host test as http ones. A host ending in
                // .facebook.com gets the default handling; any other host returns true after
                // opening a new tab.
                if (url.startsWith("http") || url.startsWith("data")) {
                    if (!getHostName(url).endsWith(".facebook.com")) {
                        hide();
                        FlurryHelper.logEvent("PAGE_LOAD_FROM_FB_WALL");
                        context.loadInNewTab(url);

                    } else {
                        isLoadingOverridden = super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    // Other schemes such as mailto: are handed to an external app; mailto loses its query part
                    if (url.startsWith("mailto:")) {

                        // Example: mailto:someone?subject=hi is cut to mailto:someone.
                        int ix = url.indexOf('?');
                        if (ix > -1)
                            url = url.substring(0, ix);

                    }

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // BROWSABLE limits the intent to activities that accept links opened from a
                    // browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        context.startActivity(intent);
                        // Once an outside app takes the URL, the bubble does not load it.
                        return isLoadingOverridden;
                    } catch (ActivityNotFoundException e) {
                        // fall through to the host check below
                    }

                    // Reached only when no activity handles the URL; then the same host rule as
                    // above decides between a new tab and the default handling.
                    if (!getHostName(url).endsWith(".facebook.com")) {
                        hide();
                        FlurryHelper.logEvent("PAGE_LOAD_FROM_FB_WALL");
                        context.loadInNewTab(url);

                    } else {
                        isLoadingOverridden = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return isLoadingOverridden;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                FBWallExt.this.view.findViewById(ResourceMappings.id.progressBar).setVisibility(View.GONE);
                // Any exception from requestFocus is ignored, so the load event below is still
                // logged.
                try {
                    view.requestFocus();
                } catch (Exception ex) {
                }
                FlurryHelper.logEvent("PAGE_LOAD_WITHIN_"+ extensionConfig.getName().toUpperCase()+ "_BUBBLE");
            }
        });

        webView.setWebChromeClient(new WebChromeClientImpl());
        webView.setVisibility(View.GONE);
        setLoadOnClick(true);

        try {
            // setLayerType is looked up by reflection since older systems lack it
            Method m = webView.getClass().getMethod("setLayerType", new Class[]{int.class, Paint.class});
            // Turns on software layer rendering. Any exception, such as NoSuchMethodException on
            // systems without the method, is swallowed so init still completes.
            if (m != null)
                m.invoke(webView, new Object[]{View.LAYER_TYPE_SOFTWARE, null});
        } catch (Exception e) {
        }

    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void load() {
        super.load();
        // When logged out nothing is loaded; onLogin calls load again once a session exists.
        if (context.getFbHelper().isLoggedIn()) {
            webView.clearHistory();
            webView.loadUrl(extensionConfig.getUrl());
        }
    }

    @Override
    public void unload() {
        super.unload();
        // Loading the mobile logout page ends the session held by this WebView; onLogOut does the
        // same.
        webView.loadUrl("http://m.facebook.com/"
                + "logout.php");
    }

    @Override
    public void onConfigurationChanged(boolean isLandscape) {
        super.onConfigurationChanged(isLandscape);
        // Same size in both orientations; for example, 1080 by 1920 at density 3 gives a bubble
        // 360 wide and 480 high.
        int bubbleWidth = (int) (screenWidth / density);
        int bubbleHeight = (int) (screenHeight * 1.5 / density);
        setLayoutParams(bubbleWidth, bubbleHeight / 2);

    }


    @Override
    protected void show(boolean isAuto) {
        // lastAccessedTime is shared with toggle, which stamps it after a login.
        long currentTime = System.currentTimeMillis();
        // Reload when the wall is twelve hours old or older
        if (currentTime - lastAccessedTime >= Configurations.AUTO_REFRESH_INTERVAL) {
            MLog.i(TAG, extensionConfig.getName() + " webview is " + (currentTime - lastAccessedTime) + " ms old. Reloading it.");
            // The reload is requested before super.show, so the bubble opens with fresh content on
            // its way.
            webView.reload();
        }
        // The time is stamped before super.show, so the next show measures age from this one.
        lastAccessedTime = System.currentTimeMillis();
        super.show(isAuto);
    }

    @Override
    public void toggle(final boolean isAuto) {
        // Logged-in users toggle at once; otherwise the toggle waits for FbHelper's login to
        // succeed.
        if (context.getFbHelper().isLoggedIn())
            super.toggle(isAuto);
        else
            context.getFbHelper().doLogin(new FbHelper.LoginListener() {

                @Override
                public void onLoginSuccess() {
                    context.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Stamping the time first means that, for any positive interval, a
                            // show that follows finds the page fresh and skips the reload.
                            lastAccessedTime = System.currentTimeMillis();
                            // FBWallExt.super.toggle calls the base toggle directly, skipping this
                            // override's login check.
                            FBWallExt.super.toggle(isAuto);
                        }
                    });

                }
            });
    }


    @Override
    public void onLogin(String pageUrl) {
        // The passed URL is ignored; load fetches the configured URL instead.
        load();
    }

    @Override
    public void onLogOut() {
        webView.loadUrl("http://m.facebook.com/"
                + "logout.php");
    }

    @Override
    protected String getClickEventId() {
        return "FB_WALL_BUTTON_PRESSED";
    }
}
