/*
 * Shows a bar of search-result category tabs with left and right arrow buttons, plus an ad panel.
 * Tapping a tab loads the results URL for that category and the current keyword and highlights the
 * tab. It then shows or hides the ad by category and orientation, and for category 0 it fires a
 * background request. The gallery, ad view, selected index, visibility and keyword are static, so
 * they are shared by every toolbar instance. A static Handler repeats the ad refresh every 11
 * seconds while shouldRefreshAd is set. onExit drops the static views, and onActivityStop and
 * onActivityStart hide and restore the ad.
 */
package com.ralrara.browser.core;

import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.ralrara.browser.R;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebServiceCall;
import com.ralrara.browser.widget.Gallery;
import com.ralrara.browser.widget.TouchButton;

import java.io.InputStream;
import java.util.ArrayList;

public class SerpToolbar {
	
	private static final String TAG = SerpToolbar.class.getName();
	
	/**
	 * Message codes for mHandler; only MSG_AD_REFRESH triggers any work.
	 */
	private static final int MSG_AD_REFRESH = 101;
	private static final int MSG_ADJUST_POINTERS = 201;
	
	/**
	 * Static, so only the first toolbar builds it and later ones reuse it; attach and detach move
	 * it into this bar.
	 */
	private static Gallery tabs;
	private ViewGroup serpBar;
	private TouchButton leftButton;
	private TouchButton rightButton;
	
	/**
	 * Static so the static ad helpers can read the orientation and reach the ad view.
	 */
	private static Main _main;
	
	private static boolean isVisible = false;

	/**
	 * Index into Constants.SERP_CATEGORIES; written by show and selectCategory and read by the ad
	 * checks and selectIndex.
	 */
	private static int selectedCategoryIndex;
	
	private static String searchKeyword = "";
	
	private static GoogleAdView adView;
	private static boolean shouldRefreshAd;
	
	public SerpToolbar(Main main, View parent) {
		MLog.enable(TAG);
		// Stored before init because init and the static helpers read _main.
		_main = main;
		init(parent);
	}
	
