package com.ralrara.browser.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;
import com.ralrara.comms.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class CatalogService implements ProtocolHandler.ProtocolClient{

	private static final String TAG = CatalogService.class.getName();

	/**
	 * ID names of expected augments. 
	 */
	public static final String ID_MISSING_VIDEOS = "missing-videos";
	public static final String ID_EXPLORE_TERMS = "explore-terms";
	public static final String ID_SITE_MESSAGE = "site-message";
	public static final String ID_RELATED_VIDEOS = "related-videos";
	public static final String ID_RELATED_SITES = "related-domains";	
	public static final String ID_TRIAL_STATUS = "trial-status";	
	
	/**
	 * HTTP request query parameter names
	 */
	static final String REQ_COOKIES = "cookie";
	static final String REQ_USERAGENT = "UA";
	static final String REQ_SERVERUA = "serverUA";	
	static final String REQ_URL = "url";
	static final String ATTR_REQID = "request_id";
	static final String REQ_CLIENT_INFO = "client_info";
	static final String REQ_AUGMENTS = "augments";
	
	private static final int CATALOG_REQUEST_TIMEOUT = 90000;

	/**
	 * Asynchronous message ids.
	 */
	static final int MSG_ERROR = 501; 		//ws error;
	static final int MSG_UPDATE = 401; 		//update status;
	static final int MSG_GET_VIDEOVIEW = 701; 		//search videos
	static final int MSG_CATALOG_LOADING = 601;
	static final int MSG_SEND_CATALOG_REQ= 801;
	
		
	/**
	 * The update mode. 
	 */
	static final int MODE_VIDEO = 0;
	static final int MODE_ENTITY = 1;
	static final int MODE_STERM = 2;
	static final int MODE_ALL = 3;
	
	private Activity context;
	private WebView webView;
	private ArrayList<String> searchTermsData;
	private ArrayList<String> entitiesData;
	private ArrayList<String> siteMessageTextData;
	private ArrayList<String> siteMessageIdData;
	private ArrayList<String> relatedDomainsData;
	private ArrayList<DO> missingVideoData;
	private ProtocolHandler catalogProtocolHandler;
	private ProtocolHandler entitiesProtocolHandler;
	private HashMap<String, String> trialStatusData;
	private boolean hasMissingVideo;
	private boolean hasSiteMessage;	
	private String mRelatedVideoUrl;
	private String pageUrl = "";
	private static boolean CATALOG_ON_DEMAND_ENABLED = true;
	private static long catalogRequestDelay = ConfigConsts.CATALOG_REQUEST_DELAY;
	
  	/** 
  	 * URL for all the catalog services 
  	 */
	private static String catalogURL = "http://tbsshim.example/index.php";
	private static String augStoreURL = "http://augstore.example/index.php";
	private static String entitiesURL = "http://entities.example/index.php";
	private static String exploreURL = "http://explore.example/index.php";
	
	private VideoResultNotifier videoResultNotifier;
	private RelatedTermsNotifier relatedTermsNotifier;
	
	private boolean mIsLoadingCatalog;
	
	public CatalogService(Activity context, WebView view, VideoResultNotifier listener, RelatedTermsNotifier relatedTermsNotifier) {
		MLog.enable(TAG);
		this.context = context;
		this.webView = view;
		this.videoResultNotifier = listener;
		this.relatedTermsNotifier = relatedTermsNotifier; 
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MSG_GET_VIDEOVIEW) {
				setLoadingCatalog(false);
				triggerUpdate(MODE_VIDEO);
			} else if (msg.what == MSG_CATALOG_LOADING){			
				videoResultNotifier.setCatalogLoading(isLoadingCatalog());
			}else if (msg.what == MSG_ERROR){
				//do nothing for now
			}else if (msg.what == MSG_UPDATE) {
				updateStatus(msg.arg1);
			}else if (msg.what == MSG_SEND_CATALOG_REQ) {
				MLog.i(TAG, "Requesting catalog for ", msg.obj);
				requestCatalogDataWS(msg.obj.toString());
			}
		}
	};	
	
	void triggerUpdate(int mode) {
		if (webView.getParent() != null) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE, mode, -1));
		}
	}
	
	void updateStatus(int mode) {
		MLog.i(TAG, "update status mode: ", mode);
		int results = 0;
		boolean shouldPopup = false;
		if ((mode == MODE_ALL || mode == MODE_VIDEO) && videoResultNotifier != null) {

			boolean hasMissingVideo = false;
			if (missingVideoData != null && missingVideoData.size() > 0) {
				hasMissingVideo = true;
				shouldPopup = true;
				results = missingVideoData.size();
			}
			
			if (hasMissingVideo) {
				videoResultNotifier.notifyVideoResult(missingVideoData, results, shouldPopup, trialStatusData);
			} 

			// pop up a site message only the first time its id is seen
			if (siteMessageIdData != null && siteMessageIdData.size() > 0 && !Preferences.getInstance().hasMessageId(siteMessageIdData.get(0))) {
				shouldPopup = true;
				Preferences.getInstance().storeMessageId(siteMessageIdData.get(0));
			}
			
			if (!hasMissingVideo) {
				videoResultNotifier.notifySiteMessage( pageUrl, siteMessageTextData, relatedDomainsData, trialStatusData, shouldPopup);
			}
		}

		if (mode == MODE_ENTITY && relatedTermsNotifier != null) {
			MLog.i(TAG, "updating entities ", entitiesData);
			relatedTermsNotifier.notifyRelatedTermsResult(entitiesData);
			relatedTermsNotifier.setHasEntitiesFetchingDone(true);		
		}
		if (mode == MODE_STERM && relatedTermsNotifier != null) {
			MLog.i(TAG, "update search terms");
			relatedTermsNotifier.notifyRelatedTermsResult(searchTermsData);
			relatedTermsNotifier.setHasSerachTermsFetchingDone(true);
		}
		if (mode == MODE_ALL && relatedTermsNotifier != null) {			
			if (entitiesData != null) {
				relatedTermsNotifier.notifyRelatedTermsResult(entitiesData);
				relatedTermsNotifier.setHasEntitiesFetchingDone(true);
			}
			if (searchTermsData != null) {
				relatedTermsNotifier.notifyRelatedTermsResult(searchTermsData);
				relatedTermsNotifier.setHasSerachTermsFetchingDone(true);
			}			
		}
		
	}
	
	public void onPageStarted(String url) {
		clearCatalogData();
		// auto catalog
		if (!CATALOG_ON_DEMAND_ENABLED) {
			MLog.i(TAG, "On demand catalog is off. Auto cataloging");
			doCatalog(url, false);			
		} else {
			
			Preferences settings = Preferences.getInstance();
			
			MLog.i(TAG, "On demand catalog is " + settings.isCatalogOnDemand());
			if (!settings.isCatalogOnDemand()) {
				MLog.i(TAG, "Auto catalog count is " + settings.getAutoCatalogCount());
				if (settings.getAutoCatalogCount() >= ConfigConsts.MAX_AUTO_CATALOG_COUNT) {
					MLog.i(TAG, "Auto catalog count reaches to max limit. Turning off the auto catalog");
					// reach to max count - turn off the auto catalog
					settings.setCatalogOnDemand(true);
				} else {
				
					MLog.i(TAG, "Auto cataloging");
					doCatalog(url, false);
				}					
			}
		}
	}
	/*
	 * Cancel pending requests and clear all the catalog data.
	 */
	private void clearCatalogData() {
		// cancel any previous catalog
		if ( catalogProtocolHandler != null ) {
			MLog.i(TAG, "cancel old catalog task");			
			catalogProtocolHandler.cancel();
		}
		// cancel any previous entities request
		if ( entitiesProtocolHandler != null ) {
			MLog.i(TAG, "cancel old entities task");
			entitiesProtocolHandler.cancel();
		}
		
		if (videoResultNotifier != null) {
			videoResultNotifier.setCatalogLoading(false);
		}
		
		pageUrl = "";
		missingVideoData = null;
		siteMessageIdData = null;
		siteMessageTextData = null;
		relatedDomainsData = null;
		entitiesData = null;
		searchTermsData = null;	
		trialStatusData = null;
		hasMissingVideo = false;
		hasSiteMessage = false;
		mRelatedVideoUrl = "";
		MLog.i(TAG, "update menu bar");

		// cancel the search request for the previous page
		mHandler.removeMessages(MSG_SEND_CATALOG_REQ);		
	}

	public void doCatalog( String url, boolean ondemand) {
		
		
		if (url == null || !URLHelper.isValidUrlForCatalogReq(url)){
			return;
		}
				
		pageUrl = url;
		
		if(!ondemand && videoResultNotifier == null){
			if (relatedTermsNotifier != null) {
				relatedTermsNotifier.setHasSerachTermsFetchingDone(true);
			}		
		}else{
			
			if (URLHelper.isGoogleSearchURL(url)) {
				MLog.i(TAG, "Catalogging on Google search URL: ", url);
				url = URLHelper.getGoogleSearchURLForCatalog(url);
				MLog.i(TAG, "Stripped off client id. New url = ", url);
			}
			
			if(!ondemand)	
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SEND_CATALOG_REQ, url),catalogRequestDelay);
			else
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_CATALOG_REQ, url));					
		}
	
	}
	
	public void onClose() {
		if ( catalogProtocolHandler != null ) {
			catalogProtocolHandler.cancel();
		}
		if ( entitiesProtocolHandler != null ) {
			entitiesProtocolHandler.cancel();
		}
	}	
	
	public void onAttach(String webViewUrl) {
		if (videoResultNotifier != null) {
			videoResultNotifier.notifyWebViewAttached();
		}
		if (webViewUrl != null && webViewUrl.equalsIgnoreCase(pageUrl)) {
			triggerUpdate(MODE_ALL);
		} else {
			MLog.i(TAG, " not enabled or webview null url, no call");
		}
	}	
	

	private void requestCatalogDataWS(String url) {
		
		// do nothing if the context is no longer active
		if (context.isFinishing()) {
			return;
		}
		
		
		setLoadingCatalog(true);

		WebSettings set = null;
		try {
			set = webView.getSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (set == null) {
			MLog.i(TAG, "aborting task for ", url, ", webview has no settings");
			videoResultNotifier.setCatalogLoading(false);
		} else {
			String ua = set.getUserAgentString();
			String sua = Preferences.getInstance().getServerUserAgent();
			if (sua == null) {
				sua = ua;
			}		
			String co = CookieManager.getInstance().getCookie(url);
			
			MLog.i(TAG, "server user agent: ", sua);
			MLog.i(TAG, "user agent: ", ua);
			MLog.i(TAG, "cookies: ", (co == null ? "none" : "present"));

			String wsurl = catalogURL;

			MLog.i(TAG, "requesting catalog data from ", wsurl);			
			
			// Prepare the name value pair
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			
			args.add(new BasicNameValuePair("c", "getSummaryData"));
			args.add(new BasicNameValuePair(REQ_URL, url));
			args.add(new BasicNameValuePair(REQ_USERAGENT, ua));
			args.add(new BasicNameValuePair(REQ_SERVERUA, sua));
			args.add(new BasicNameValuePair(REQ_COOKIES, co));

			String augs = "";
			if (isEnglish()) {
				augs += ","+ID_EXPLORE_TERMS+","+ID_SITE_MESSAGE+","+ID_RELATED_VIDEOS+","+ID_RELATED_SITES;
				if (!SessionManager.getInstance().isPaid()) {
					augs += ","+ID_TRIAL_STATUS;
				}
			}
			MLog.i(TAG, "Requesting augs:" , augs);
			
			args.add(new BasicNameValuePair(REQ_AUGMENTS, ID_MISSING_VIDEOS+augs));
			
			if(SessionManager.isEnable())
			args.add(new BasicNameValuePair(REQ_CLIENT_INFO, SessionManager.getInstance().getClientInfo().toString()));
			
			//Create protocol handler to send parsing result back to this.
			catalogProtocolHandler = new ProtocolHandler(this, url, args, wsurl, augStoreURL, entitiesURL, 3, CATALOG_REQUEST_TIMEOUT);
			
		}

	}

	public boolean requestEntitiesWS() {

		if (entitiesData == null) {

			String url = webView.getUrl();
						
			if (URLHelper.isGoogleSearchURL(url)) {
				MLog.i(TAG, "Fetching entities for Google search URL: ", url);
				url = URLHelper.getGoogleSearchURLForCatalog(url);
				MLog.i(TAG, "Stripped off client id. New url = ", url);
			}
			
			WebSettings set = webView.getSettings();
			if (set == null) {
				MLog.i(TAG, "aborting task for ", url, ", webview has no settings");
			} else if (!isEnglish()) {
				MLog.i(TAG, "Entities service is not supported for non-english language");
			} else {
			
				MLog.i(TAG, "Requesting entities for ", url);

				// Create protocol handler to send parsing result back to this.
				entitiesProtocolHandler = new ProtocolHandler(this, url, entitiesURL, 8000);

				return false;
			}
		}

		return true;
	}
	
	/**
	 * Notified when the missing video augment get generated
	 * from the parsing result.
	 * @param augResult list of result items
	 */
	@Override
	public void onMissingVideoResult(ArrayList<DO> augResult){
		MLog.i(TAG, "Missing videos returned:" + augResult.size());
		missingVideoData = new ArrayList<DO>();
		if (augResult.size() > 0) {
			missingVideoData.addAll(augResult);
			hasMissingVideo = true;
			Preferences settings = Preferences.getInstance();
			if (CATALOG_ON_DEMAND_ENABLED && !settings.isCatalogOnDemand()) {
				MLog.i(TAG, "Incrementing auto catalog count to " + (settings.getAutoCatalogCount() + 1));
				settings.incrementAutoCatalogCount();
			}
		}
		mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_VIDEOVIEW, null));
	}
	
	/**
	 * Notified when the search term augment get generated 
	 * from the parsing result. 
	 * @param augResult array list of result items
	 */
	@Override
	public void onSearchTermResult(ArrayList<DO> augResult){

		MLog.i(TAG, "Search terms added:" + augResult.size());

		if (augResult.size() > 0) {

			ArrayList<String> res = new ArrayList<String>(augResult.size());
			
			for(DO entry : augResult){
				if(entry.getName().equals("search_term")) {
					MLog.i(TAG, "searchTerm: ", entry);
					if(!entry.get("value").equals(""))
						res.add(entry.get("value"));						
				}
			}
			if (res.size() > 0) {
				searchTermsData = res;
			}
		}
		triggerUpdate(MODE_STERM);	
	}

	/**
	 * Notified when the message augment get generated from
	 * the parsing result.
	 * @param augResult array list of result items
	 */
	@Override
	public void onSiteMessageResult(ArrayList<DO> augResult, ArrayList<DO> relatedDoaminResult){
		
		MLog.i(TAG, "Site specific messages:" + augResult);
		MLog.i(TAG, "Related domains: " + relatedDoaminResult);
		
		String url = webView.getUrl();
		
		if (url != null && url.contains("m.espn.go.com/")) {
			return;
		}
		
		if (augResult.size() > 0) {
			
			siteMessageTextData = new ArrayList<String>();
			siteMessageIdData = new ArrayList<String>();
			
			for(DO dataElem : augResult) {
				if (dataElem._name.equalsIgnoreCase("msg_string")) {
					MLog.i(TAG, "Site message text: ", dataElem._txt);
					siteMessageTextData.add(dataElem._txt);
				} else if (dataElem._name.equalsIgnoreCase("msg_id")) {
					MLog.i(TAG, "Site message id: ", dataElem._txt);
					siteMessageIdData.add(dataElem._txt);
					hasSiteMessage = true;
				} 
			}					
		}
		
		if (relatedDoaminResult.size() > 0) {
			relatedDomainsData = new ArrayList<String>();
			String domainSupportData = null;
			for(DO dataElem : relatedDoaminResult) {
				if (dataElem._name.equalsIgnoreCase("this_domain")) {
					String supported = dataElem.get("supported");
					MLog.i(TAG, "This domain support = ", supported );
					domainSupportData = supported;
				} else if (dataElem._name.equalsIgnoreCase("domain")) {
					String domain = dataElem.get("url");
					relatedDomainsData.add(domain);
					MLog.i(TAG, "Related domain: ", domain);
				}
			}	
			relatedDomainsData.add(0, domainSupportData);
		}		
		
		mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_VIDEOVIEW, null));		
	}

	/**
	 * Notified when the related video augment get generated from
	 * the parsing result.
	 * @param augResult array list of result items
	 */
	@Override
	public void onRelatedVideoResult(ArrayList<DO> augResult) {
		
		MLog.i(TAG, "Related video result:" + augResult.size() );
		
		for(DO dataElem : augResult) {
			mRelatedVideoUrl = dataElem.getAttributes().get("url").trim();
		}
		
		MLog.i(TAG, "Related video url: ", mRelatedVideoUrl);
		
		videoResultNotifier.notifyRelatedVideoResult(mRelatedVideoUrl);
		
	}
	
	/*
	 * Called by protocol handler when it sees entity augement from request. 
	 */
	@Override
	public void onEntitiesResult(ArrayList<DO> entitiesResult) {

		MLog.i(TAG, "Entities added:" + entitiesResult.size());

		if (entitiesResult.size() > 0) {
			
			ArrayList<String> res = new ArrayList<String>(entitiesResult.size());
			for(DO entry : entitiesResult) {
				MLog.i(TAG, "entity: ", entry);
				res.add(entry.get("name"));
			}
			entitiesData = res;
		}
		triggerUpdate(MODE_ENTITY);	
	}

	@Override
	public void onTrialStatusResult(ArrayList<DO> dataToAdd) {
		MLog.i(TAG, "Trial status result:", dataToAdd);
		for(DO dataElem : dataToAdd) {
			if (dataElem._name.equalsIgnoreCase("trial_status")) {
				trialStatusData = new HashMap<String, String>();
				trialStatusData.putAll(dataElem.getAttributes());
				videoResultNotifier.notifyTrialStatus(hasMissingVideo, trialStatusData);
			}
		}											
	}
	
	/**
	 * Called when an error happened in fetching http result from TBS
	 * or parsing http response.
	 * @param video, an error for http call for video catalog or not.
	 * @param error, error message 
	 */
	@Override
	public void onAugError(boolean video, String error) {
		MLog.e(TAG, "Error in TBS WS:", error);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, null));
		setLoadingCatalog(false);
		if (video) {
			triggerUpdate(MODE_VIDEO);
		} else {
			triggerUpdate(MODE_ALL);
		}
		if (relatedTermsNotifier != null) {
			relatedTermsNotifier.setHasSerachTermsFetchingDone(true);
		}		
	}
	
	/**
	 * Called when an error happened in fetching http result from Entities WS 
	 * or parsing http response from the server.
	 * @param error, helpful error message.
	 */
	@Override
	public void onEntitiesError(String error) {
		MLog.e(TAG, "Error in Entity WS:", error);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, null));
		if (relatedTermsNotifier != null) {
			relatedTermsNotifier.setHasEntitiesFetchingDone(true);
		}		
	}	
	

   @Override
   public void onProtocolFinished() {
     // When the ProtocolHandler has finished with the parsing result. 
	   
	   MLog.i(TAG, "Catalog data fetching done!!");
	   
	   setLoadingCatalog(false);
	   
	   if (relatedTermsNotifier != null) {
		   relatedTermsNotifier.setHasSerachTermsFetchingDone(true);
	   }
   }

   @Override
   public void onTBSStarts() {
      setLoadingCatalog(true);
   }   
   
	public static long getCatalogRequestDelay() {
		return catalogRequestDelay;
	}	
	
	public static void setCatalogRequestDelay(long catalogRequestDelay) {
		CatalogService.catalogRequestDelay = catalogRequestDelay;
	}	   

	public static boolean isEnglish() {
		MLog.i(TAG, "language: " , Locale.getDefault().getLanguage());
		return Locale.getDefault().getLanguage().equalsIgnoreCase("en");
	}
	
	private synchronized boolean isLoadingCatalog() {
		return mIsLoadingCatalog;
	}
	
	private synchronized void setLoadingCatalog(boolean f) {
		mIsLoadingCatalog = f;
		if (!CATALOG_ON_DEMAND_ENABLED || Preferences.getInstance().isCatalogOnDemand()) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_CATALOG_LOADING));
		}
	}
	
	public boolean hasMissingVideo(){
		return hasMissingVideo;
	}
	
	public boolean hasSiteMessage(){
		return hasSiteMessage;
	}
	
	public boolean hasRelatedVideos(){
		return (mRelatedVideoUrl != null && mRelatedVideoUrl.length() != 0);
	}
	
	public boolean hasRelatedDoamins(){
		return (relatedDomainsData != null && relatedDomainsData.size() > 0);
	}	
	
	public boolean isAuthorizedUser() {
		
		if ( trialStatusData != null ) {
			
			String authorized = trialStatusData.get("isauthorized").trim();
			boolean isAuthorized = (authorized.equals("1") || authorized.equals(""));
			
			if ( !isAuthorized ) {
				long expire = 0;
				try {
					expire = Long.parseLong(trialStatusData.get("expire").trim());
				} catch ( Exception e ) {
					MLog.e(TAG, "Expire is empty");
				}
				return ( expire > 0 );
			}
		}
		
		return true;
	}
	
	public String getRelatedVideoUrl() {
		return mRelatedVideoUrl;
	}

	
	public static String getAugStoreURL() {
		return augStoreURL;
	}	
	
	public static void setAugStoreURL(String augStoreURL) {
		CatalogService.augStoreURL = augStoreURL;
	}	

	public static String getCatalogURL() {
		return catalogURL;
	}	
	
	public static void setCatalogURL(String catalogURL) {
		CatalogService.catalogURL = catalogURL;
	}	
	
	public static String getEntitiesURL() {
		return entitiesURL;
	}	
	
	public static void setEntitiesURL(String entitiesURL) {
		CatalogService.entitiesURL = entitiesURL;
	}	
	
	public static String getExploreURL() {
		return exploreURL;
	}	
	
	public static void setExploreURL(String exploreURL) {
		CatalogService.exploreURL = exploreURL;
	}	
	
	public void setRelatedTermsNotifier(RelatedTermsNotifier relatedTermsNotifier) {
		this.relatedTermsNotifier = relatedTermsNotifier;
	}
	
	public String getPageUrl() {
		return pageUrl;
	}

	public static void setCatalogOnDemandEnable(boolean enable) {
		CatalogService.CATALOG_ON_DEMAND_ENABLED = enable;
		if (!enable) {
			Preferences.getInstance().setCatalogOnDemand(false);
			Preferences.getInstance().setAutoCatalogCount(0);
		}
	}
	
	public static boolean isCatalogOnDemandEnable() {
		return CATALOG_ON_DEMAND_ENABLED;
	}
	
	public void enableVideos () {
		trialStatusData = null;
		triggerUpdate(MODE_ALL);
	}
	
}
