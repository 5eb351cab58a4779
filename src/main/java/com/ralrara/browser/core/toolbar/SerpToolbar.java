/*
 * Drives a strip of six search-category buttons that reloads the main web view with a results page
 * for the current keyword in the tapped category. Almost all state is static (selected index,
 * visibility flag, keyword, the Main reference and the ad-refresh flag), so every instance and the
 * static helpers share it, and any path into shouldShowAd(int) needs _main set by the constructor
 * first. Picking a new category highlights its button and turns ad refreshing on or off. While the
 * refresh flag is set, a Handler re-arms itself every 11 seconds. Ads are turned on only outside
 * landscape orientation.
 */
package com.ralrara.browser.core.toolbar;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdSenseSpec;
import com.ralrara.browser.R;
import com.ralrara.browser.core.Constants;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.URLUtils;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.TouchButton;

public class SerpToolbar {
	
	private final static String TAG = SerpToolbar.class.getName();

    private ViewGroup serpBar;
	private TouchButton googleButton;
	private TouchButton facebookButton;
	private TouchButton videoButton;
	private TouchButton trendsButton;
	private TouchButton tweetsButton;
	private TouchButton amazonButton;
	/**
	 * Index into Constants.SERP_CATEGORIES, defaulting to 0 (the Google button) and shared by all
	 * instances.
	 */
	private static int selectedCategoryIndex;
	private static boolean isVisible;
	private static String searchKeyword = "";
	private static Main _main;
	
