/*
 * Keeps the browser's user settings in memory and mirrors most of them to the activity's default
 * SharedPreferences. loadFromDb must run first. It stores the activity that the persisting setters
 * and the Facebook calls use as their context, and it reads every stored key with its default.
 * syncSharedPreferences re-reads the same keys from a given SharedPreferences. Zoom and user agent
 * are stored as name strings from ConfigConsts tables and are turned into a scale value or a table
 * index when needed. One shared instance lives in a static field, which both the constructor and
 * getInstance assign.
 */
package com.ralrara.browser.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralrara.browser.utils.MLog;

import java.util.Observable;

public class Preferences extends Observable {
    /**
     * Each new Preferences overwrites this, so the most recently constructed object is the one
     * getInstance returns.
     */
    static Preferences sSingleton;
    final static String TAG = "PrefsSettings";
    /**
     * Null until loadFromDb runs; every setter that commits to SharedPreferences passes it as the
     * Context.
     */
    private MainActivity _main;
    
    //keys
    public static String INITIAL_ZOOM="initial_zoom";
    public static String MENUBAR_SETTINGS="menu_extensions";
    public static String USER_AGENT="user_agent";
    public static String FACEBOOK_LOGOUT="facebook_logout";
    public static String TOOLBAR_SETTINGS="toolbar_settings";
    public static String ENABLE_TOOLBAR="enable_toolbar";
    public static String SAFE_SEARCH="safe_search";
    public static String ENABLE_VIDEO_ALERT = "enable_videos_alerts";
    public static String ENABLE_VIDEO_STATUS_ICON = "video_status_icon";
    public static String FIREPLACE_NOTIFICATION = "enable_fireplace_notifications";
    public static String KEEP_SCREEN_ON = "keep_screen_on";
    public static String SHOW_STATUS_BAR = "show_status_bar";
    
    public static String CATALOG_ON_DEMAND = "CATALOG_ON_DEMAND";
    public static String AUTO_CATALOG_COUNT = "AUTO_CATALOG_COUNT";
    private boolean catalogOnDemand;
    private int autoCatalogCount;
    
    /**
     * Derived from defaultZoom by setIntialScale, or taken unchanged from setInitialZoom.
     */
    private int initialScale;
    private String defaultZoom;
    public String useragent;
    /**
     * Never read from preferences; null until setServerUA or setUserAgentIndex assigns it.
     */
    private String serverUAString;
    private boolean enableVideoAlert;
    private boolean enableVideoStatusIcon;
    /**
     * Neither loaded nor saved, so it starts false on each run and lasts only while this object
     * does.
     */
    private boolean enableFireplaceNotification;
    private boolean keepOn;
    private boolean showStatusBar;
    
    // safe search ON by default
    private boolean isSafeSearchOn = true;

    private static final String KEY_THANKS_MSG = "thanks_msg";
    private String thanksMessage;
    private static final String KEY_MSG_ID="site_msg_ids";
    /**
     * Comma-joined ids; starts as "", so the first storeMessageId produces ",id" with a leading
     * empty entry.
     */
    private String msgIdList;
    
    private static final String KEY_CATALOG_EDUCATION_SHOWN = "catalog_education_shown";
    private boolean isCatalogEducationShown;
    
    public Preferences(){
        MLog.enable(TAG);
        sSingleton = this;
    }
    
    /**
     * Creating the instance here loads nothing, so fields keep their Java defaults (safe search
     * true, strings null) until loadFromDb runs.
     */
    public static Preferences getInstance(){
        if (sSingleton == null)
            sSingleton = new Preferences();
        return sSingleton;
    }
    
    public void loadFromDb(MainActivity main){
        _main = main;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main);
        enableVideoAlert = p.getBoolean(ENABLE_VIDEO_ALERT, true);
        this.isSafeSearchOn = p.getBoolean(SAFE_SEARCH, true);
        enableVideoStatusIcon = p.getBoolean(ENABLE_VIDEO_STATUS_ICON, true);
        showStatusBar = p.getBoolean(SHOW_STATUS_BAR, true);
        keepOn = p.getBoolean(KEEP_SCREEN_ON, false);
        // Missing keys fall back to UAGENTS[DEFAULT_UA_INDEX] and ZOOM[3], which setIntialScale
        // maps to ZOOM_MEDIUM.
        useragent = p.getString(USER_AGENT, ConfigConsts.UAGENTS[ConfigConsts.DEFAULT_UA_INDEX]);
        defaultZoom = p.getString(INITIAL_ZOOM, ConfigConsts.ZOOM[3]); 
        // Must follow the read of defaultZoom, because initialScale is derived from it.
        setIntialScale();
            
        msgIdList = p.getString(KEY_MSG_ID, "");
        
        catalogOnDemand = p.getBoolean(CATALOG_ON_DEMAND, false);
        autoCatalogCount = p.getInt(AUTO_CATALOG_COUNT, 0);
        
