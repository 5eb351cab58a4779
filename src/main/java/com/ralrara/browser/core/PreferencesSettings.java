/*
 * Keeps the browser's user settings in one lazily created instance, loads them from the app's
 * default SharedPreferences and pushes them into every registered WebSettings. loadFromDb must run
 * first because it stores the Main activity that every setter, resource lookup and PackageManager
 * call goes through. syncSharedPreferences re-reads the same keys and then notifies the inner
 * SettingsObservable, whose Observer objects copy the cached fields into their WebSettings.
 * Setters change the cached field and commit the new value at once. It also makes this app the
 * preferred handler for http/https view and web-search intents through PackageManager preferred
 * activities.
 */
package com.ralrara.browser.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebViewUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

public class PreferencesSettings extends Preferences {
	
	/**
	 * Created on the first getInstance call and then shared.
	 */
	static PreferencesSettings sSingleton;
  static final String TAG = "PrefsSettings";

  public static String EXT_VIDEO;
  public static String EXT_FB_WALL;
  public static String EXT_FIREPLACE;
  public static String EXT_POPULAR;
  public static String EXT_IDEAS;
  public static String EXT_VCAST;
  public static String EXT_GREADER;
  public static String EXT_TWITTER;
  public static String EXT_GROUPON;
  public static String EXT_LIKE;
  public static String EXT_SHARE;
  public static String EXT_NEWS;
  public static String EXT_SPORTS;
  public static String EXT_FINANCE;

  public static String BROWSER_SETTINGS = "browser_screen";
  /*
   * Initial Zoom option
   * */
  public static String INITIAL_ZOOM="initial_zoom";
    
  /*
   * Start Page option
   * */
  public static String START_PAGE = "start_page";
    
  /*
   * Standard Zoom controls
   * */
  public static String STANDARD_ZOOM_CONTROLS = "standard_zoom_controls";
    
  /**
     * Enables or disables loading of images.
     */
    public static String LOAD_IMAGES = "load_images";
    
    /*
     * Java script options
     * */
    public static String JAVA_SCRIPT="java_script";
    
    /*
     * Text size of the pages
     * */
    public static String TEXT_SIZE = "text_size";

    /*
     * Block Pop up windows option
     * */
    public static String BLOCK_POPUP="block_popup";
    
    /*
     * Default Browser option
     * */ 
    public static String DEFAULT_BROWSER="default_browser_option";
    
    /*
     * Plugin settings
     * */
    public static String PLUGIN_SETTINGS="plugin_state";
    
    /*
     * First time FRE
     */
    public static String FIRST_TIME_FRE="first_time_fre";

    /*
     * Privacy and Security setings
     * */
    public static String PRIVACY_AND_SECURITY="privacy_and_security_screen";

    /*
     * Clear catch on exit
     **/
    public static String CLEAR_CATCH_EXIT="clear_catch_exit";
    /*
     * Save Data
     **/
    public static String	SAVE_DATA = "save_data"; 
    
    /*
     * Remember Passwords
     * */
    public static String	REMEMBER_PASSWORDS = "remember_passwords";
    
    /*
     * Accept Cookies
     * */
    public static String	ACCEPT_COOKIES = "accept_cookies";
    
    /*
     * Send Feedback
     * */
    public static String SEND_FEEDBACK = "send_feedback";
    
    /*
     * Legal Info
     * */
    public static String LEGAL_INFO	= "legal_info";
    
    /*
     * Clear cache
     * */
    public static String	CLEAR_CATCH="catch";
    
    /*
     * Clear Form Data
     * */
    public static String	CLEAR_FORM_DATA="clear_form_data";

    /*
     * clear passwords
     * */
    public static String CLEAR_PASSWORDS="clear_passwords";
    
    /*
     * Clear location access
     * */
    public static String CLEAR_LOCATION_ACCESS="clear_location";
    
    
    /*
     * Clear history
     * */
    public static String	CLEAR_HISTORY = "clear_history";
    
