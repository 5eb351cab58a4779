package com.ralrara.browser.core.toolbar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrara.browser.R;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.widget.HLTouchText;

public class VCastExt extends WebMenuExtension {
    /** How long to wait for a non-WiFi connection before the page is opened anyway. */
    private static final long WIFI_OFF_WAIT = 10000;
        
    public VCastExt(Main context) {
        super(context);
    }

    @Override
    int init() {
        button = (HLTouchText) LayoutInflater.from(context).inflate(R.layout.menubar_vcast_button, null);
        view = LayoutInflater.from(context).inflate(R.layout.menubar_vcast_view, null);
        
        button.setImageAndText(context.getResources().getDrawable(R.drawable.vcast_button), "");
        button.setDisabledImage(context.getResources().getDrawable(R.drawable.vcast_button));
        button.setSelectedImage(
                context.getResources().getDrawable(R.drawable.vcast_button),
                context.getResources().getDrawable(R.drawable.ic_menu_highlight),
                Color.WHITE);
        
        webView = (WebView) view.findViewById(R.id.vcast_webview);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // JavaScript is enabled for the local page loaded next.
        webView.getSettings().setJavaScriptEnabled(true);
        
        webView.loadUrl("file:///android_asset/vzw/index.html");
        
        final View progressBar = view.findViewById(R.id.progressBar);
        
        // Only local pages stay in this view; other links go to a new tab.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Covers loads that reach onPageStarted without passing shouldOverrideUrlLoading:
                // loading stops and the view goes back before the URL is handed off.
                if (!url.startsWith("file://")) {
                    view.stopLoading();
                    view.goBack();
                    
                    close();
                    
                    checkAndShowWiFiDialog(url);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView itself from loading the URL.
                if (!url.startsWith("file://")) {
                    close();
                    
                    checkAndShowWiFiDialog(url);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                progressBar.setVisibility(View.GONE);
            }
        });
        
        // The web view starts hidden inside the panel view.
        webView.setVisibility(View.GONE);
        
        return R.id.menubar_vcast;
    }
    
    private void checkAndShowWiFiDialog(final String url) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Checks only whether the WiFi radio is enabled, not whether it is connected.
        boolean hasWiFi = wifiManager.isWifiEnabled();
        
        if (!hasWiFi) {
            loadInNewTab(url);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(context)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.vcast_dialog_title)
            .setMessage(R.string.vcast_dialog_content)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes turns the WiFi radio off before waiting for another network.
                    wifiManager.setWifiEnabled(false);
                    
                    final ProgressDialog pDialog = new ProgressDialog(context);
                    pDialog.setIndeterminate(true);
                    pDialog.setMessage(context.getString(R.string.vcast_progress_message));
                    pDialog.show();
                    
                    // Wait until a non-WiFi connection becomes active
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            // Polls every 100 ms until an active network exists and is not WiFi,
                            // for at most WIFI_OFF_WAIT; then the page opens anyway.
                            boolean wait = true;
                            ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            // The loop ends at whichever comes first, a non-WiFi active network or
                            // this deadline.
                            long deadline = System.currentTimeMillis() + WIFI_OFF_WAIT;
                            while (wait && System.currentTimeMillis() < deadline) {
                                try {
                                    try {
                                        // wait stays true while there is no active network or the
                                        // active one is WiFi; an exception keeps the previous
                                        // value. E.g. mobile data becomes active after 3 s, so the
                                        // loop exits after roughly 3.1 s; if none appears, it
                                        // exits at 10 s.
                                        wait = (cmgr.getActiveNetworkInfo() == null) 
                                            || (cmgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
                                    } catch (Exception e) {
                                        
                                    }
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    
                                }
                            }
                            // The progress dialog is dismissed and the URL loaded whether or not a
                            // non-WiFi network appeared.
                            pDialog.dismiss();
                            
                            loadInNewTab(url);
                        }
                    };
                    t.start();
                }
                
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No leaves WiFi as it is and opens the URL at once.
                    loadInNewTab(url);
                }
                
            })
            .create();
            dialog.show();
        }
    }
    
    private void loadInNewTab(final String url) {
        FlurryHelper.logEvent("PAGE_LOAD_FROM_VCAST");
        
        // runOnUiThread is needed because this is also called from the waiting thread.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                context.loadInNewTab(url);
            }
        });
    }

    @Override
    public void onConfigurationChanged(boolean isLandscape) {
        super.onConfigurationChanged(isLandscape);
        
        // Fixed size in dp, converted by setLayoutParams regardless of orientation; e.g. at
        // density 2.0 the panel is 532 by 720 px.
        int w = 266;
        int h = 360;
        
        setLayoutParams(w, h);
    }
    
    @Override
    protected String getClickEventId() {
        return "VCAST_BUTTON_PRESSED";
    }
    
    
}
