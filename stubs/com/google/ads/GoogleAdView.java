/*
 * Stand-in for the old Google AdSense for Mobile Apps SDK's com.google.ads.GoogleAdView (not
 * served by any registry): a plain, empty view. showAds requests nothing and shows no paid
 * content; it only logs the keywords asked for.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class GoogleAdView extends View {

	private static final String TAG = "GoogleAdView";

	public GoogleAdView(Context context) {
		super(context);
	}

	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showAds(AdSenseSpec spec) {
		Log.i(TAG, "no ads shown (stand-in), keywords: " + spec.getKeywords());
	}
}