        // Defaults to null, not "", so callers can tell that no message was ever saved.
        thanksMessage = p.getString(KEY_THANKS_MSG, null);
        isCatalogEducationShown = p.getBoolean(KEY_CATALOG_EDUCATION_SHOWN, false);
    }

    /**
     * Uses the same keys and defaults as loadFromDb but reads the supplied preferences and leaves
     * the stored activity unchanged.
     */
    public void syncSharedPreferences(final SharedPreferences p)
    {
        enableVideoAlert = p.getBoolean(ENABLE_VIDEO_ALERT, true);
        this.isSafeSearchOn = p.getBoolean(SAFE_SEARCH, true);
        enableVideoStatusIcon = p.getBoolean(ENABLE_VIDEO_STATUS_ICON, true);
        showStatusBar = p.getBoolean(SHOW_STATUS_BAR, true);
        keepOn = p.getBoolean(KEEP_SCREEN_ON, false);
        useragent = p.getString(USER_AGENT, ConfigConsts.UAGENTS[ConfigConsts.DEFAULT_UA_INDEX]);
        defaultZoom = p.getString(INITIAL_ZOOM, ConfigConsts.ZOOM[3]); 
        setIntialScale();
            
        msgIdList = p.getString(KEY_MSG_ID, "");
        
        catalogOnDemand = p.getBoolean(CATALOG_ON_DEMAND, false);
        autoCatalogCount = p.getInt(AUTO_CATALOG_COUNT, 0);
        
        thanksMessage = p.getString(KEY_THANKS_MSG, null);
        isCatalogEducationShown = p.getBoolean(KEY_CATALOG_EDUCATION_SHOWN, false);
    }
    
    public boolean isEnableVideoAlert() {
        return enableVideoAlert;
    }

    public boolean isEnableVideoStatusIcon(){
        return enableVideoStatusIcon;
    }
    
    public boolean isShowStatusBar(){
        return showStatusBar;
    }

    public boolean isKeepOn() {
        return keepOn;
    }

    public boolean isSafeSearchOn() {
        return isSafeSearchOn;
    }

    public void setSafeSearchOn(boolean isSafeSearchOn) {
        // Commits only on a real change, so repeating the current value writes nothing.
        if (isSafeSearchOn != this.isSafeSearchOn) {
            this.isSafeSearchOn = isSafeSearchOn;
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
            p.edit().putBoolean(SAFE_SEARCH, isSafeSearchOn).commit();
        }
    }

    public int getInitialScale(){
        return initialScale;
    }
    
    /**
     * Compares against ZOOM[0] through ZOOM[5] in order; ZOOM[6] or any unrecognised stored string
     * falls through to ZOOM_CLOSE, so a stored ZOOM[4] gives ZOOM_MEDIUM_CLOSE_1.
     */
    private void setIntialScale(){
    	if(defaultZoom.equals(ConfigConsts.ZOOM[0]))
    		initialScale = ConfigConsts.ZOOM_FAR;
    	else if(defaultZoom.equals(ConfigConsts.ZOOM[1]))
    		initialScale = ConfigConsts.ZOOM_FAR_MEDIUM_1;
    	else if(defaultZoom.equals(ConfigConsts.ZOOM[2]))
    		initialScale = ConfigConsts.ZOOM_FAR_MEDIUM_2;
    	else if(defaultZoom.equals(ConfigConsts.ZOOM[3]))
    		initialScale = ConfigConsts.ZOOM_MEDIUM;
    	else if(defaultZoom.equals(ConfigConsts.ZOOM[4]))
    		initialScale = ConfigConsts.ZOOM_MEDIUM_CLOSE_1;
    	else if(defaultZoom.equals(ConfigConsts.ZOOM[5]))
    		initialScale = ConfigConsts.ZOOM_MEDIUM_CLOSE_2;
    	else
    		initialScale = ConfigConsts.ZOOM_CLOSE;
    }
    
    /**
     * Inverse of setIntialScale, but initialScale keeps the raw argument. For example, a value
     * equal to none of the six named constants still leaves initialScale at that value, yet
     * ZOOM[6] is saved, so after a reload it reads back as ZOOM_CLOSE.
     */
    public void setInitialZoom(int value){
        initialScale = value;
        if(initialScale == ConfigConsts.ZOOM_FAR)
    		defaultZoom = ConfigConsts.ZOOM[0];
    	else if(initialScale == ConfigConsts.ZOOM_FAR_MEDIUM_1)
    		defaultZoom = ConfigConsts.ZOOM[1];
    	else if(initialScale == ConfigConsts.ZOOM_FAR_MEDIUM_2)
    		defaultZoom = ConfigConsts.ZOOM[2];
    	else if(initialScale == ConfigConsts.ZOOM_MEDIUM)
    		defaultZoom = ConfigConsts.ZOOM[3];
    	else if(initialScale == ConfigConsts.ZOOM_MEDIUM_CLOSE_1)
    		defaultZoom = ConfigConsts.ZOOM[4];
    	else if(initialScale == ConfigConsts.ZOOM_MEDIUM_CLOSE_2)
    		defaultZoom = ConfigConsts.ZOOM[5];
    	else
    		defaultZoom = ConfigConsts.ZOOM[6];
        
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
        // commit() writes synchronously and returns only after the value is stored.
        p.edit().putString(INITIAL_ZOOM, defaultZoom).commit();
    }
    
    public int getInitialZoom(){
        return initialScale;
    }
    
    public String getInitialZoomString(){
        return defaultZoom;
    }
    
    public void setServerUA(String suastring){
        serverUAString = suastring;
    }
    
    public void setUserAgentIndex(int index){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
        // index must be valid for both UAGENTS and UASTRINGS; an out-of-range index throws here
        // before anything is committed or assigned.
        p.edit().putString(USER_AGENT, ConfigConsts.UAGENTS[index]).commit();
        useragent = ConfigConsts.UAGENTS[index];
        serverUAString = ConfigConsts.UASTRINGS[index];
    }
    
    /**
     * Matches the stored name case-insensitively; a name found in no table entry returns index 0,
     * not DEFAULT_UA_INDEX.
     */
    public int getUserAgentIndex(){
        for(int i = 0; i < ConfigConsts.UAGENTS.length; ++i){
            if(useragent.equalsIgnoreCase(ConfigConsts.UAGENTS[i]))
                return i;
        }
        return 0;
    }
    
    public String getUserAgent(){
        // The stored short name is mapped through its index to the full string in UASTRINGS, and
        // each call logs the result.
        String ua = ConfigConsts.UASTRINGS[getUserAgentIndex()];
        MLog.i(TAG, "user agent: ", ua);
        return ua;
    }
    
    public String getUserAgentShortString(){
        return ConfigConsts.UAGENTS[getUserAgentIndex()];
    }
    
    /**
     * Can differ from getUserAgent: setServerUA overrides it without touching the stored name.
     */
    public String getServerUserAgent(){
        return serverUAString;
    }
    
    public void setEnableFireplaceNotification(boolean enable){
        enableFireplaceNotification = enable;
    }
    
    public boolean isEnableFireplaceNotification(){
        return enableFireplaceNotification;
    }
    
    public void logoutOfFacebook(){
        _main.logOutOfFacebook();
    }
    
    /**
     * Tests for a whole entry of the comma-joined list, and trims only the id being looked up.
     */
    public boolean hasMessageId(String id){
        // Wrapping both sides in commas stops partial matches: with list ",12,30", "3" tests
        // ",,12,30," for ",3," and fails, while " 30 " becomes ",30," and matches.
        return ("," + msgIdList + ",").contains("," + id.trim() + ",");
    }
    
    public void storeMessageId(String id){
        // Appends without a duplicate check and without trimming, so an id stored with surrounding
        // spaces will not match hasMessageId's trimmed lookup.
        msgIdList = msgIdList + "," + id;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
        p.edit().putString(KEY_MSG_ID, msgIdList).commit();
    }
    
    public boolean isLoggedInToFacebook(){
        // Depends on the activity saved by loadFromDb; before that call _main is null.
        return _main.getFbHelper().isLoggedIn();
    }

    public boolean isCatalogOnDemand() {
        return catalogOnDemand;
    }

    public void setCatalogOnDemand(boolean isOnDemand) {
        catalogOnDemand = isOnDemand;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
        p.edit().putBoolean(CATALOG_ON_DEMAND, catalogOnDemand).commit();
    }

    public int getAutoCatalogCount() {
        return autoCatalogCount;
    }

    public void setAutoCatalogCount(int autoCatalogCount) {
        this.autoCatalogCount = autoCatalogCount;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
        p.edit().putInt(AUTO_CATALOG_COUNT, autoCatalogCount).commit();
    }
    
    public void incrementAutoCatalogCount(){
        // Goes through setAutoCatalogCount so the new count is committed too; there is no upper
        // bound, and the count wraps past Integer.MAX_VALUE.
        setAutoCatalogCount(autoCatalogCount + 1);
    }
    
    public String getThanksMessage(){
        return thanksMessage;
    }
    
    public void setThanksMessage(String thanksMessage){
        this.thanksMessage = thanksMessage;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
        p.edit().putString(KEY_THANKS_MSG, thanksMessage).commit();
    }

    public boolean isCatalogEducationShown() {
        return isCatalogEducationShown;
    }

    /**
     * Persists immediately, so the flag survives restarts and loadFromDb reads it back instead of
     * its false default.
     */
    public void setCatalogEducationShown(boolean b) {
        isCatalogEducationShown = b;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_main);
        p.edit().putBoolean(KEY_CATALOG_EDUCATION_SHOWN, isCatalogEducationShown).commit();
    }
}
