/*
 * Forwards page start and finish events to the WebViewImpl that raised them. A start is also
 * reported as a foreground start only when the view is attached to a window.
 */
package com.ralrara.browser.core;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientImpl extends WebViewClient {


    @Override
    public void onPageStarted(WebView inView, String inUrl, Bitmap inFavicon) {
        if (isCurrent(inView)){
            ((WebViewImpl)inView).onPageStarted(inUrl); //Ensure the page is current
        }
        ((WebViewImpl)inView).onPageLoadStartInBkg(inUrl);
    }

    @Override
    public void onPageFinished(WebView inView, String inUrl) {
        ((WebViewImpl)inView).onPageLoadFinish(inUrl);
    }

    public boolean isCurrent(WebView inView){
        // A view is current when it is non-null and has a window token, which means it is attached
        // to a window.
        return inView != null && inView.getWindowToken()!= null;
    }
}
