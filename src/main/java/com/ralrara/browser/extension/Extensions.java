/*
 * Loads a fixed list of extension definitions from bundled XML paths, indexes them by name and by
 * aug id, and drives a tabbed explore view built from them. TabAdapter builds a leading "All" tab
 * plus one tab per extension other than missing-videos, and for a concept starts one LoadThread
 * per tab that calls the explore web service off the UI thread. Each result is posted to the
 * shared _handler, which fills that tab's view and notifies the adapter; the adapter then has
 * AllTabAdapter rebuild a round-robin index across every loaded tab. The constructor stores the
 * latest instance statically, and when built from Main also applies the saved enabled flag and
 * registers itself in the application store.
 */
package com.ralrara.browser.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.BrowserApp;
import com.ralrara.browser.core.CatalogService;
import com.ralrara.browser.core.MWebView;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.utils.AsyncTask;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.TimingLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Extensions {
	final static String TAG = "Exts";
	public final static String KEY_EXT = "Extensions";
	public final static String KEY_AUGDATA = "augdata";
	public final static String ID_MISSING_VIDEOS = "missing-videos";
	public final static String ID_EXPLORE_TERMS = "explore-terms";
	final static String ID_IMAGES = "image";
	final static String ID_RELATED_VIDEOS = "videos";
	final static String MISSING_VIDEOS = "video/missingvideos.xml";
	final static String TAB_ALL = "All";
	
	/**
	 * Array order sets _extensionList order, which sets tab order and the order used by
	 * sortCatalogResults; the MISSING_VIDEOS entry is the one whose aug id init records.
	 */
	final static String[] DEF_FILES = {
		MISSING_VIDEOS, 
		"video/relatedvideos.xml", 
		"trends/trends.xml", 
		"tweets/tweets.xml", 
		"photo/photo.xml"	};	


	int _screenHeight;
	String missingVideoAugId;
	
	public String getMissingVideoAugId() {
		return missingVideoAugId;
	}
	/**
	 * Returns null if no loaded extension has missingVideoAugId as its aug id.
	 */
	public Extension getMissingVideoExtension() {
		return _augIdMap.get(missingVideoAugId);
	}
	
	AugmentActivity _augment;
	CatalogResult mCurrentResult;
	
	public void setAugmentActivity(AugmentActivity a) {
		_augment = a;
	}
	
	// maintain map of extensions
	Map<String, Extension> _extensions;
	ArrayList<Extension> _extensionList;
	/**
	 * Keyed by aug id; like _extensions by name, a later extension with a duplicate key replaces
	 * the earlier one here, while both stay in _extensionList.
	 */
	Map<String, Extension> _augIdMap;
	Context _ctx;
	Main _main;
	Handler _handler;
	final static int MSG_AVAIL = 101;
	final static int MSG_NOTAVAIL = 102;	
	final static int MSG_HASVIDEO = 151;
	final static int MSG_STATUS_RECEIVED = 201;
	/**
	 * For MSG_POST_LOAD the message obj is the TabData whose load finished.
	 */
	final static int MSG_POST_LOAD = 301;
	
	final static int FADE_TIME = 250;
	final static int MSG_INVALIDATE = 103;
	
	/**
	 * Null until the first constructor finishes, then the most recently constructed instance.
	 */
	static Extensions _instance;
	
	boolean _showing = false;
	boolean _enabled = false;
	
	/**
	 * _main must be set before init, because init reads it to apply the saved enabled flag and to
	 * register in the app store; _instance is assigned only after init has finished.
	 */
	public Extensions(Context ctx) {
		MLog.enable(TAG);
		_ctx = ctx;
		DownloadManager.initialize(ctx);
		if(_ctx instanceof Main) {
			_main = (Main) _ctx;
		}
		init();
		_instance = this;
	}
	
	public static Extensions getInstance() { return _instance; }

		/**
		 * Stores the web view's catalog result and opens AugmentActivity by explicit class name
		 * only when that result has non-video results; this needs _main to be set.
		 */
		public void OLDstartAugmentActivity(MWebView web) {
			MLog.i(TAG, "starting augment activity");
			CatalogResult cr = web.getCatalogResult();
			MLog.i(TAG, "catalog result: ", cr);
			if(cr != null && cr.getNonVideoResults() > 0 ) {
				mCurrentResult = web.getCatalogResult();
				Intent intent = new Intent();
				intent.setClassName("com.ralrara.browser", AugmentActivity.class.getName());
				_main.startActivity(intent);
			} else {
				MLog.i(TAG, "catalog result null or no results");
			}
		}
	
		
	public void onCloseAugmentActivity() {
		MLog.i(TAG, "on close augment");
		cancelAllTasks();
	}
	
	
	// reports the status of the current web view as not available
	public void setWebViewStatusExpired(WebView web) {
		// Nothing is sent unless this object was built from Main and the given view is the one
		// Main currently shows.
		if(_main != null) {
			WebView wv = _main.getCurrentWebView();
			if(wv != null && wv == web) {
				_handler.sendMessage(_handler.obtainMessage(MSG_NOTAVAIL));
			}
		}
	}
	
	/**
	 * Can post two messages: with 3 video results and hasResults() true it sends MSG_HASVIDEO with
	 * arg1 = 3, then MSG_AVAIL; a null or expired result sends only MSG_NOTAVAIL, and videos
	 * without hasResults() send MSG_HASVIDEO followed by MSG_NOTAVAIL.
	 */
	public void updateStatus(MWebView web) {
		CatalogResult cr = web.getCatalogResult();
		if(cr != null && !cr.isExpired()) {
			int vr = cr.getVideoResults();
			if(vr > 0) {
				_handler.sendMessage(_handler.obtainMessage(MSG_HASVIDEO, vr, -1));
			}
			if(cr.hasResults())  {
				_handler.sendMessage(_handler.obtainMessage(MSG_AVAIL));
				return;
			}
		}
		_handler.sendMessage(_handler.obtainMessage(MSG_NOTAVAIL));
	}

	public void onResult(Extension ext, int nrOfResults, WebView web) {
	}

	public void setEnabled(boolean flag) {
		_enabled = flag;
		MLog.i(TAG, "set extensions enabled: ", flag);
		// The flag is pushed to each loaded extension, not only stored here.
		for(Extension ext : _extensionList) ext.setEnabled(flag);
		if(_enabled) {
			
		}
	}
	
	public boolean isEnabled() {
		return _enabled;
	}
	
	private void init() {
		_extensions = new HashMap<String, Extension>();
		_extensionList = new ArrayList<Extension>();
		_augIdMap = new HashMap<String, Extension>();
		for(String fname : DEF_FILES) {
			MLog.i(TAG, "load extension: ", fname);
			Extension ext = new Extension(_ctx, this, fname);
			MLog.i(TAG, "extension: ", ext);
			_extensions.put(ext.getName(), ext);
			MLog.i(TAG, "ext name: ", ext.getName());
			_extensionList.add(ext);
			_augIdMap.put(ext.getAugId(), ext);
			if(fname.equals(MISSING_VIDEOS))
				missingVideoAugId = ext.getAugId();
		}
		// The size is only a starting capacity; addTask can grow the list past it.
		mTasks = new ArrayList<AsyncTask>(DEF_FILES.length + 8);
		
		// The handler binds to the thread that runs the constructor, so LoadThread results posted
		// here are applied on that thread.
		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case MSG_STATUS_RECEIVED:
					break;
				case MSG_POST_LOAD :
					TabData tab = (TabData) msg.obj;
					// Marking the tab as loaded lets allResultsReceived count it, even when the
					// call produced no data.
					tab.hasWSCalled = true;
					MLog.i(TAG, "post load ", tab, " ext: ", tab.extension.getName());
					MLog.i(TAG, "list data: ", tab.listData);
					ViewGroup tabView = (ViewGroup) tab.tabView;
					// A null list is handled like an empty one: the empty text shows, and the
					// spinner is hidden in every branch.
					if(tab.listData != null) {
						if(tab.listData.size() > 0) {
							View dataView = tab.extension.getCardView(tab.listData);
							tabView.addView(dataView);
							View spinner = tabView.findViewById(R.id.all_spinner);
							spinner.setVisibility(View.GONE);				
						} else {
							View txt = tabView.findViewById(R.id.all_empty);
							txt.setVisibility(View.VISIBLE);
							View spinner = tabView.findViewById(R.id.all_spinner);
							spinner.setVisibility(View.GONE);
						}
					} else {
						View txt = tabView.findViewById(R.id.all_empty);
						txt.setVisibility(View.VISIBLE);
						View spinner = tabView.findViewById(R.id.all_spinner);
						spinner.setVisibility(View.GONE);
					}
					MLog.i(TAG, "view built");
					// The tab's adapter rebuilds the All index, so the new items also appear in
					// the All tab.
					tab.adapter.notifyDataSetChanged();
					break;
				}
			}
		};
		
		// Skipped when the context is not Main.
		if(_main != null) {
			setEnabled(PreferencesSettings.getInstance().isExtEnabled());
		
			((BrowserApp) _main.getApplication()).putInStore(KEY_EXT, this);
		}
		
	}
	

	/**
	 * Converts dp to pixels with rounding; at density 1.5, dip(120) gives 120 * 1.5 + 0.5 = 180.5,
	 * truncated to 180.
	 */
	public int dip(int dps) {
		float scale = _ctx.getResources().getDisplayMetrics().density;
		return  (int) (dps * scale + 0.5f);
	}
	
	/**
	 * Per-tab state; the All tab at position 0 has a null extension and is created already marked
	 * loaded.
	 */
	private class TabData implements Serializable {
		Extension extension;
		View tabView;
		ArrayList<DO> listData;
		boolean hasWSCalled;
		TabAdapter adapter;
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("tab data: (").append("extension: ").append(extension.getShortName());
			return sb.toString();
		}
		
	}

	/**
	 * Guarded by this object's monitor through the synchronized methods below.
	 */
	ArrayList<AsyncTask> mTasks;
	synchronized public void addTask(AsyncTask t) {
		mTasks.add(t);
	}
	synchronized public void cancelTask(AsyncTask t) {
		t.cancel(true);
		mTasks.remove(t);
	}
	/**
	 * Each task is cancelled with interruption allowed, then the list is emptied so later adds
	 * start fresh.
	 */
	synchronized public void cancelAllTasks() {
		for(AsyncTask task : mTasks) task.cancel(true);
		mTasks.clear();
	}
	
	public TabAdapter getTabAdapter(Activity c) {
		return new TabAdapter(c);
	}

	class TabIndexAdapter extends BaseAdapter {
		ArrayList<String> index;
		Activity mActivity;
		
		public TabIndexAdapter(Activity a, ArrayList<String> names) {
			mActivity = a;
			index = names;
		}
		
		Gallery mGallery;
		public void setGallery(Gallery g) {
			mGallery = g;
		}
		
		@Override
		public int getCount() {
			return index.size();
		}

		@Override
		public Object getItem(int pos) {
			return index.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2) {
			if(convertView == null) {
				// A new item is inflated only when no recycled view is supplied; the label and
				// layout params are applied on every call.
				convertView = LayoutInflater.from(_ctx).inflate(R.layout.tabindexitem, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tabindexitem_name);
			tv.setText(index.get(pos));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			// Every label gets a fixed width of 120 dp, converted to pixels with dip.
			Gallery.LayoutParams lp = new Gallery.LayoutParams( dip(120), ViewGroup.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(lp);
			return convertView;
		}
		
	}
	
	/**
	 * Labels follow the same order and filter as TabAdapter.init ("All" first, missing-videos
	 * skipped), so position i in the index gallery matches tab i.
	 */
	private ArrayList<String> getTabNames() {
		ArrayList<String> res = new ArrayList<String>();
		res.add(TAB_ALL);
		for(Extension ext : _extensionList) {
			if(!ext.getAugId().equals(ID_MISSING_VIDEOS))
				res.add(ext.getShortName());
		}
		return res;
	}
		
	public TabIndexAdapter getTabIndexAdapter(Activity a) {
		return new TabIndexAdapter(a, getTabNames());
	}

     
	class AllTabAdapter extends BaseAdapter {

		ArrayList<Index> mIndex;
		TabAdapter mTabAdapter;
		Handler mHandler;
		
		public AllTabAdapter(TabAdapter tabs) {
			mTabAdapter = tabs;
			buildIndex();
			// Every index rebuild sends a message here 500 ms later, which redraws the list and
			// then hides the spinner if there are items, or shows the empty text once every
			// extension tab has loaded.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					MLog.i(TAG, "invalidate the index view");
					mTabAdapter.mAllList.refreshDrawableState();
					mTabAdapter.mAllList.invalidate();
					if(mIndex.size() > 0) {
						View tabview = mTabAdapter.mTabs.get(0).tabView;
						View spinner = tabview.findViewById(R.id.all_spinner);
						spinner.setVisibility(View.GONE);
					} else {
						if(allResultsReceived()) {
							View tabview = mTabAdapter.mTabs.get(0).tabView;
							View txt = tabview.findViewById(R.id.all_empty);
							txt.setVisibility(View.VISIBLE);
							View spinner = tabview.findViewById(R.id.all_spinner);
							spinner.setVisibility(View.GONE);
						}
					}
				}
			};
		}
		
		/**
		 * Starts at 1 to skip the All tab; with only the All tab present the result is true.
		 */
		private boolean allResultsReceived() {
			boolean res = true;
			for(int i=1;i<mTabAdapter.getCount();i++) {
				res = res && (mTabAdapter.getItem(i).hasWSCalled ? true : false);
				if(!res) return res;
			}
			return res;
		}
		
		public void clear() {
			if(mIndex != null) mIndex.clear();
			notifyDataSetChanged();
		}
		
		// interleave the items of all result tabs, one tab after the other
		private void buildIndex() {
			MLog.i(TAG, "build all index");
			if(mIndex == null)
				mIndex = new ArrayList<Index>(50);
			else mIndex.clear();
			// ntabs leaves out the All tab, so counts[i] tracks tab i+1 of mTabs; built from the
			// constructor, only the All tab exists yet, so the first index is empty.
			int ntabs = mTabAdapter.mTabs.size()-1;
			int[] counts = new int[ntabs];
			for(int i=0;i<ntabs;i++) counts[i] = 0;
			int total = 0;
			for(int i=0;i<ntabs;i++) {
				ArrayList<DO> data = mTabAdapter.mTabs.get(i+1).listData;
				if(data != null) total +=data.size();
			}
			
			int tix = 0;
			// i counts entries added, not passes; with tabs 1, 2, 3 holding 2, 0 and 1 items,
			// total is 3 and the order is (1,0), (3,0), (1,1), with tab 2 skipped each round.
			for(int i=0;i<total;) {
				ArrayList<DO> data = mTabAdapter.mTabs.get(tix+1).listData;
				if(data != null && counts[tix] < data.size()) {
					Index ix = new Index();
					ix.tab = tix+1;
					ix.pos = counts[tix];
					mIndex.add(ix);
					counts[tix] = ix.pos + 1;
					i++;
				}
				tix++;
				if(tix == ntabs) tix = 0;
			}
			
		}
		
		@Override
		public void notifyDataSetChanged() {
			MLog.i(TAG, "rebuilding index");
			buildIndex();
			super.notifyDataSetChanged();
			mHandler.sendMessageDelayed(mHandler.obtainMessage(), 500);
		}
		
		@Override
		public int getCount() {
			return mIndex.size();
		}

		@Override
		public Object getItem(int pos) {
			// Maps a flat position to one item of one extension tab through the index entry.
			Index ix = mIndex.get(pos);
			return mTabAdapter.mTabs.get(ix.tab).listData.get(ix.pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		class Index {
			int pos;
			int tab;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A new view is built on every call from the extension's overview layout; convertView
			// is not reused.
			final Index index = mIndex.get(pos);
			final TabData tab = mTabAdapter.mTabs.get(index.tab);
			final Extension ext = tab.extension;
			final DO data = tab.listData.get(index.pos);
			
			DO layout = ext.getLayoutById(ext._overviewLayout);
			View v = ext.buildView(layout, data);
			v.setEnabled(true);
			v.setBackgroundResource(android.R.drawable.list_selector_background);
			String clickAction =  ext.getViewClickAction(tab.tabView);
			if(clickAction != null) {
				final String fclickAction = clickAction;
				v.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The images extension receives the whole list and the position, while the
						// others receive only the clicked item.
						if(ext.getAugId().equals(ID_IMAGES))
							ext.invokeAction(fclickAction, tab.listData, index.pos);	
						else
							ext.invokeAction(fclickAction, data);
					} 
				});
			}
			
			return v;
		}
		
	}
	
	/**
	 * Tab 0 holds the All list view; each later tab holds one extension's card view once its load
	 * arrives.
	 */
	class TabAdapter extends BaseAdapter {

		ArrayList<TabData> mTabs;
		AllTabAdapter mAllAdapter;
		String mConcept;
		ArrayList<CatalogResult.AugData> mData;
		Activity mContext;
		AllListView mAllList;
		
		public TabAdapter(Activity ctx) {
			mContext = ctx;
			mConcept = null;
			mTabs = new ArrayList<TabData>();
		}
		
		public void setConcept(String concept) {
			MLog.i(TAG, "set concept: ", concept);
			// A rebuild happens only when there are no tabs, no concept yet, or a different
			// concept; calling again with the same concept keeps the loaded tabs.
			if(mTabs.size() == 0 
					|| mConcept == null || !mConcept.equals(concept)	) {
				DownloadManager.clearCache(true);
				mConcept = concept;
				if(mAllAdapter != null) mAllAdapter.clear();
				init();
			}
		}
		
		/**
		 * Rebuilds unconditionally while keeping mConcept, so if a concept is set the tabs are
		 * loaded for it again.
		 */
		public void initEmpty() {
			DownloadManager.clearCache(true);
			if(mAllAdapter != null) mAllAdapter.clear();
			init();
		}
		
		private void init() {
			mTabs.clear();
			TabData firstTab = new TabData();
			// create the first tab view as a static view
			firstTab.tabView = getAllTabView();
			firstTab.hasWSCalled = true;
			firstTab.extension = null;
			firstTab.adapter = this;
			mTabs.add(firstTab);
			mAllList = new AllListView(mContext);
			mAllList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
			mAllList.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
	                ViewGroup.LayoutParams.FILL_PARENT));
			
			// The All adapter must exist before notifyDataSetChanged below, which calls into it.
			mAllAdapter = new AllTabAdapter(this);
			mAllList.setAdapter(mAllAdapter);
			((ViewGroup) firstTab.tabView).addView(mAllList);
			mAllList.setDrawingCacheEnabled(false);
			mAllList.setAlwaysDrawnWithCacheEnabled(false);
			
			for(Extension ext : _extensionList) {
				if(!ext.getAugId().equals(ID_MISSING_VIDEOS)) { // missing videos get no tab of their own
					TabData td = new TabData();
					td.extension = ext;
					td.hasWSCalled = false;
					td.tabView = getAllTabView();
					td.adapter = this;
					mTabs.add(td);
					// Without a concept the tabs are built but nothing is loaded, so they stay
					// marked not loaded.
					if(mConcept != null) {
						LoadThread lt = new LoadThread(td, mConcept);
						lt.execute();
					}
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		public void notifyDataSetChanged() {
			MLog.i(TAG, "tabs notify");
			// The All index is rebuilt before the tab gallery is told about the change.
			mAllAdapter.notifyDataSetChanged();
			super.notifyDataSetChanged();
		}
		
		public boolean hasTabs(int pos) {
			return mTabs != null && mTabs.size() > pos; 
		}
		
		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public TabData getItem(int pos) {
			return mTabs.get(pos);
		}

		@Override
		public long getItemId(int position) {
			// Every tab reports the same id.
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			return mTabs.get(pos).tabView;
		}

		/**
		 * Reorders mData into _extensionList order, keeping the first entry for each aug id and
		 * dropping entries that match no extension; mData must be non-null.
		 */
		private void sortCatalogResults() {
			ArrayList<CatalogResult.AugData> res = new ArrayList<CatalogResult.AugData>(mData.size());
			for(Extension ext : _extensionList) {
				String id = ext.getAugId();
				for(CatalogResult.AugData data : mData) {
					if(data.mAugId.equals(id)) {
						res.add(data);
						break;
					}
				}
			}
			mData = res;
		}

		public void onCardSelected(int pos) {
			MLog.i(TAG, "on card selected");
			TabData card = mTabs.get(pos);
			// The All tab is skipped because its extension is null; an out-of-range pos throws
			// from get before this check.
			if(card != null && card.tabView != null && card.extension != null ) {
				FlurryHelper.logEvent("OPENED_"+card.extension._shortName+
						"_FROM_AUGLAYER");
			}
		}
		

		private View getAllTabView() {
			View cv = LayoutInflater.from(mContext).inflate(R.layout.explore_all_static, null);
			cv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			// The empty text starts hidden and is shown only when a load yields no items.
			cv.findViewById(R.id.all_empty).setVisibility(View.GONE);
			return cv;
		}
	}
	
	/**
	 * Loads every extension tab in turn inside a single background task, publishing each tab's
	 * index so onProgressUpdate can add its card view on the UI thread; unlike LoadThread it sends
	 * no safe_search argument.
	 */
	class LoadTask extends AsyncTask<Void, Integer, Void> {
		ArrayList<TabData> mTabData;
		String mConcept;
		
		public LoadTask(ArrayList<TabData> td, String concept) {
			mTabData = td; mConcept = concept;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			for(int i=1;i<mTabData.size();i++) {
				TimingLogger timer = new TimingLogger(TAG, "ws call");
				TabData tab = mTabData.get(i);
				ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
				args.add(new BasicNameValuePair("query", mConcept));
				args.add(new BasicNameValuePair("category", tab.extension._augID));
				tab.listData = tab.extension.callWebService(CatalogService.getExploreURL(), args);
				tab.hasWSCalled = true;
				timer.dumpToLog();
				publishProgress(i);
			}
			return null;
		}
		
		@Override 
		protected void onProgressUpdate(Integer... args) {
			int ix = args[0];
			TabData tab = mTabData.get(ix);
			if(tab.listData != null) {
				View dataView = tab.extension.getCardView(tab.listData);
				((ViewGroup) tab.tabView).addView(dataView);
				tab.tabView.invalidate();
				tab.adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onPostExecute(Void res) {
			MLog.i(TAG, "all done with tasks");
		}
		
	}

	/**
	 * Loads one tab on its own thread; the cancel flag is checked before the call, after it, and
	 * again before posting, and cancel also removes every pending MSG_POST_LOAD from the shared
	 * handler, not only this tab's.
	 */
	class LoadThread extends Thread {
		String mConcept;
		TabData mTab;
		boolean mCancelled;
		public LoadThread(TabData tab, String concept) {
			mTab = tab; mConcept = concept;
		}
		public void execute() {
			start();
		}
		public synchronized boolean isCancelled() { return mCancelled; }
		public synchronized void cancel() {
			mCancelled = true;
			_handler.removeMessages(MSG_POST_LOAD);
		}
		@Override public void run() {
			// Raises this thread's priority a little above the default.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
			TimingLogger timer = new TimingLogger(TAG, "ws call");
			if(!isCancelled()) {
				ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
				args.add(new BasicNameValuePair("query", mConcept));
				args.add(new BasicNameValuePair("category", mTab.extension._augID));
				// The safe_search argument is added only when safe search is off; otherwise it is
				// left out entirely.
				if(!PreferencesSettings.getInstance().isSafeSearchOn())
					args.add(new BasicNameValuePair("safe_search", "0"));
				mTab.listData = mTab.extension.callWebService(CatalogService.getExploreURL(), args);
				timer.dumpToLog();
				if(!isCancelled())
					postResult(mTab);
			}
		}
		private void postResult(TabData tab) {
			if(!isCancelled()) {
				// The message carries mTab, which is the same object passed in as tab.
				_handler.sendMessage(_handler.obtainMessage(MSG_POST_LOAD, mTab));
			}
		}
	}
}
