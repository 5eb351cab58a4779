/*
 * Shows a dimmed overlay screen where the user picks or types a concept and browses tabs of
 * content built for it by an Extensions object taken from the application store. Two galleries,
 * the tabs and a tab index, mirror each other's selection. An EditSelector backed by
 * ConceptsAdapter edits the shared mConcepts list and pushes the chosen concept into the tab
 * adapter and the ad keyword. A Handler carries card selection, expiry and a self-repeating ad
 * refresh. Lifecycle methods manage an optional screen wake lock, fullscreen mode, analytics
 * sessions and the current web view's timers.
 */
package com.ralrara.browser.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.ralrara.browser.R;
import com.ralrara.browser.core.historybookmark.BookmarkTabActivity;
import com.ralrara.browser.core.BrowserApp;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.core.tabs.TabManager;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.TimingLogger;
import com.ralrara.browser.widget.EditSelector;
import com.ralrara.comms.client.CommsServiceCallbackHandler;

import java.util.ArrayList;

public class AugmentActivity extends Activity {
	static final long CARD_HOLD_TIME = 500;
	/**
	 * Intent extra keys: EXTRA_CONCEPTS carries the initial concept list and EXTRA_CONCEPT the
	 * concept to open on.
	 */
	public static final String EXTRA_CONCEPTS = "c_list";
	public static final String EXTRA_CONCEPT = "concept";
	static final String TAG = "AugAct";