	private static final int MSG_AD_REFRESH = 101;
	private static final int MSG_ADJUST_POINTERS = 201;
	/**
	 * Gate for the refresh loop: clearing it stops the handler from re-arming on its next message,
	 * but does not remove a message that is already queued.
	 */
	private static boolean shouldRefreshAd;
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * loads this class, and messages are handled on that thread.
	 */
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_AD_REFRESH && shouldRefreshAd){
				MLog.i(TAG, "Refreshing ad. keyword = ", searchKeyword);
				
				//refresh ad
				new AdSenseSpec("YOUR_ADSENSE_CLIENT_ID")
		        .setCompanyName("Acme Works")
		        .setAppName("Acme Viewer")
		        .setChannel("Explore")
		        .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
		        .setKeywords(searchKeyword + ",Android")
		        .setAdTestEnabled(false);
				
				// Re-queues itself, so refreshing continues every 11 seconds until shouldRefreshAd
				// is cleared or onExit removes the pending message.
				sendMessageDelayed(obtainMessage(MSG_AD_REFRESH), 11000); //refresh ad in SERP bar every 11s
			}else if(msg.what == MSG_ADJUST_POINTERS){
			}
		}
	};

	
	/**
	 * Maps each button to its category index by view id; the order 0 to 5 must match
	 * Constants.SERP_CATEGORIES and the checks in setPressedButtonImage.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == googleButton.getId()){
				selectCategory(0);
			}
			else if(v.getId() == facebookButton.getId()){
				selectCategory(1);
			}
			else if(v.getId() == videoButton.getId()){
				selectCategory(2);
			}
			else if(v.getId() == trendsButton.getId()){
				selectCategory(3);
			}
			else if(v.getId() == tweetsButton.getId()){
				selectCategory(4);
			}
			else if(v.getId() == amazonButton.getId()){
				selectCategory(5);
			}
		}
	};
	
	
	public SerpToolbar(Main main, View parent){
		MLog.enable(TAG);
		// _main is static, so constructing a second toolbar replaces the Main used by every
		// instance and by the static helpers.
		_main = main;
		init(parent);
	}
	
	private void init(View parent){
		serpBar = (ViewGroup)parent.findViewById(R.id.serpbar);
		// The bar starts hidden.
		serpBar.setVisibility(ViewGroup.GONE);
		
		//now setup buttons
		googleButton = (TouchButton)parent.findViewById(R.id.serp_google);
		googleButton.setOnClickListener(clickListener);
		
		facebookButton = (TouchButton)parent.findViewById(R.id.serp_facebook);
		facebookButton.setOnClickListener(clickListener);
		
		videoButton = (TouchButton)parent.findViewById(R.id.serp_video);
		videoButton.setOnClickListener(clickListener);
		
		trendsButton = (TouchButton)parent.findViewById(R.id.serp_trends);
		trendsButton.setOnClickListener(clickListener);
		
		tweetsButton = (TouchButton)parent.findViewById(R.id.serp_twitter);
		tweetsButton.setOnClickListener(clickListener);
		
		amazonButton = (TouchButton)parent.findViewById(R.id.serp_amazon);
		amazonButton.setOnClickListener(clickListener);
	}
	
	/**
	 * Acts only while isVisible is set. The page is reloaded even when the same category is tapped
	 * again, but logging, the ad decision and the highlight update run only on a real change:
	 * tapping index 2 twice loads twice but logs one event.
	 */
	private void selectCategory(int pos){
		if(isVisible){
			MLog.i(TAG, "*** tab selected: ", pos);
			_main.getWebView().loadUrl(URLUtils.getSerpUrl(pos, searchKeyword));
			if(pos != selectedCategoryIndex){
				//log only tab changing.
				FlurryHelper.logEvent("OPENED_" + Constants.SERP_CATEGORIES[pos] + "_FROM_SERPBAR");
				selectedCategoryIndex = pos;
				
				if(shouldShowAd(pos)){
					showAd();
				}else{
					hideAd();
				}
				setPressedButtonImage();
			}
		}
	}
	
	/**
	 * Gives the button matching selectedCategoryIndex its highlighted image and the other five
	 * their plain images; an index outside 0 to 5 leaves none highlighted.
	 */
	public void setPressedButtonImage(){

		if(selectedCategoryIndex == 0){
			googleButton.setImageResource(R.drawable.google_high);
		}
		else{
			googleButton.setImageResource(R.drawable.google);
		}
		if(selectedCategoryIndex == 1){
			facebookButton.setImageResource(R.drawable.facebook_high);
		}
		else{
			facebookButton.setImageResource(R.drawable.facebook_serp);
		}
		if(selectedCategoryIndex == 2){
			videoButton.setImageResource(R.drawable.video_high);
		}
		else{
			videoButton.setImageResource(R.drawable.video);
		}
		if(selectedCategoryIndex == 3){
			trendsButton.setImageResource(R.drawable.trending_high);
		}
		else{
			trendsButton.setImageResource(R.drawable.trending);
		}
		if(selectedCategoryIndex == 4){
			tweetsButton.setImageResource(R.drawable.twitter_high);
		}
		else{
			tweetsButton.setImageResource(R.drawable.twitter_serp);
		}
		if(selectedCategoryIndex == 5){
			amazonButton.setImageResource(R.drawable.amazon_high);
		}
		else{
			amazonButton.setImageResource(R.drawable.amazon);
		}
	}
	
	/**
	 * Landscape stops ad refreshing; returning to portrait restarts it only if the bar is visible
	 * and the current category takes ads.
	 */
	public void onConfigurationChanged(boolean landscape){
		if(landscape){
			hideAd();
		}else{
			if(shouldShowAd()){
				showAd();
			}
		}
	}
	
	public void show(int serpCatIndex){
	}
	
	public void hide(){
		// Stops the ad loop before hiding; clearing isVisible then makes selectCategory ignore
		// taps.
		hideAd();
		serpBar.setVisibility(ViewGroup.GONE);
		isVisible = false;
		
	}
	
	public static boolean shouldShowAd(){
		// Short-circuits on isVisible, so _main is not read while the bar is hidden.
		return isVisible && shouldShowAd(selectedCategoryIndex);
	}
	
	public static int getSelectedItem(){
		return selectedCategoryIndex;
	}
	
	public static boolean isVisible(){
		return isVisible;
	}
	
	public void setSearchKeyword(String s){
		searchKeyword = s;
	}
	
	 /**
     *
     * @param pos category index
     * @return false if the category is not supposed to
     * support ads or if orientation is landscape,
     * otherwise true
     */
    private static boolean shouldShowAd(int pos){
        boolean check = false;
        int orientation = _main.getResources().getConfiguration().orientation;
        // Names are compared case-insensitively against the ad list; pos must be a valid index
        // into SERP_CATEGORIES, or the array lookup throws.
        if(orientation != Configuration.ORIENTATION_LANDSCAPE){
            for(String adCat : Constants.SERP_CATEGORIES_WITH_AD){
                if(adCat.equalsIgnoreCase(Constants.SERP_CATEGORIES[pos])){
                    return true;
                }
            }
        }
        return check;
    }
    
    private static void showAd(){
    	shouldRefreshAd = true;
    	refreshAd();
    }
    
    private static void hideAd(){
    	shouldRefreshAd = false;
    }
    
    private static void refreshAd(){
    	// remove any previously queued refresh and queue a new one,
    	// so only the newest request triggers a refresh
    	mHandler.removeMessages(MSG_AD_REFRESH);
    	Message msg = new Message();
    	msg.what = MSG_AD_REFRESH;
    	// Sent with no delay, so the first refresh runs on the handler's next turn and later ones
    	// follow every 11 seconds.
    	mHandler.sendMessage(msg);
    }
    
    /**
     * Clears the flag and also drops the queued message, so the loop stops at once instead of
     * after one more run.
     */
    public static void onExit(){
    	shouldRefreshAd = false;
    	mHandler.removeMessages(MSG_AD_REFRESH);
    }
    
    public static void onActivityStop(){
    }
    
    public static void onActivityStart(){
    }

	/**
	 * Changes only the view; the static isVisible flag read by selectCategory and shouldShowAd is
	 * left as it is.
	 */
	public void setVisibility(int visibleState) {
		serpBar.setVisibility(visibleState);
	}

	public int getVisibility() {
		return serpBar.getVisibility();
	}

	public int getHeight() {
		return serpBar.getHeight();
	}

}