    /*
     * Clear Cookies
     * */
    public static String	CLEAR_COOKIES="cookies";
    
    /*
     * HomePage
     * */
    public static String HOME_PAGE="homepage";
    
    /**
     * Don't Ask me again for setting default browser
     */
    public static String SHOW_BROWSER_DIALOG = "RalraraPromptChecked";
	
    /*
     * Version code of the app
     * */
    public static String VERSION = "ralrara_version";
    
    public static String VERSIONCODE = "ralrara_versionCode";
    public static String VERSION_NAME = "version_name";
    
  private static final String APP_LAUNCH_TIME_KEY 	= "applicationLaunch";
  private static final String LAST_LAUNCH_TIME_KEY 	= "lastLaunchTime";

    static String defaultHomePage = "http://m.vendor.example/android/";
    /**
     * Legacy start-page value that loadFromDb rewrites to "Ralrara Default".
     */
    static final String START_LAST = "Last Page";
    private SettingsObservable _observable;
    private boolean loadImages;
    private boolean allowJavascript;
    private boolean blockPopup;
    private boolean saveFormData;
    private boolean savePasswords;
  private boolean clearCatch;
    /**
     * Derived from blockPopup rather than stored under its own key.
     */
    private boolean jsWindows;
    private String textSize;
    private String pluginState;
    /**
     * Null when the platform has no WebSettings.PluginState; several methods branch on this to
     * pick the plugin API.
     */
    private Class pluginStateClass;
    /**
     * Scratch results of the default-browser calls, replaced on each call to setAsDefault or
     * getDefaultBrowser.
     */
    private List<ResolveInfo> rList;
    private ArrayList<IntentFilter> intentFilters;
    private ArrayList<ComponentName> components;
    private boolean ralraraDefault;
    private String	startPage;
    private boolean standardZoom;
    private String homepage;
    private int applaunchCount;
    /**
     * Starts 25 days in the past: now minus 30 days (2,592,000,000 ms) plus 5 days (432,000,000
     * ms), so now minus 2,160,000,000 ms. loadFromDb uses this as the default for a missing stored
     * value.
     */
    private long lastPromptedTime = System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000l) + (5 * 24 * 60 * 60 * 1000l);
    private boolean dontAskmeagain;
  private int versionCode;
  private String versionName;
    private boolean firstTimeFRE;
  private Main _main;
  private WebStorageSizeManager webStorageSizeManager;

  private String menuExtensions;



	/**
	 * Looks up the PluginState enum by reflection, so the class still loads on platforms without
	 * it and pluginStateClass stays null there.
	 */
	public PreferencesSettings() {
		MLog.enable(TAG);
		_observable = new SettingsObservable();
		try {
		    pluginStateClass = Class.forName("android.webkit.WebSettings$PluginState");
		} catch (ClassNotFoundException ignored) {}
	}
	
	/**
	 * Not synchronized; the instance is built on first use with no Main until loadFromDb is
	 * called.
	 */
	public static PreferencesSettings getInstance() {
		if(sSingleton == null) {
			sSingleton = new PreferencesSettings();
			        }
		return sSingleton;
		    }
    
  /**
   * Reads every setting, creates the web storage manager and migrates old start-page values; runs
   * once with the activity before any setter or observer is used.
   */
  public void loadFromDb(Main main) {
    super.loadFromDb(main);
    // Must be set before loadMenuExtensions and the storage manager below, since both read
    // resources and directories through _main.
    this._main = main;

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main);

    loadMenuExtensions(p);

    // Both the disk info and the app cache info are built on the same private "appcache" directory
    // path.
    webStorageSizeManager = new WebStorageSizeManager(_main, new WebStorageSizeManager.StatFsDiskInfo(_main.getDir("appcache", Context.MODE_PRIVATE).getPath()), new WebStorageSizeManager.WebKitAppCacheInfo(_main.getDir("appcache", Context.MODE_PRIVATE).getPath()));
    
		startPage = p.getString(START_PAGE, "Ralrara Default");
		useragent = p.getString(USER_AGENT, ConfigConsts.UAGENTS[ConfigConsts.DEFAULT_UA_INDEX]);
		// The server user agent is always set to UASTRINGS[DESKTOP_UA_INDEX], whatever the stored
		// user agent choice.
		setServerUA(ConfigConsts.UASTRINGS[ConfigConsts.DESKTOP_UA_INDEX]);
		loadImages = p.getBoolean(LOAD_IMAGES, true);
		allowJavascript = p.getBoolean(JAVA_SCRIPT, true);
    blockPopup = p.getBoolean(BLOCK_POPUP, true);

    saveFormData = p.getBoolean(SAVE_DATA, true);
    savePasswords = p.getBoolean(REMEMBER_PASSWORDS, true);
    textSize = p.getString(TEXT_SIZE, "Normal");
    
    // Pages may open windows on their own only when pop-ups are not blocked.
    jsWindows = !blockPopup;
    // The default is the CookieManager's current state, so a missing key keeps that state; the
    // result is then written back to the CookieManager.
    boolean accept_cookies=p.getBoolean(ACCEPT_COOKIES, CookieManager.getInstance().acceptCookie());
    CookieManager.getInstance().setAcceptCookie(accept_cookies);

    clearCatch = p.getBoolean(CLEAR_CATCH_EXIT, false);
    standardZoom = p.getBoolean(STANDARD_ZOOM_CONTROLS, false);

    homepage = p.getString(HOME_PAGE, defaultHomePage);

    // With PluginState available the default is "On demand"; without it the default is "Always
    // on", and a stored "On demand" is turned into "Always on" because only on/off can be applied.
    if(pluginStateClass!=null) {
      pluginState=  p.getString(PLUGIN_SETTINGS, "On demand");
    } else {
      pluginState=  p.getString(PLUGIN_SETTINGS, "Always on");
      if(pluginState.equalsIgnoreCase("On demand")) {
          pluginState="Always on";
			}
		}
    applaunchCount = p.getInt(APP_LAUNCH_TIME_KEY, 0);
    // If the stored value comes back equal to the initial time, it is taken as missing and the
    // initial time is persisted, so later launches read the same starting point.
    long initialPromptTime 	= lastPromptedTime;
    this.lastPromptedTime	= p.getLong(LAST_LAUNCH_TIME_KEY, initialPromptTime);   
    if (lastPromptedTime == initialPromptTime) {
        setLastPromptTime(lastPromptedTime);
		}
    dontAskmeagain = p.getBoolean(SHOW_BROWSER_DIALOG, false);

    ralraraDefault  = p.getBoolean(DEFAULT_BROWSER,false);

    versionCode = p.getInt(VERSIONCODE, 0);

    versionName = p.getString(VERSION_NAME, "");

    // Migrates older start page values. "Home Page" becomes "Ralrara Default" when the homepage is
    // the default one, and "Custom Page" otherwise. "Last Page" is reset to "Ralrara Default"
    // along with the homepage.
    if(startPage.equalsIgnoreCase("Home Page")) {
      // Relies on homepage having been read above; setStartPage commits, so this migration takes
      // effect only on the first load that sees the old value.
      if(homepage.equalsIgnoreCase(defaultHomePage)){
        setStartPage("Ralrara Default");
      }
      else {
        setStartPage("Custom Page");
      }
    }
    else if(startPage.equalsIgnoreCase(START_LAST)) {
      setStartPage("Ralrara Default");
      setHomepage(defaultHomePage);
    }
    // Defaults to true, so a fresh install reports the first-run state until
    // setFirstTimeFRE(false) is called.
    firstTimeFRE = p.getBoolean(FIRST_TIME_FRE, true);

	}
    
  @Override
  public void syncSharedPreferences(SharedPreferences p) {
    super.syncSharedPreferences(p);

    loadMenuExtensions(p);

    startPage = p.getString(START_PAGE, "Ralrara Default");
    useragent = p.getString(USER_AGENT, ConfigConsts.UAGENTS[ConfigConsts.DEFAULT_UA_INDEX]);
    setServerUA(ConfigConsts.UASTRINGS[ConfigConsts.DESKTOP_UA_INDEX]);
    loadImages = p.getBoolean(LOAD_IMAGES, true);
    allowJavascript = p.getBoolean(JAVA_SCRIPT, true); 
    blockPopup = p.getBoolean(BLOCK_POPUP, true);
    jsWindows = !blockPopup;
    textSize = p.getString(TEXT_SIZE, "Normal");
    
    saveFormData = p.getBoolean(SAVE_DATA, true);
    savePasswords = p.getBoolean(REMEMBER_PASSWORDS, true);
    
    if(pluginStateClass!=null) {
      pluginState=  p.getString(PLUGIN_SETTINGS, "On demand");
    }
    else {
      pluginState=  p.getString(PLUGIN_SETTINGS, "Always on");
    }
    
    boolean accept_cookies=p.getBoolean(ACCEPT_COOKIES, CookieManager.getInstance().acceptCookie());
    CookieManager.getInstance().setAcceptCookie(accept_cookies);
    standardZoom = p.getBoolean(STANDARD_ZOOM_CONTROLS, false);
    clearCatch = p.getBoolean(CLEAR_CATCH_EXIT, false);
    homepage = p.getString(HOME_PAGE, defaultHomePage);
    applaunchCount = p.getInt(APP_LAUNCH_TIME_KEY, 0);
    // Uses the current field as the default, so a missing key leaves the in-memory time unchanged.
    lastPromptedTime= p.getLong(LAST_LAUNCH_TIME_KEY, lastPromptedTime); 
    
    dontAskmeagain = p.getBoolean(SHOW_BROWSER_DIALOG, false);
    ralraraDefault  = p.getBoolean(DEFAULT_BROWSER,false);
    versionCode = p.getInt(VERSIONCODE, 0);
    versionName = p.getString(VERSION_NAME, "");
    
    // Calls update on each Observer, which rewrites its WebSettings from the fields just loaded.
    _observable.notifyObservers();
  }

  /**
   * Fills the static EXT_* names from localized resources on every load and sync; menuExtensions
   * becomes null when MENUBAR_SETTINGS was never stored.
   */
  private void loadMenuExtensions(SharedPreferences p) {

    EXT_VIDEO = _main.getResources().getString(R.string.ext_video);
    EXT_FB_WALL = _main.getResources().getString(R.string.ext_fb_wall);
    EXT_FIREPLACE = _main.getResources().getString(R.string.ext_fireplace);
    EXT_POPULAR = _main.getResources().getString(R.string.ext_popular);
    EXT_IDEAS = _main.getResources().getString(R.string.ext_ideas);
    EXT_VCAST = _main.getResources().getString(R.string.ext_vcast);
    EXT_GREADER = _main.getResources().getString(R.string.ext_greader);
    EXT_TWITTER = _main.getResources().getString(R.string.ext_twitter);
    EXT_GROUPON = _main.getResources().getString(R.string.ext_groupon);
    EXT_LIKE = _main.getResources().getString(R.string.ext_like);
    EXT_SHARE = _main.getResources().getString(R.string.ext_share);
    EXT_NEWS = _main.getResources().getString(R.string.ext_news);
    EXT_SPORTS = _main.getResources().getString(R.string.ext_sports);
    EXT_FINANCE = _main.getResources().getString(R.string.ext_finance);


    menuExtensions = p.getString(MENUBAR_SETTINGS, null);

      }

    public String getStartPage()
    {
    	return startPage;
    }
    
    /**
     * Same pattern as the other setters: update the field, then commit synchronously to the
     * default SharedPreferences of _main.
     */
    public void setStartPage(String startPage)
    {
    	this.startPage = startPage;
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
    	p.edit().putString(START_PAGE, startPage).commit();
    }

  public boolean isBlockPopup() {
    return blockPopup;
  }
  
  public boolean isStandardZoom() {
  	return standardZoom;
  }

  /**
   * Explore extensions are on, as in the old Settings; no preference of this version turns them off.
   */
  public boolean isExtEnabled() {
  	return true;
  }
	public void setStandardZoom(boolean standardZoom) {
		this.standardZoom = standardZoom;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
		p.edit().putBoolean(STANDARD_ZOOM_CONTROLS, standardZoom).commit();
  }
  
  @Override
  public void setUserAgentIndex(int index) {

    super.setUserAgentIndex(index);
    _observable.notifyObservers();
    _main.notifyUserAgentChanged(true);
  }

	/**
	 * Case-insensitive search of the short names; for example a string equal to UAGENTS[2] gives
	 * index 2, and an unmatched string falls back to index 0.
	 */
	public void setUserAgent(String uaString) {
		int index = 0;
		for(int i = 0; i < ConfigConsts.UAGENTS.length; i++) {
			if(uaString.equalsIgnoreCase(ConfigConsts.UAGENTS[i])) {
				index = i;
				break;
			}
		}
		        
		setUserAgentIndex(index);
    }

  @Override
  public int getUserAgentIndex() {
		for(int i = 0; i < ConfigConsts.UAGENTS.length; i++) {
			if(useragent.equalsIgnoreCase(ConfigConsts.UAGENTS[i])) {
				return i;
			}
		}
		
    return 0;
    }

  @Override
  public String getUserAgent() {
		// UAGENTS and UASTRINGS are read as parallel arrays: the index found among the short names
		// selects the full header string.
		String ua = ConfigConsts.UASTRINGS[getUserAgentIndex()];
		MLog.i(TAG, "user agent: ", ua);
    return ua;
    }
    
  @Override
  public String getUserAgentShortString() {
    return ConfigConsts.UAGENTS[getUserAgentIndex()];
  }
    
    public boolean isClearCatchOnExit()
    {
    	return clearCatch;
    }
    
    
    /**
     * Inner, non-static class, so update reads the outer instance's current fields each time it
     * runs.
     */
    public class Observer implements java.util.Observer{
    WebSettings _settings;
    
		public Observer(WebSettings sets) {
			_settings = sets;
		}

		@Override
    public void update(Observable observable, Object data) {
      // Multiple windows, zoom, wide viewport and narrow-column layout are set to the same values
      // on every update; only the other settings follow preferences.
      _settings.setSupportMultipleWindows(true);
      _settings.setSupportZoom(true);
      _settings.setUseWideViewPort(true);
      _settings.setLoadsImagesAutomatically(loadImages);
		    
      _settings.setJavaScriptEnabled(allowJavascript);
		    
      _settings.setJavaScriptCanOpenWindowsAutomatically(jsWindows);
      _settings.setUserAgentString(getUserAgent());
      _settings.setSaveFormData(saveFormData);
      _settings.setSavePassword(savePasswords);
      _settings.setTextSize(getTextSize());
      _settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
      WebViewUtil.applyHTML5Settings(_settings);
      // Applies the plugin choice last, using the same WebSettings.
      setPluginEnabled(_settings);
		}
		
    }
	
  /**
   * The text size choice as WebSettings.TextSize, by its position in pref_text_size_choices (smallest
   * to largest); an unmatched choice gives the normal size.
   */
  private WebSettings.TextSize getTextSize() {
    String[] choices = _main.getResources().getStringArray(R.array.pref_text_size_choices);
    for (int i = 0; i < choices.length; i++) {
      if (choices[i].equalsIgnoreCase(textSize)) {
        // Relies on the array order matching the enum order; for example, if the third choice
        // matches, values()[2] is NORMAL.
        return WebSettings.TextSize.values()[i];
      }
    }
    return WebSettings.TextSize.NORMAL;
  }

  /**
   * Wraps the WebSettings in a new Observer; keep the returned object or the same WebSettings to
   * remove it later.
   */
  public Observer addObserver(WebSettings s) {
		return _observable.addObserver(s);
	}
	
  /**
   * Removes the first observer whose WebSettings equals s; nothing happens if there is none.
   */
  public void deleteObserver(WebSettings s) {
		    _observable.deleteObserver(s);
	}
	
  public Observable getObservable() {
		return _observable;
		}
	
	
  /**
   * These clear actions delegate to Main, which does the actual clearing.
   */
  public void clearCatch() {
    _main.clearCache();
	}
	
  public void clearFormData() {
    _main.clearFormData();
  }
  
  public void clearPassword() {
    _main.clearPasswords();
	}
  
  public void clearHistory() {
  	_main.clearHistory();
  }
  /**
   * Clears the stored location permissions, then shows a localized confirmation toast.
   */
  public void clearLocationAccess() {
    WebViewUtil.clearLocationAccess();
  	_main.showToast((_main.getResources().getString(R.string.clear_access_location)));
  }
  /**
   * Opens the fixed feedback URL inside this browser by targeting Main directly instead of letting
   * the system choose a handler.
   */
  public void sendFeedback(Context context) {
  	Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setClass(context, com.ralrara.browser.core.Main.class);
    intent.setData(Uri.parse("http://getsatisfaction.com/vendor"));
        context.startActivity(intent);
  }

  /**
   * Removes all cookies, then expired ones, and syncs CookieSyncManager so the cleared state is
   * written out before the toast.
   */
  public void clearCookies() {
    CookieManager.getInstance().removeAllCookie();
    CookieManager.getInstance().removeExpiredCookie();
    CookieSyncManager.getInstance().sync();
    _main.showToast("Cookies cleared");
    }
    
    public String getHomepage() {
        return homepage;
    }
    
    public void setHomepage(String home)
    {
    	this.homepage = home;
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
    	p.edit().putString(HOME_PAGE, home).commit();
    }

    /**
     * True when either plugin API is usable: the PluginState enum or Main's built-in player flag.
     */
    public boolean isPluginConfigurable() {
      return pluginStateClass != null || Main.hasInBuiltFlashPlayer;
		}
	

    /**
     * On-demand loading needs the PluginState enum; the older boolean API can only turn plugins on
     * or off.
     */
    public boolean canPluginBeOnDemand() {
      return pluginStateClass != null;
	}
	
    public int getAppliactionLaunchCount() {
		return applaunchCount;
	}

    public void setAppliactionLaunchCount(int appLaunchCount) {
    	applaunchCount = appLaunchCount;
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
    	p.edit().putInt(APP_LAUNCH_TIME_KEY, appLaunchCount).commit();
    }


  public long getLastPromptTime() {
    return lastPromptedTime;
    }

  /**
   * Stores the time of the last default-browser prompt; loadFromDb also calls this to persist the
   * initial value.
   */
  public void setLastPromptTime(long currentTime) {
    lastPromptedTime = currentTime;
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
    p.edit().putLong(LAST_LAUNCH_TIME_KEY, lastPromptedTime).commit();
    }

    public boolean getRalraraAsDefaultBrowser()
    {
    	return ralraraDefault;
    }
    
    public void setRalraraAsDefaultBrowser(boolean set)
    {
    	ralraraDefault = set;
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
    	p.edit().putBoolean(DEFAULT_BROWSER, ralraraDefault).commit();    	
    }
    
    public boolean isAskMeDialogChecked() {

		return dontAskmeagain;
	}

    public boolean isFirstTimeFRE() {
				return firstTimeFRE;
		    }

    public void setFirstTimeFRE(boolean visit) {
		firstTimeFRE = visit;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
		p.edit().putBoolean(FIRST_TIME_FRE, firstTimeFRE).commit();
  	}
    
    public void setAskMeDialogChecked(boolean checked)
    {
    	dontAskmeagain = checked;
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
    	p.edit().putBoolean(SHOW_BROWSER_DIALOG, dontAskmeagain).commit();
    }

    /**
     * Registers two preferred-activity entries, one for viewing http/https links and one for web
     * search, each checked against activities that resolve the query intent.
     */
    public void setAsDefaultBrowser () {
		try{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_BROWSABLE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("http");
			filter.addDataScheme("https");

			Intent queryIntent = new Intent();
			queryIntent.setAction(Intent.ACTION_VIEW);
			queryIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			queryIntent.setData(Uri.parse("http://"));
			setAsDefault(filter, queryIntent);

			/*
			 * Also register as preferred handler for the web search action
			 */
			IntentFilter webSearchFilter = new IntentFilter();
			webSearchFilter.addAction(Intent.ACTION_WEB_SEARCH);
			webSearchFilter.addCategory(Intent.CATEGORY_BROWSABLE);
			webSearchFilter.addCategory(Intent.CATEGORY_DEFAULT);
			webSearchFilter.addDataScheme("");
			webSearchFilter.addDataScheme("http");
			webSearchFilter.addDataScheme("https");

			Intent webSearchIntent = new Intent();
			webSearchIntent.setAction(Intent.ACTION_WEB_SEARCH);
			webSearchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			webSearchIntent.setData(Uri.parse("http://"));
			setAsDefault(webSearchFilter, webSearchIntent);
			
			// Reached only if both registrations return without an exception, so the flag is not
			// set when one fails.
			getInstance().setRalraraAsDefaultBrowser(true);
    	
		}
		catch (Exception e){
			// Failures are logged and swallowed, so callers get no signal that the registration
			// failed.
			e.printStackTrace();
		}
    }
    
    /**
     * Clears the preferences of every other package that resolves queryIntent, then adds a
     * preferred activity naming this app's component, with the full candidate set as alternatives.
     */
    public void setAsDefault(IntentFilter filter,Intent queryIntent){
    	
    		    intentFilters = new ArrayList<IntentFilter>();
		    components = new ArrayList<ComponentName>();    			    

    		    // Fills intentFilters and components with the preferences this package already
    		    // holds.
    		    _main.getPackageManager().getPreferredActivities(intentFilters, components, _main.getPackageName());
    		    
    		    // MATCH_DEFAULT_ONLY limits the list to activities whose filters include
    		    // CATEGORY_DEFAULT.
    		    rList = _main.getPackageManager().queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
    		    
    		    int match=0;
    		    ComponentName[] set = new ComponentName[rList.size()];
    		    int j=0;
    		    
    		    for(ResolveInfo ri : rList)
    		    {
    		    	
    		    	 // For this app's own entry, its match quality is kept; if this app is not in
    		    	 // the list, match stays 0.
    		    	 if(!ri.activityInfo.packageName.equalsIgnoreCase(_main.getPackageName()))
    		    	 		_main.getPackageManager().clearPackagePreferredActivities(ri.activityInfo.packageName);
    		    	 else	    		    	 	
    		    	 		match=ri.match;

    		    	 // Every resolved activity, this app's included, goes into the set, so set is
    		    	 // filled completely.
    		    	 set[j] = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
    		    	 
  		    	    j++;
    		    }
    		    
    		    // The match value and candidate set come from the loop above, and the component is
    		    // this app's current activity.
    		    _main.getPackageManager().addPreferredActivity(filter,match, set, _main.getComponentName());
    }
    

	/**
	 * True when this package has at least one preferred-activity filter registered.
	 */
	public boolean getDefaultBrowser() {
				    intentFilters = new ArrayList<IntentFilter>();
				    components = new ArrayList<ComponentName>();    			    
    		       _main.getPackageManager().getPreferredActivities(intentFilters, components, _main.getPackageName());
    		    
	    if(intentFilters.size()!=0)
	    	return true;
	    else
	    	return false;
    		    
    }
    
    /**
     * Clears the stored flag first, then removes every preferred activity this package registered.
     */
    public void removeDefaultBrowser() {
    	getInstance().setRalraraAsDefaultBrowser(false);
    	_main.getPackageManager().clearPackagePreferredActivities(_main.getPackageName());
		        }

    public int getVersionCode() {
	    
	    return versionCode;
    }

    public void setVersionCode(int version_code) {
	versionCode = version_code;
	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
	p.edit().putInt(VERSIONCODE, versionCode).commit();    	
    }

    public String getVersionName() {
	    
	    return versionName;
    }
   public void setVersionName(String version) {
        versionName = version;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
        p.edit().putString(VERSION_NAME, versionName).commit();
    }
    
  /**
   * Does nothing when neither plugin API is usable; otherwise turns the choice into a state and
   * applies it to the given WebSettings.
   */
  public void setPluginEnabled(WebSettings _settings) {
      if(pluginStateClass!=null || Main.hasInBuiltFlashPlayer) {
      String[] pluginSettings =  _main.getResources().getStringArray(R.array.pref_plugin_choices);
      String[] pluginStates = _main.getResources().getStringArray(R.array.plugin_states); 
      // pref_plugin_choices and plugin_states are used as parallel arrays; an unmatched choice
      // keeps the first state.
      String state = pluginStates[0];
      
      for(int i=0;i<pluginSettings.length;i++) {
        if(pluginState.equalsIgnoreCase(pluginSettings[i])) {
              state =  pluginStates[i];
                break;
      }
    }
    
      // Without PluginState, plugins are enabled only when the state is "on", ignoring case.
      if(pluginStateClass==null) {
        _settings.setPluginsEnabled(state.equalsIgnoreCase("on"));
      }
      else {
          try {
            // Enum valueOf needs the exact constant name, so plugin_states entries must match
            // PluginState names; a mismatch throws and is logged below.
            Method m = pluginStateClass.getMethod("valueOf", new Class[]{String.class});
            Object o= m.invoke(null, state);
            
            m = WebSettings.class.getMethod("setPluginState", new Class[]{pluginStateClass});
            m.invoke(_settings, o);
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
    }
  }


  /**
   * Keeps its own Vector of Observers and walks it directly; observers added through the inherited
   * java.util.Observable methods go to the base class list, which this notifyObservers does not
   * visit.
   */
  class SettingsObservable extends Observable{
  	
  	/**
  	 * Vector gives synchronized add and remove; iteration in notifyObservers is not locked.
  	 */
  	Vector<Observer> _observers= new Vector<Observer>();
  	
  	public Observer addObserver(WebSettings s) {
  		Observer o = new Observer(s);
  		_observers.add(o);
  		return o;
  	}
  	
  	public void deleteObserver(Observer o) {
  		_observers.remove(o);
  	}
  	
  	/**
  	 * Finds the first observer whose WebSettings equals s and removes only that one.
  	 */
  	public void deleteObserver(WebSettings s) {
  		Observer ob = null;
  		for(Observer o : _observers) {
  			if(o._settings.equals(s)) {
  				ob= o;
  				break;
  	}
  	}
  		if(ob!=null)
  			deleteObserver(ob);
  	}
  	
  	@Override
  	public void notifyObservers() {
  		for(Observer observer : _observers) {
  			observer.update(this, null);
  		}
  	}
  }

  public String getMenuExtensions() {
    return menuExtensions;
}

  /**
   * Stores the menu layout string; null is passed through to the SharedPreferences editor as is.
   */
  public void setMenuExtensions(String menuExtensions) {
    this.menuExtensions = menuExtensions;
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
    p.edit().putString(MENUBAR_SETTINGS, menuExtensions).commit();
}

  public WebStorageSizeManager getWebStorageSizeManager() {
    return webStorageSizeManager;
}
}