	ArrayList<String> mConcepts;
	Gallery mTabs;
	ImageView mBackButton;
	Extensions.TabAdapter mTabAdapter;
	EditSelector mConceptsView;
	ConceptsAdapter mConceptsAdapter;
	Extensions.TabIndexAdapter mTabIndexAdapter;
	Gallery mTabIndex;
	View mExploreMainView;
	Drawable mIndexBGDrawable;
	Extensions mExtensions;
	/**
	 * Position in mConcepts of the chosen concept; the analytics event fires only when a different
	 * position is picked.
	 */
	int currentConceptIndex;
	PowerManager.WakeLock mScreenLock;
	String mCurrentConcept;
	long mExpiresOn;
	GoogleAdView adView;
	View adSeparator;
	/**
	 * Read from the keepScreenOn extra; onPause always releases the wake lock, so onResume takes
	 * it again only when this is set.
	 */
	boolean mKeepScreen;
	View titleView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MLog.enable(TAG);
		MLog.i(TAG, "in augment");
		FlurryHelper.logEvent("AUG_OPENED");
		TimingLogger timer = new TimingLogger(TAG, "aug start");
        // Dims whatever lies behind this window to half brightness, so the screen reads as an
        // overlay.
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
		mExtensions = (Extensions)
			((BrowserApp)getApplication()).getFromStore("Extensions");
		Intent intent = getIntent();
		mCurrentConcept = intent.getStringExtra(EXTRA_CONCEPT);
		// Search mode: the requested concept equals the explore_user_terms string, so the user is
		// expected to type a term rather than open a given concept.
		boolean startSearch = 
			mCurrentConcept.equals( getResources().getString
					(R.string.explore_user_terms));
		mConcepts = intent.getStringArrayListExtra(EXTRA_CONCEPTS);
		// find out if we need to keep screen on
		mKeepScreen = intent.getBooleanExtra("keepScreenOn",false);
		setKeepScreenOn(mKeepScreen);
		// make sure the extensions object knows what augment activity to 
		// use
		mExtensions.setAugmentActivity(this);
		// this builds the tab adapter for this activity
		mTabAdapter = mExtensions.getTabAdapter(this); 
		timer.addSplit("before layout");
		mExploreMainView = getLayoutInflater().
			inflate(R.layout.explore_main_new, null);
		mTabs = (Gallery) mExploreMainView.findViewById(R.id.explore_tabs);
        // MSG_SELECTCARD forwards arg1 to the tab adapter, MSG_EXPIRES closes the activity, and
        // MSG_AD_REFRESH loads ads for the keyword in msg.obj.
        mHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		if (msg.what == MSG_SELECTCARD)
        			mTabAdapter.onCardSelected(msg.arg1);
        		else if (msg.what == MSG_EXPIRES) {
        			MLog.i(TAG, "data is expired, closing augmentations");
        			finish();
        		}else if (msg.what == MSG_AD_REFRESH) {
        			// The refresh keeps reposting itself until onDestroy clears shouldRefreshAd;
        			// setAdContent removes any pending repost before starting a new chain.
        			if(shouldRefreshAd) {
	        			MLog.i(TAG, "Refreshing ad. keyword = ", msg.obj);
						// Keywords are the concept plus a fixed suffix, e.g. "jazz" gives
						// "jazz,Android".
						AdSenseSpec adSenseSpec = new AdSenseSpec("ADSENSE_CLIENT_ID_PLACEHOLDER")
														.setCompanyName("Sample Corp")
														.setAppName("Sample App")
														.setChannel("Explore")
														.setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
														.setKeywords(msg.obj.toString() + ",Android")
														.setAdTestEnabled(false);
						adView.showAds(adSenseSpec);
						// Post a new ad request after 11 seconds.
						sendMessageDelayed(obtainMessage(MSG_AD_REFRESH,msg.obj),
								11*1000);
        			}
        		}
        	}
        };
		
		// set ad view in landscape/portrait mode
		adView = (GoogleAdView)mExploreMainView.findViewById(R.id.adview);
		adSeparator = mExploreMainView.findViewById(R.id.adSeparator);
		int currentOrientaton = getResources().getConfiguration()
                .orientation;
		// Ads show in any orientation except landscape; onConfigurationChanged applies the same
		// rule after a rotation.
		if(currentOrientaton == Configuration.ORIENTATION_LANDSCAPE) {
			adView.setVisibility(View.GONE);
			adSeparator.setVisibility(View.GONE);
		} else {
			adView.setVisibility(View.VISIBLE);
			adSeparator.setVisibility(View.VISIBLE);			
		}
		
		mTabIndex = (Gallery) mExploreMainView.findViewById(R.id.explore_tabindex);
		mTabIndexAdapter = mExtensions.getTabIndexAdapter(this);
		// Selection callbacks fire once a fling settles, not for every item passed during it.
		mTabs.setCallbackDuringFling(false);
		mTabs.setAdapter(mTabAdapter);
		mTabs.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View currentView,
					int position, long arg3) {
				MLog.i(TAG, "tab selected: ", position, " first: ", mSelectCount);
				// Mirror the selection into the index gallery unless mSelectCount is exactly 1, in
				// which case the count is bumped instead; the index listener below applies the
				// same rule in reverse through the same counter.
				if (mSelectCount != 1) {
					mTabIndex.setSelection(position);
					mSelectCount = 0;
				}
				else
					mSelectCount++;
				mTabIndex.invalidate();
			}

			/* unused */
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		mTabIndex.setAdapter(mTabIndexAdapter);
		mTabIndexAdapter.setGallery(mTabIndex);
		mIndexBGDrawable = getResources().getDrawable(R.drawable.explore_tabindex_bkg);
		mTabIndex.setSpacing(10);
		mTabIndex.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View currentView,
					int position, long arg3) {
				MLog.i(TAG, "tab index selected: ", position, " first ", mSelectCount);
				if (mSelectCount != 1) {
					mTabs.setSelection(position);
					mSelectCount = 0;
				}
				else
					mSelectCount++;
				// Recolour the index cells so the highlight follows the new selection.
				selectIndex(position);
			}

			/* unused */
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		mConceptsView = (EditSelector) mExploreMainView.findViewById(R.id.explore_terms);
		mConceptsAdapter = new ConceptsAdapter();
		mConceptsView.setAdapter(
				mConceptsAdapter, startSearch);
		mConceptsView.setOnSelectedListener(new EditSelector.OnSelectedListener() {
				@Override
				public void onSelected(int position) {
					MLog.i(TAG, "onSelected");
					// Only a move to a different position counts as a concept change for
					// analytics.
					if (position != currentConceptIndex) {
						currentConceptIndex = position;
						FlurryHelper.logEvent("AUG_CONCEPT_CHANGED");
					}
					String concept = (String) mConceptsAdapter.getItem(position);
					mCurrentConcept = concept;
					// this builds the tabs for updated concept
					mTabAdapter.setConcept(concept);
					// Ad keywords follow the concept, and the refresh chain restarts at once.
					setAdContent(mCurrentConcept);
					MLog.i(TAG, "after setconcept");
				}
				@Override
				public int onNewText(String text) {
					MLog.i(TAG, "onnewtext");
					FlurryHelper.logEvent("NEW_AUG_SEARCH");
					// Typed text reuses a matching entry or is inserted at position 0, e.g. [a, b]
					// plus "c" gives [c, a, b] and returns 0; the selector shows the returned row.
					int index = mConceptsAdapter.addOrFindConcept(text);
					currentConceptIndex = index;
					setAdContent(text);
					return index;
				}
				@Override
				public void onNothingEntered() {
					// Closing on an empty entry happens only in search mode.
					if (startSearch) {
						finish();
					}
				}
		});
		
		if (startSearch) {
			// With more than one concept, start on the first; with one or none, show empty tabs
			// until the user types a term.
			if (mConcepts.size() > 1) {
				MLog.i(TAG, "setSelection");
				currentConceptIndex = 0;
				mConceptsView.setSelection(0);
			}
			else {
				mTabAdapter.initEmpty();
			}
		}
		else {
			// Normal mode: make sure the requested concept is listed and select it, e.g. "b" in
			// [a, b] selects 1, while "z" is inserted and selects 0.
			int index = mConceptsAdapter.addOrFindConcept(mCurrentConcept);
			currentConceptIndex = index;
			mConceptsView.setSelection(index);
		}
		mBackButton = (ImageView) mExploreMainView.findViewById(R.id.explore_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MLog.i(TAG, "back to main activity");
				finish();
			}
		});
		setContentView(mExploreMainView);
		timer.addSplit("after oncreate");
		timer.dumpToLog();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop.
		FlurryHelper.startSession(this, "FLURRY_API_KEY_PLACEHOLDER");
	}
	@Override
	protected void onStop() {
		FlurryHelper.endSession(this);
		super.onStop();
	}
	/**
	 * Message codes for mHandler; MSG_SELECTCARD puts the card position in arg1 and MSG_AD_REFRESH
	 * puts the keyword in obj.
	 */
	static final int MSG_SELECTCARD = 101;
	static final int MSG_EXPIRES = 201;
	static final int MSG_AD_REFRESH = 301;
	Handler mHandler;
	/**
	 * Shared by both gallery selection listeners to decide whether a selection is mirrored into
	 * the other gallery.
	 */
	int mSelectCount = 0;
	/**
	 * Cleared in onDestroy so the MSG_AD_REFRESH loop stops reposting itself.
	 */
	private boolean shouldRefreshAd = true;
	
	private void setAdContent(String concept) {
			MLog.i(TAG, "Setting ad keyword = ", concept);
			// Dropping queued refreshes leaves one refresh chain, so ads switch to the new keyword
			// now instead of when the old 11-second delay ends.
			mHandler.removeMessages(MSG_AD_REFRESH);
			Message m = new Message();
			m.what = MSG_AD_REFRESH;
			m.obj = concept;
			mHandler.sendMessage(m);
	}
	
	/**
	 * position is not used; children are matched against the selected view, and only visible
	 * children are recoloured.
	 */
	private void selectIndex(int position) {
		View selected = mTabIndex.getSelectedView();
		for (int i = 0; i < mTabIndex.getChildCount(); i++) {
			View v = mTabIndex.getChildAt(i);
			// The child matching the gallery's selected view turns dark grey and all others are
			// cleared.
			if (v.equals(selected))
				v.setBackgroundColor(Color.DKGRAY);
			else
				v.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	private void selectTab(int position, boolean fromIndex) {
	}
	private void animateOut() {
		// Slides the tab gallery up by the full display height over 300 ms as the activity pauses.
		int height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,Animation.ABSOLUTE, 0,Animation.ABSOLUTE, -height);
		anim.setDuration(300);
		anim.startNow();
		mTabs.setAnimation(anim);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Read on every resume, so the current status bar preference applies each time the
		// activity returns.
		showFullScreen(PreferencesSettings.getInstance().isShowStatusBar());
		if (mKeepScreen)
			acquireScreenWakeLock();
		
		// Timers resumed here when the in-built flash player flag is set are paused again in
		// onPause.
		if (Main.hasInBuiltFlashPlayer) {
			TabManager.getInstance().getCurrentWebView().resumeTimers();
		}
		CommsServiceCallbackHandler.setRunningActivity(this);
	}

	@Override
	public void onPause() {
		// Starts the slide-out, tells Extensions this activity is closing and drops the wake lock
		// before the superclass pause.
		animateOut();
		mExtensions.onCloseAugmentActivity();
		releaseScreenWakeLock();
		super.onPause();
		if (Main.hasInBuiltFlashPlayer) {
			TabManager.getInstance().getCurrentWebView().pauseTimers();
		}
	}
	
	@Override
	protected void onDestroy() {
		shouldRefreshAd = false;
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (adView != null) {
			// Same rule as onCreate: hide the ad and its separator in landscape and show them
			// otherwise.
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			    adView.setVisibility(View.GONE);
				adSeparator.setVisibility(View.GONE);
			} else {
			    adView.setVisibility(View.VISIBLE);
			    adSeparator.setVisibility(View.VISIBLE);						
			}
		}
	}
	
	private void setKeepScreenOn(boolean keep) {
		if (keep)
			acquireScreenWakeLock();
		else
			releaseScreenWakeLock();
	}
	
	private void acquireScreenWakeLock() {
		// The null check stops a second call from creating and acquiring another lock; while held,
		// the lock keeps the screen on and bright.
		if (mScreenLock == null) {
	        PowerManager pm =
	            (PowerManager) getSystemService(Context.POWER_SERVICE);
	        mScreenLock =
	        	pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
	        		BookmarkTabActivity.class.getName());
	        mScreenLock.acquire();
		}
	}

	private void releaseScreenWakeLock() {
		// Nulling the field lets the next acquire create a fresh lock and makes repeated releases
		// do nothing.
		if (mScreenLock != null) {
			mScreenLock.release();
			mScreenLock = null;
		}
	}	
	
	/**
	 * Support the full screen view. This will decide whether to close the
	 * title bar for a full screen representation of the current web page.
	 * 
	 * @param flag
	 *            If true the indicator bar will be enabled, disabled
	 *            otherwise.
	 */
	public void showFullScreen(boolean flag) {
		// FLAG_FULLSCREEN hides the status bar, so it is set when the preference says not to show
		// it.
		if (!flag) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Backs the EditSelector with the activity's mConcepts list; insertions go straight into that
	 * list.
	 */
	class ConceptsAdapter extends BaseAdapter {
		/**
		 * Returns the first matching index, or inserts at 0 and returns 0; an insert shifts every
		 * existing entry down one, so indexes held from before it go stale.
		 */
		public int addOrFindConcept(String s) {
			int index = getConceptPosition(s);
			if (index == -1) {
				index = 0;
				mConcepts.add(0, s);
				notifyDataSetChanged();
			}
			return index;
		}
		/**
		 * Linear scan with equals, returning the first match; -1 means absent.
		 */
		private int getConceptPosition(String s) {
			int index = 0;
			for (String c:mConcepts) {
				if (c.equals(s))
					return index;
				index++;
			}
			return -1;
		}
		public int getCount() {
			return mConcepts.size();
		}
		public Object getItem(int pos) {
			return mConcepts.get(pos);
		}
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses convertView when given, otherwise inflates the app's own simple_list_item_1
		 * layout, then fills its text1 view.
		 */
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater li = LayoutInflater.from(AugmentActivity.this);
				v = li.inflate(R.layout.simple_list_item_1, null);
			}
			v.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
					));
			TextView tv = (TextView) v.findViewById(R.id.text1);
			tv.setText(mConcepts.get(position));
			return v;
		}
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater li = LayoutInflater.from(AugmentActivity.this);
				v = li.inflate(android.R.layout.simple_list_item_1, null);
			}
			v.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
					));
			final TextView tv = (TextView) v.findViewById(android.R.id.text1);
			tv.setText(mConcepts.get(position));
			return v;
		}
	}
}
