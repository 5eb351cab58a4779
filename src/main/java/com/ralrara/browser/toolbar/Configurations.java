package com.ralrara.browser.toolbar;

/**
 * Toolbar-wide settings. The non-final fields are public and static, so other code can change them
 * at run time.
 */
public class Configurations {
    // ralrara application id
    public static final String APP_ID = "ralrara";
    
    // Flurry key
    public static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    
    // Number of extension buttons to be displayed
    public static int VISIBLE_EXTS = 5;
    
    // Number of webviews for extensions to be cached
    public static int WEBVIEW_EXT_CACHE_LIMIT = 3;

    //60 minutes * 60 seconds * 1000 ms = 3600000 for every hour) Now 12 Hours. 12*3600000=43200000
    public static final long AUTO_REFRESH_INTERVAL = 43200000;

}
