/*
 * Gathers the browser's build-time settings: server hosts and the control socket port, service
 * URLs, feature switches, user-agent strings, zoom levels and Facebook page templates. Most
 * members are final constants; CommsConfigManager copies several host and URL values into its own
 * fields, which can later be changed. A few members are left mutable, and setZoomLevels rescales
 * the seven zoom values in place, so code reading them sees scaled values only after it has run.
 */
package com.ralrara.browser.core;

import com.ralrara.browser.toolbar.Configurations;

public class ConfigConsts extends Configurations{

    public static final String SERVER_IP = "entry.host.example";
    /**
     * Kept as a string to match the String field that CommsConfigManager seeds from it.
     */
    public static final String CONTROLSOCKET_PORT = "4243";
    
    public static final String UNCLESERVERNAME = "rls.host.example";

    public static final String CATALOG_URL = "http://catalog.host.example/index.php";
    public static final String AUGSTORE_URL = "http://augstore.host.example/index.php";
    public static final String ENTITIES_URL = "http://entities.host.example/index.php";
    public static final String EXPLORE_URL = "http://explore.host.example/index.php";
    public static final String ACCESSCONTROL_URL = "http://auth.host.example/index.php";
    public static final String TOOLBAR_URL = "http://toolbar.host.example/index.php";
    
    public static String EXTENSION_FILE_NAME = "extensions.xml";

    public static boolean VIDEO_PURCHASE_CHECK_ENABLED = false;

    public static final boolean ACCESS_CHECK_ENABLED = false;

    public static final boolean LOGGING_ENABLED = false;
    
    public static final boolean SSL_ENABLED = false;

    public static final boolean SERVER_SIDE_ANALYTICS_ENABLED = true;

    public static final boolean UNCLE_SERVER_LOG_ENABLED = true;

    public static final long INTER_VIDEO_PLAYBACK_TIMEOUT = 10000;
    public static final boolean PREBUFFERING = true;

    public static final String GOOGLE_SEARCH_CLIENT_ID = "YOUR_GOOGLE_SEARCH_CLIENT_ID";
    public static final String GOOGLE_SEARCH_URL = "http://www.google.com/m?";

    public static final boolean FLURRY_ON = true;
    public static final String RALRARA_SEARCH_URL = "http://search.host.example/m?";
    public static final String RALRARA_SEARCH_HOST = "search.host.example";
	//Catalog
    public static final long CATALOG_REQUEST_DELAY = 750L;
    public static final boolean CATALOG_ON_DEMAND_ENABLED = true;
    public static final int MAX_AUTO_CATALOG_COUNT = 3;
    public static final boolean TOOLBAR_XML_FETCH_ENABLED = false;
    
    public static final boolean INSTANT_CATALOG_RESULT_DISPLAY= false;

    public static final String SUPPORT_EMAIL_ID = "support@help.example";
    public static final String TIPS_URL = "http://www.host.example/support/tips";
    public static final boolean SHOW_DEBUG = false;
    public static final boolean VERIZON_UI_ENABLED = true;
    public static final boolean SHOW_STREAMING_SETTINGS = false;
    public static final String ITEM_ID_VIDEO= "com.ralrara.video";
    public static final String VIDEO_PLUGIN_URL = "market://details?id=com.ralrara.browser.license.video";

    /**
     * Read through ANDROID_UA_INDEX, DESKTOP_UA_INDEX and DEFAULT_UA_INDEX below, so the entry
     * order must match those indexes and the labels in UAGENTS.
     */
    public static String[] UASTRINGS = new String[] {
    	// Android UA
    	"Mozilla/5.0 (Linux; U; Android 2.0.1; en-us; Droid Build/ESD56) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17",
    	// Desktop UA
    	"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_7; en-us) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Safari/530.17",
    	// Default UA
    	"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_7; en-us) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Safari/530.17 ExampleBrowser/2.0"
	};
    public static final int ANDROID_UA_INDEX = 0;
    public static final int DESKTOP_UA_INDEX = 1;
    public static final int DEFAULT_UA_INDEX = 2;
    /**
     * Same text as the label at UAGENTS[DESKTOP_UA_INDEX].
     */
    public static final String SERVER_UA = "Desktop";