	private void init(View parent) {
		serpBar = (ViewGroup) parent.findViewById(R.id.serpbar);
		serpBar.setVisibility(View.GONE);
		
		leftButton = new TouchButton(_main);
		// Fixed ids let the gallery's RIGHT_OF and LEFT_OF rules refer to the buttons and let
		// clickListener tell them apart.
		leftButton.setId(1234);
		leftButton.setPadding(0, 4, 0, 0);
		leftButton.setImageResource(R.drawable.serp_left);
		
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, the value these verb rules expect; they take effect only if
		// serpbar lays out its children as a RelativeLayout.
		parms.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		parms.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		leftButton.setLayoutParams(parms);
		leftButton.setOnClickListener(clickListener);
		serpBar.addView(leftButton);
		
		rightButton = new TouchButton(_main);
		rightButton.setId(4321);
		rightButton.setPadding(0, 4, 0, 0);
		rightButton.setImageResource(R.drawable.serp_right);
		
		parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parms.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		parms.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		rightButton.setLayoutParams(parms);
		rightButton.setOnClickListener(clickListener);
		serpBar.addView(rightButton);
		
		// Built only while the static gallery is null; the anonymous subclass captures the
		// instance that created it, so its scrolls update that instance's arrows.
		if (tabs == null) {
			tabs = new Gallery(_main) {
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// The default scroll runs first, so the arrows reflect the new visible range.
					boolean result = super.onScroll(e1, e2, distanceX, distanceY);
					SerpToolbar.this.adjustPointers();
					return result;
				}					
			};
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			params.addRule(RelativeLayout.RIGHT_OF, leftButton.getId());
			params.addRule(RelativeLayout.LEFT_OF, rightButton.getId());
			tabs.setLayoutParams(params);
			tabs.setPadding(2, 4, 2, 4);
			tabs.setSpacing(1);
			tabs.setCallbackDuringFling(false);
			ArrayList<String> tabsIndex = new ArrayList<String>();
			for (String category: Constants.SERP_CATEGORIES) {
				tabsIndex.add(category);
			}
					
			tabs.setUseSmoothScrolling(true);
			tabs.setAdapter(new TabIndexAdapter(tabsIndex));
			// The bar starts on the first category, and the static index is kept in step with it.
			tabs.setSelection(0);
			selectedCategoryIndex = 0;
			
			tabs.setOnItemSelectedListener(itemSelectedListener);
			tabs.setOnItemClickListener(itemClickListener);
			
			// The ad view is looked up once, together with the gallery, and is cleared again only
			// by onExit.
			adView = (GoogleAdView) _main.getMainView().findViewById(R.id.adview);
			
		}
	}
	
	/**
	 * Shows an arrow only toward hidden tabs: with 8 tabs and positions 0 to 3 visible, left is
	 * gone and right shows; both are hidden when every tab fits.
	 */
	private void adjustPointers() {
		int firstVisible = tabs.getFirstVisiblePosition();
		int lastVisible = tabs.getLastVisiblePosition();
		
		if (firstVisible == 0 && lastVisible == (tabs.getCount() -1 )) {
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		} else if (firstVisible == 0) {
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
		} else if (lastVisible == (tabs.getCount() -1)) {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.GONE);
		} else {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void selectCategory(int which) {
		// Taps are ignored while the bar is hidden.
		if (isVisible) {
			MLog.i(TAG, "*** tab selected: ", which);
			
			// Re-tapping the current category reloads the page; the steps below run only when the
			// category changes.
			_main.getWebView().loadUrl( URLHelper.getSerpUrl(which, searchKeyword));
		
			if (which != selectedCategoryIndex) {
				FlurryHelper.logEvent("OPENED_" + Constants.SERP_CATEGORIES[which] + "_FROM_SERPBAR");
				selectedCategoryIndex = which;
				tabs.setSelection(which, true);
				
				if (shouldShowAd(which)) {
					showAd();
				} else {
					hideAd();
				}
				
				// Re-highlights the tabs after the selection moves.
				selectIndex();
					
				if (selectedCategoryIndex == 0) {
					// Category 0 also sends the keyword to the server in the background.
					sendPrecacheRequest();
				}
			}
		}
	}
	
	private void selectIndex() {
		// Only the gallery's current child views are restyled; each carries its adapter position
		// as a tag set in getView, and that tag is matched against the selected index.
		for (int i=0; i<tabs.getChildCount(); i++) {
			View v = tabs.getChildAt(i);
			if (((Integer)v.getTag()).intValue() == selectedCategoryIndex) {
				v.setBackgroundResource(R.drawable.serp_selected);
				v.setSelected(true);
				v.setFocusable(true);
				v.requestFocus();
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
				v.setSelected(false);
				v.setFocusable(false);
			}
		}
	}
	
	private void sendPrecacheRequest() {
		// Runs on its own thread to keep the network call off the UI thread; the response is
		// closed unread, and any failure is only printed.
		Thread precacheThread = new Thread() {
			public void run() {
				try {
					String url = "http://portal.example/precache.php?q=" + Uri.encode(searchKeyword);
					MLog.i(TAG, "Sending precache request with url = ", url);
					InputStream in = WebServiceCall.get(url, 8000);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};	
		precacheThread.start();
	}
	
	private class TabIndexAdapter extends BaseAdapter {
		ArrayList<String> index;
		public TabIndexAdapter(ArrayList<String> index) {
			this.index = index;
		}
		public int getCount() {
			return index.size();
		}
		public Object getItem(int position) {
			return index.get(position);
		}
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is not reused; each item is 120
			// pixels wide and tagged with its position for selectIndex.
			LayoutInflater inflater = LayoutInflater.from(_main);	
			View v = inflater.inflate( R.layout.serpitem, null );
			TextView textView = (TextView) v.findViewById(R.id.tabindexitem_name);
			textView.setText(index.get(position));
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			
			android.widget.Gallery.LayoutParams params = new android.widget.Gallery.LayoutParams(120, android.widget.Gallery.LayoutParams.WRAP_CONTENT);
			v.setLayoutParams(params);
			v.setTag(position);
			return v;
		}
	}
	
	/**
	 * Places the bar below the URL bar in landscape and below the menu list in portrait. Ads are
	 * always hidden in landscape; in portrait the ad is shown only when the bar is visible and the
	 * category carries ads.
	 */
	public void onConfigurationChanged(boolean isLandscape) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		if (isLandscape) {
			params.addRule(RelativeLayout.BELOW, R.id.title_urlbar);	
		} else {
			params.addRule(RelativeLayout.BELOW, R.id.title_menulist);
		}
		serpBar.setLayoutParams(params);
		adjustPointers();
		
		if (isLandscape) {
			hideAd();
		} else {
			if (shouldShowAd()) {
				showAd();
			}
		}
	}

	OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			selectCategory(position);
		}
	};
	
	/**
	 * A selection change only re-highlights; loading a category happens through itemClickListener.
	 */
	OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			selectIndex();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
		
	};
	
	/**
	 * The arrows move the selection one step, stopping at either end; they do not call
	 * selectCategory, so no page is loaded.
	 */
	OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == leftButton.getId()) {
				if (tabs.getSelectedItemPosition() != 0) {
					tabs.setSelection(tabs.getSelectedItemPosition()-1, true);
				}
			} else if (v.getId() == rightButton.getId()) {
				if (tabs.getSelectedItemPosition() != (tabs.getCount()-1)){
					tabs.setSelection(tabs.getSelectedItemPosition()+1, true);
				}
			}
			
			adjustPointers();
		}
	 };
	 
	 /**
	  * Detaching first removes the shared gallery from whatever bar holds it, because addView
	  * throws IllegalStateException for a view that already has a parent.
	  */
	 public void attach() {
		detach();
		serpBar.addView(tabs);
	 }
	 
	 public void detach() {
		 ViewGroup parent = (ViewGroup) tabs.getParent();
		 if (parent != null) {
			 parent.removeView(tabs);
		 }
	 }
	
	 public void show(int index) {
		 _main.getMenuBar().hideBottomBar();
		 
		 serpBar.setVisibility(View.VISIBLE);
		 // The flag is set before the ad check below, which returns false while the bar is hidden.
		 isVisible = true;
		 selectedCategoryIndex = index;
		 tabs.setSelection(index, true);
		 selectIndex();
		 adjustPointers();
		 
		 if (selectedCategoryIndex == 0) {
			 sendPrecacheRequest();
		 }
		 
		 if (shouldShowAd()) {
			 showAd();
		 } else {
			 hideAd();
		 }
	 }
	 
	 public void hide() {
		 // Hiding the ad clears shouldRefreshAd, which ends the refresh loop at its next message.
		 hideAd();
		 serpBar.setVisibility(View.GONE);
		 isVisible = false;
	 }
	 
	 /**
	  * False when the bar is hidden, in landscape, or when the selected category is not in
	  * SERP_CATEGORIES_WITH_AD.
	  */
	 public static boolean shouldShowAd() {
		 boolean show = isVisible && shouldShowAd(selectedCategoryIndex);
		 return show;
	 }
	 
	 public static int getSelectedItem() {
		 return selectedCategoryIndex;
	 }
	 
	 public static boolean isVisible() {
		 return isVisible;
	 }
		 
	 public void setSearchKeyword(String sKeyword) {
		 searchKeyword = sKeyword;
	 }
	 
	 private static boolean shouldShowAd(int which) {
		 int orientation = _main.getResources().getConfiguration().orientation;
		 if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 return false;
		 }
		 
		 for (String category: Constants.SERP_CATEGORIES_WITH_AD) {
			 // Category names are compared ignoring case.
			 if (category.equalsIgnoreCase(Constants.SERP_CATEGORIES[which])) {
				 return true;
			 }
		 }
		 return false;
	 }
	 
	 private static void showAd() {
		 adView.setVisibility(View.VISIBLE);
		 // The flag must be set before refreshAd, since the handler only acts and reposts while it
		 // is true.
		 shouldRefreshAd = true;
		 refreshAd();
	 }
	 
	 private static void hideAd() {
		 adView.setVisibility(View.GONE);
		 shouldRefreshAd = false;
	 }
	 
	 private static void refreshAd() {
		 // Dropping pending refreshes first keeps a single loop running; otherwise each showAd
		 // would start another chain that posts every 11 seconds.
		 mHandler.removeMessages(MSG_AD_REFRESH);		 
		 Message msg = new Message();
		 msg.what = MSG_AD_REFRESH;
		 mHandler.sendMessage(msg);		 
	 }
	 
	 /**
	  * The no-argument Handler binds to the Looper of the thread that initializes this class, and
	  * every refresh runs on that thread.
	  */
	 private static Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			if (msg.what == MSG_AD_REFRESH) {
				// Once hideAd clears the flag, the next message does nothing and is not reposted,
				// so the loop ends.
				if (shouldRefreshAd) {
					MLog.i(TAG, "Refreshing ad. keyword = ",searchKeyword);
					AdSenseSpec mAdSpec = new AdSenseSpec("ca-mb-app-pub-0000000000000000")
						.setCompanyName("Example Labs")
						.setAppName("Example Browser")
						.setChannel("Explore")
						.setAdType( AdSenseSpec.AdType.TEXT_IMAGE )
						.setKeywords(searchKeyword+",Android")
						.setAdTestEnabled(false);
					adView.showAds(mAdSpec);
					// Reposts itself 11000 ms later, so ads refresh every 11 seconds until the
					// flag is cleared.
					sendMessageDelayed(obtainMessage(MSG_AD_REFRESH), 11000L);
				}
			} else if (msg.what == MSG_ADJUST_POINTERS) {
				
			}
		 }
	 };
	 
	 public static void onExit() {
		 // Pending refreshes are removed and the flag is cleared before adView is nulled, so no
		 // later message touches the dropped view.
		 mHandler.removeMessages(MSG_AD_REFRESH);
		 shouldRefreshAd = false;
		 // With the statics nulled, the next constructor builds a new gallery and looks up the ad
		 // view again.
		 tabs = null;
		 adView = null;
	 }
	 
	 public static void onActivityStop() {
		 // Guards against calls before init or after onExit.
		 if (adView != null) {
			 hideAd();
		 }
	 }
	 
	 public static void onActivityStart() {
		 if (adView != null) {
			 if (shouldShowAd()) {
				 showAd();
			 }
		 }
	 }
}