    public static final String[] UAGENTS = { "Android", "Desktop", "Default"};

    /**
     * Seven labels from farthest to closest, in the same order as the seven ZOOM_ values below, so
     * position i names the i-th of those values.
     */
    public static final String[] ZOOM = {
        "Far", "Far Medium 1","Far Medium 2", "Medium", "Medium Close 1", "Medium Close 2", "Close", 
    };

    public static final String FB_ACTIVITY_FEED_PAGE = "file:///android_asset/fbrelated.html";
    /**
     * Format templates whose %s slots take the site, then the width, then the height, as in
     * String.format(FB_LIKE, site, w, h).
     */
    public static final String FB_ACTIVITY_FEED = FB_ACTIVITY_FEED_PAGE + "?site=%s&w=%s&h=%s";
    /**
     * Takes five arguments: site, width and height, then width and height again for the iframe's
     * CSS pixel size.
     */
    public static final String FB_RECOMMANDATIONS = "<iframe src=\"http://www.facebook.com/plugins/recommendations.php?site=%s&amp;width=%s&amp;height=%s&amp;header=false&amp;colorscheme=light\" scrolling=\"yes\" frameborder=\"0\" style=\"border:none; overflow:hidden; width:%spx; height:%spx;\" allowTransparency=\"true\"></iframe>";
    public static final String FB_LIKE_PAGE = "file:///android_asset/fblike.html";
    public static final String FB_LIKE = FB_LIKE_PAGE + "?site=%s&w=%s&h=%s";
    public static final String FB_SAMPLE = "<div id=\"fb-root\"></div><script src=\"http://connect.facebook.net/en_US/all.js\"></script><script>FB.init({appId:'%s',status:true,cookie:true,xfbml:true});</script>";
    public static final String FACEBOOK_APP_ID ="YOUR_FACEBOOK_APP_ID";
    /**
     * 30 * 60 * 1000 = 1,800,000; the int product fits without overflow before it is widened to
     * long.
     */
    public static final long FACEBOOK_NOTIFICATION_DELAY = 30 * 60 * 1000;
    public static final String[] FACEBOOK_PERMISSIONS = {"publish_stream", "read_stream", "offline_access"};
    
    public static String OPERATOR="";

    /**
     * Zoom values for a density of 1; they are not final because setZoomLevels overwrites them.
     */
    static public int ZOOM_FAR = 25;
    static public int ZOOM_FAR_MEDIUM_1 = 50;
    static public int ZOOM_FAR_MEDIUM_2 = 75;
    static public int ZOOM_MEDIUM = 100;
    static public int ZOOM_MEDIUM_CLOSE_1 = 111;
    static public int ZOOM_MEDIUM_CLOSE_2 = 122; 
    static public int ZOOM_CLOSE = 133;    

    // Scales the zoom levels by the screen density
    public static void setZoomLevels(float density)
    {
    // Each compound assignment multiplies in float and casts back to int, dropping the fraction:
    // at density 1.5, ZOOM_MEDIUM becomes 150 and ZOOM_MEDIUM_CLOSE_1 becomes 166 (from 166.5).
    // The scaling compounds, so a second call with 1.5 turns 150 into 225; call it only once.
    ZOOM_FAR*=density;
    ZOOM_FAR_MEDIUM_1*=density;
    ZOOM_FAR_MEDIUM_2*=density;
    ZOOM_MEDIUM*=density;
    ZOOM_MEDIUM_CLOSE_1*=density;
    ZOOM_MEDIUM_CLOSE_2*=density;
    ZOOM_CLOSE*=density;
    
    }
   
}
