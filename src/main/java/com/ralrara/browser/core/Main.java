/*
 * Runs a WebView browser activity: onCreate builds the UI, tab manager and helpers, restores saved
 * tabs or opens a new one, and defers the rest of startup (first URL load, memory checks, network
 * receiver, crash-log prompt) to doLazyInit and a delayed MSG_START_EXTRAS. One Handler,
 * msgHandler, takes messages from this class and from other components (context-menu link lookups,
 * tab open and close, zoom hiding, bookmark thumbnails) and handles them on the UI thread. Most
 * methods share the current main WebView _webView, while getCurrentWebView prefers an open sub-tab
 * WebView. Key events pass through onKeyHandle, which picks menu, find, fullscreen-video, sub-tab,
 * back or exit handling. A static _main lets static helpers reach the activity.
 */
package com.ralrara.browser.core;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FbHelper;
import com.ralrara.application.ResourceManager;
import com.ralrara.browser.R;
import com.ralrara.browser.core.historybookmark.AddBookmarkPage;
import com.ralrara.browser.core.historybookmark.BookmarkTabActivity;
import com.ralrara.browser.core.historybookmark.BrowserBookmarksAdapter;
import com.ralrara.browser.core.tabs.Tab;
import com.ralrara.browser.core.tabs.TabFlowMapper;
import com.ralrara.browser.core.tabs.TabManager;
import com.ralrara.browser.core.tabs.TabsScreen;
import com.ralrara.browser.core.toolbar.SerpToolbar;
import com.ralrara.browser.mediaplayer.MediaPlayerActivity;
import com.ralrara.browser.toolbar.Configurations;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.MenuExtensionsPreference;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.AsyncTask;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebStorageListener;
import com.ralrara.browser.utils.WebViewUtil;
import com.ralrara.comms.AndroidDeviceInfoProvider;
import com.ralrara.comms.client.CommsServiceAdaptor;
import com.ralrara.comms.client.CommsServiceCallbackHandler;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KeyHandler.OnKeyHandler lets a single onKeyHandle serve two routes: the KeyHandler object used
 * below OS version 5, and the direct onKeyDown, onKeyUp and onKeyLongPress callbacks on later
 * versions.
 */
public class Main extends MainActivity implements
        View.OnCreateContextMenuListener, KeyHandler.OnKeyHandler {

    private static final String TAG = Main.class.getName();

    /**
     * Bundle key under which onSaveInstanceState stores the current page URL, next to the tab
     * state that TabManager saves.
     */
    private static final String URL_KEY        = "URL";

    // Intent (URI) strings
    private static final String LAUCHED_BY_NOTIFICATION     = "Lauched via notification";

    // Request codes
    public  static final int REQ_FIRSTRUN           = 222;

    // Private handler messages
    private static final int     MSG_START_EXTRAS = 42;
    /**
     * MSG_LINK, MSG_SAVE, MSG_SHARE and MSG_COPY read the target URL from the message's data
     * bundle under "url". A message without it does nothing.
     */
    private static final int MSG_LINK = 201;
    private static final int MSG_SAVE = 202;
    private static final int MSG_SHARE = 203;
    private static final int MSG_COPY = 204;
    private static final int MSG_MENU = 205;
    /**
     * Reply from WebView.requestFocusNodeHref, asked for by onContextItemSelected. arg1 holds the
     * chosen context-menu item id, obj a map with the requesting WebView under "webview", and the
     * data bundle the link's href under "url".
     */
    private static final int MSG_FOCUS_NODE_HREF = 208;
    /**
     * Handling this message runs checkMemory and posts the next one, so the check repeats every
     * CHECK_MEM_INTERVAL milliseconds once doLazyInit has posted the first.
     */
    private static final int MSG_MEM = 701;
    /**
     * Request code for the bookmark activity that showBookmarks starts. It shares the value 1 with
     * EXIT_MENU_DIALOG, which is harmless because dialog ids and request codes are separate number
     * spaces.
     */
    private static final int COMBO_PAGE = 1;

    /**
     * Public so other classes can post it. obj must be the WebView whose screenshot is stored on
     * the matching bookmark rows, and a null obj is only logged.
     */
    public static final int UPDATE_BOOKMARK_THUMBNAIL = 108;

    // Dialog ids
    private static final int     EXIT_MENU_DIALOG = 1;
    /**
     * Dialog ids for showDialog. onCreateDialog builds each of them, and ids it does not know give
     * a null dialog.
     */
    private static final int DEFAULT_BROWSER_DIALOG = 3;
    public static final int SPREAD_THE_WORD_DIALOG = 4;

    /**
     * Shown from checkCrashLogs when the error handler reports stored crash logs.
     */
    private static final int SEND_CRASH_REPORT_DIALOG = 5;

    /**
     * Session window in milliseconds since the epoch. onCreate sets START_TIMESTAMP, and each
     * onPause sets END_TIMESTAMP. The exit dialog's clear-history option deletes history between
     * the two.
     */
    public static long START_TIMESTAMP = 0L;
    public static long END_TIMESTAMP = 0L;

    // Utilities
    public boolean            isDebugEnabled;
    /**
     * Static reference to the activity, set early in onCreate. getInstance, runQuery,
     * getMainContentResolver and showRtspProxyDialog all go through it.
     */
    private static Main       _main;
    private TabManager          _tabsManager;
    /**
     * True when restoreTabsState recovered tabs from the saved bundle. The delayed-start thread
     * then loads no initial URL, so the restored pages stay.
     */
    private boolean             flag;
    /**
     * Non-null while the find bar is open. canOpenMenu blocks the menu, and the back key dismisses
     * find first. hideFind sets it back to null.
     */
    private Find                _find;
    /**
     * Only used below OS version 5, where onKeyDown and onKeyUp delegate to it instead of calling
     * onKeyHandle with a stage.
     */
    private KeyHandler          _keyHandler     = new KeyHandler(this);
    private FileManager         _files;
    private Downloads           _downloads;
    private ViewGroup           _mainView;
    /**
     * Layout hosting the WebViews. removeWebView and attachWebView detach the main WebView from it
     * and put it back.
     */
    private RelativeLayout      _flipper;
    /**
     * Main WebView of the current tab. onCreate sets it for a freshly created tab, and setWebView
     * replaces it. Navigation, reload and lifecycle calls act on it, not on a sub-tab view.
     */
    private MWebView            _webView;
    private TitleBarHandler     titleBar;
    private View                geoLocationPrompt;

    /**
     * Single client instances created in onCreate and handed out through getWebClient and
     * getWebChromeClient.
     */
    private MWebViewClient        mClient;
    private MWebChromeClient      mChromeClient;

    /**
     * Fullscreen view supplied by onShowCustomView. While it is non-null a second request is
     * refused, and BACK hides it through the chrome client.
     */
    private View                        mCustomView;
    private FrameLayout                 mCustomViewContainer;
    private WebChromeClient.CustomViewCallback  mCustomViewCallback;
    private View mVideoProgressView;
    private Bitmap mDefaultVideoPoster;

    private ZoomController      mZoomer;

    /**
     * True between MENU key down and up. While it is set, onKeyDown returns true for every key
     * without handling it.
     */
    private boolean             mMenuIsDown;
    /**
     * Cleared in onOptionsMenuClosed. showURLSuggestions and showSearchSuggestions close the
     * options menu first when it is set.
     */
    private boolean             mOptionsMenuOpen;

    // Toolbar
    private SerpToolbar serpToolbar;

    /**
     * Set when the first-run flow starts. onCreate then skips doLazyInit, which runs later from
     * onActivityResult when REQ_FIRSTRUN returns RESULT_OK. Any other result finishes the
     * activity.
     */
    private boolean isShowingFre = false;
    /**
     * Computed in onCreate from the first character of the stored and installed version names, and
     * read once by the delayed-start thread.
     */
    private boolean mLaunchAfterUpdate;

    /**
     * Built on the delayed-start thread and published on the UI thread. Until then both fields are
     * null, and onPause and onResume skip unregistering and registering.
     */
    private BroadcastReceiver _networkStateIntentReceiver;
    private IntentFilter _networkStateChangedFilter;
    /**
     * Tells the receiver publication in doLazyInit whether onResume has already run (and found
     * nothing to register), in which case it registers the receiver itself.
     */
    private boolean mResumed;
    /**
     * Set in onCreate when any activity handles VIEW for the flash MIME type. It makes onPause
     * detach the WebView once a page has loaded, and onResume attach it again.
     */
    public static boolean hasInBuiltFlashPlayer = false;
    /**
     * Set in onCreate when the component named by getRtspProxySettingIntent resolves on this
     * device.
     */
    public static boolean hasRtspProxySettings = false;
    private PreferencesSettings _prefSettings;

    /**
     * Start-page mode last read by getStartURL. startExtras builds the startup analytics event
     * name from it.
     */
    private String _startPageMode = "Custom Page";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the UI thread. Messages posted from background threads are therefore handled there too.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes share one number space: MSG_START_EXTRAS 42, the literal codes 100,
            // 101 and 102, ZoomController.MSG_HIDE_ZOOM 801, UPDATE_BOOKMARK_THUMBNAIL 108,
            // MSG_LINK to MSG_FOCUS_NODE_HREF 201 to 208, and MSG_MEM 701. A new code must not
            // reuse any of them, because other classes send these values to this handler.
            switch (msg.what) {
            // Posted from onCreate: at once for a vnd.youtube intent, otherwise after 5000 ms.
            case MSG_START_EXTRAS: {
                startExtras();
                break;
            }
           // open link in new window
           case 100: {
                // obj is the Message a WebView client hands over for a new window, and TabManager
                // opens the tab for it.
                _tabsManager.doOpenTabFromClient((Message) msg.obj);
                break;
            }
           // close tab
           case 101: {
               _tabsManager.doCloseTabFromClient(msg.arg1, msg.arg2);
               break;
           }
           // show tab from background
           case 102: {
               _tabsManager.doShowTabFromBackground((Tab) msg.obj);
               break;
           }
            case MSG_LINK: {
                String url = msg.getData().getString("url");
                if (url != null) {
                    // Opens the link in a new tab by the same path as a long-pressed link.
                    _tabsManager.openTabFromLongPress(url);
                }
                break;
            }
            case MSG_SAVE: {
                String url = msg.getData().getString("url");
                if (url != null) {
                    // Downloads the URL with the user agent of getCurrentWebView, which is the
                    // sub-tab's WebView when one is open.
                    _downloads.onDownloadStart(
                            url,
                            getCurrentWebView().getSettings()
                                    .getUserAgentString(), null, null, 0L);
                }
                break;
            }
            case MSG_SHARE: {
                String url = msg.getData().getString("url"); 
                if (url != null) {
                    // Browser.sendString opens the system chooser for sending the URL as text.
                    Browser.sendString(_main, url);
                }
                break;
            }
            case MSG_COPY: {
                String url = msg.getData().getString("url");
                if (url != null) {
                        // Uses the android.text ClipboardManager. A missing clipboard service
                        // leaves the URL uncopied without any error.
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) {
                                cm.setText(url);
                        }
                }
                break;
            }
           case MSG_FOCUS_NODE_HREF : {
               // An empty or missing href, for example when the pressed node carries no link, ends
               // the handling with no action.
               String url = (String) msg.getData().get("url");
               if (url == null || url.length() == 0) {
                   break;
               }
               // The map comes from onContextItemSelected. A reply whose WebView is no longer
               // current, such as after a tab switch while the request was pending, is dropped.
               HashMap<String, WebView> focusNodeMap = (HashMap<String, WebView>)msg.obj;
               WebView view = (WebView)focusNodeMap.get("webview");
               if (getCurrentWebView() != view) {
                   break;
               }
               // arg1 is the context-menu item id that onContextItemSelected put in the message.
               switch (msg.arg1) {
                   case R.id.open_context_menu_id:
                   case R.id.view_image_context_menu_id:
                       // Open and view-image both load in the current tab through loadURL, so its
                       // URL filtering and user-agent switching apply.
                       loadURL(url);
                       break;
                   case R.id.open_newtab_context_menu_id:
                       // The parent index is read before opening, because openTabFromLongPress
                       // changes the current tab. The mapping lets goBackOrQuit return to this tab
                       // when the child has no history left.
                       int parentTabNo = _tabsManager.getCurrentTabIndex();
                       // When MAX_TABS tabs are open, lastAccessTab is called before opening
                       // another. The same check appears in loadInNewTab, onActivityResult and
                       // showBookmarks.
                       if (_tabsManager.getTabCount() == TabManager.MAX_TABS) {
                           _tabsManager.lastAccessTab();
                       }
                       // The flow mapping is recorded only when TabManager reports that it opened
                       // the tab.
                       if(_tabsManager.openTabFromLongPress(url)) {
                           TabFlowMapper.getInstance().addTabFlowMapping(
                                   _tabsManager.getCurrentTabIndex(),
                                   parentTabNo);
                      }
                       break;
                   case R.id.bookmark_context_menu_id:
                       // AddBookmarkPage receives only the URL, under the "url" extra.
                       Intent intent = new Intent(Main.this, AddBookmarkPage.class);
                       intent.putExtra("url", url);
                       startActivity(intent);
                       break;
                   case R.id.save_link_context_menu_id:
                   case R.id.download_context_menu_id:
                       if (url != null) {
                           _downloads.onDownloadStart(
                                   url,
                                   getCurrentWebView().getSettings()
                                           .getUserAgentString(), null, null, 0L);
                       } 
                       break;
                   case R.id.share_link_context_menu_id:
                       // showShareDialog comes from the superclass and is given no title, only the
                       // URL.
                       showShareDialog(null, url);
                       break;
                   case R.id.copy_link_context_menu_id :
                       copy(url);
                       break;
                   default:
                       break;
               } 
                break;
           }
            case MSG_MEM: {
                // The next check is posted after this one finishes, so checks never overlap and
                // are CHECK_MEM_INTERVAL apart.
                checkMemory();
                sendMessageDelayed(obtainMessage(MSG_MEM), CHECK_MEM_INTERVAL);
                break;
            }
           // hide zoom controls
           case ZoomController.MSG_HIDE_ZOOM: {
               // This message hides the zoom controls only in standard-zoom mode.
               if (_prefSettings.isStandardZoom()) {
                   mZoomer.hideFade();
               }
               break;
           }
            case UPDATE_BOOKMARK_THUMBNAIL : {
                // The true argument selects bookmark-page matching in updateScreenshot, which
                // strips one trailing slash from the original URL before the lookup.
                WebView v = (WebView)msg.obj;
                if (v != null) {
                    updateScreenshot(v, true);
                } else {
                    MLog.i(TAG, "View is null");
                }
                break;
            }
           default: break;
            }
        }
    };

    /**
     * Milliseconds, as sendMessageDelayed expects: 180000 ms is three minutes between memory
     * checks.
     */
    private static final int CHECK_MEM_INTERVAL = 180000;

    /**
     * Setup order as shown: static configuration first, then super.onCreate. Next come the tab
     * manager, file and download helpers and preferences, then initUI, which creates titleBar, the
     * menu and the zoom controller. The geolocation controller and setContentView need _mainView
     * from initUI. Tabs are restored or created only after that, because updateUserAgentIcon then
     * reads _webView. doLazyInit runs last, unless the first-run flow is showing.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Enable video purchase check
        ConfigConsts.VIDEO_PURCHASE_CHECK_ENABLED = true;
        readProperties();
        DeviceInfoUtil.setDeviceInfoProvider(new AndroidDeviceInfoProvider(this));
        // On devices that DeviceInfoUtil's carrier check matches, a carrier-specific extensions
        // file is selected before super.onCreate.
        if (DeviceInfoUtil.isVerizonDevice()) {
            ConfigConsts.EXTENSION_FILE_NAME = "extensions_verizon.xml";
        }
        super.onCreate(icicle);

        // Set before the web clients and TabManager are built, since each receives _main.
        _main = this;
        // Reflection reaches the Dalvik-only VMRuntime class to set a 0.75 target heap
        // utilization. Where the class or method does not exist, the exception is logged and
        // startup goes on.
        try {
            @SuppressWarnings("rawtypes")
            Class vmRunTime = Class.forName("dalvik.system.VMRuntime");
            Method invokeMethod = vmRunTime.getMethod("getInstance");
            Object obj = invokeMethod.invoke(vmRunTime);
            invokeMethod = vmRunTime.getMethod("setTargetHeapUtilization",new Class[] { float.class });
            invokeMethod.invoke(obj, 0.75f);
        } catch (Exception e) {
            MLog.e(TAG, e);
        }

        MLog.enable(TAG);

        _prefSettings = PreferencesSettings.getInstance();
        WebViewUtil.init(this);

        // A throwaway WebView supplies the platform's default user agent string for Constants, and
        // it is destroyed at once.
        WebView tempWebview = new WebView(this);
        Constants.addDefaultUA(tempWebview.getSettings().getUserAgentString());
        tempWebview.destroy();

        mClient = new MWebViewClient(_main);
        mChromeClient = new MWebChromeClient (_main);
        // CookieSyncManager.createInstance has to come before the getInstance calls in onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        START_TIMESTAMP = System.currentTimeMillis();


        _tabsManager = new TabManager(_main);
        _files = new FileManager(this, "ralrara");
        _downloads = new Downloads(this);
        // Reads start URL, access-control and debug flags from ResourceManager properties, and
        // these feed getStartURL and checkAlphaAccess.
        loadPreferences();
        String operatorName = DeviceInfoUtil.getOperatorName();
        MLog.i(TAG, "Operator = " , operatorName);
        // ConfigConsts.OPERATOR is the suffix that loadURL appends to the user agent for vendor
        // URLs. For example, operator name ExampleNet gives the suffix ` operator="ExampleNet"`.
        // Matching carrier devices get fixed values instead.
        if (DeviceInfoUtil.isVerizonDevice()) {
            Configurations.FLURRY_KEY = "YOUR_FLURRY_KEY";
            ConfigConsts.OPERATOR = " operator=\"Example Wireless\"";
        } else {
            ConfigConsts.OPERATOR = " operator=\""+operatorName+"\"";
        }
        // initUI must come before the FbHelper listener and the tab setup below, because both use
        // objects it builds (mMenuBar and titleBar).
        initUI();
        
        // The flash test asks the package manager whether any activity handles VIEW with the flash
        // MIME type. At least one match sets hasInBuiltFlashPlayer.
        Intent send = new Intent(Intent.ACTION_VIEW);
        send.setType("application/x-shockwave-flash");         
        
        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> candidates = pm.queryIntentActivities(send, 0);
        if(candidates != null && candidates.size() > 0){
             hasInBuiltFlashPlayer = true;
        }

        candidates = pm.queryIntentActivities(getRtspProxySettingIntent(), 0);
        if(candidates != null && candidates.size() > 0){
             hasRtspProxySettings = true;
        }
        _prefSettings.getVersionCode();
        // The stored name is trimmed. An empty stored name, as on a first install, skips the
        // update comparison below.
        String oldVersionName = _prefSettings.getVersionName().trim();
        String newVersionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(_main.getPackageName(), 0);
            int currentversioncode = pi.versionCode;
            newVersionName = pi.versionName;
            MLog.i(TAG, "CurrentVersionCode"+currentversioncode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Only the first character of each version name is compared, as a digit. Stored "1.9" and
        // installed "2.0" give 1 < 2, so the release-notes page loads once. "2.0" to "2.5" gives 2
        // < 2, which is false.
        if (!oldVersionName.equals("")) {
            mLaunchAfterUpdate = Integer.parseInt(oldVersionName.charAt(0)+"")
                    < Integer.parseInt(newVersionName.charAt(0)+"");
        }

        // showing FRE
        if (_prefSettings.isFirstTimeFRE()) {
            // The first-run flag is cleared before FreshAppStartHandler runs. isShowingFre then
            // holds back doLazyInit until the first-run result arrives.
            _prefSettings.setFirstTimeFRE(false);
            FreshAppStartHandler.handle(_main);
            isShowingFre = true;
        }
        // Search-page URLs carry the Facebook id and access token. onFBLogin sets them again, and
        // logOutOfFacebook empties the token.
        Constants.setFacebookSerpParams(fbHelper.getId(), fbHelper.getAccessToken());
        // initialize firewall notification
        fbHelper.setOnNotificationListener(new FbHelper.NotificationListener() {
            @Override
            public void notify(int count) {
                MLog.i(TAG, "Get " + count + " facebook notifications");
                // A zero count posts no notification but still updates the menu badge, so a count
                // reported earlier can drop back to zero.
                if (count != 0) {
                    // post notification on bar
                    if (PreferencesSettings.getInstance().isEnableFireplaceNotification()) {
                        postFirewallNotification(count);
                    }
                }
                mMenuBar.updateNotificationCount(count);
            }
        });

        
        // prompt at most once every 30 days
        if((System.currentTimeMillis() - _prefSettings.getLastPromptTime()) > 2592000000L) {
            // The prompt time is stored before the dialog is posted. Posting to a new Handler on
            // the UI looper runs showDialog after onCreate returns and the content view is set.
            _prefSettings.setLastPromptTime(System.currentTimeMillis());
            new Handler().post(new Runnable() {
                public void run() {
                    showDialog(Main.SPREAD_THE_WORD_DIALOG);
                 }
            });

        }
        
        
        // Needs _mainView from initUI, because the controller shows its prompt inside that layout.
        geoController = new GeolocationPermissionsController(_mainView, _main);

        setContentView(_mainView);

        // Runs after setContentView and before tab setup, and its errors are only logged.
        retainIconsOnStartup();

        flag = _tabsManager.restoreTabsState(icicle);

        // Without restored tabs, a new tab is created, made current and attached. Its WebView
        // becomes _webView with the initial scale from preferences.
        if (!flag) {
            Tab w = _tabsManager.createNewTab();
            _tabsManager.setCurrentTab(w);
            _tabsManager.attachTab(w);
            _webView = (MWebView) w.getWebView();
            _webView.setInitialScale(_prefSettings.getInitialScale());
        } else {
            _tabsManager.attachTab(_tabsManager.getCurrentTab());
        }
        // The icon compares the user agent with UASTRINGS[ANDROID_UA_INDEX] ignoring case. reload
        // and notifyUserAgentChanged use the same test.
        titleBar.updateUserAgentIcon(_webView.getSettings().getUserAgentString().equalsIgnoreCase(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]));
        // When the first-run flow is showing, doLazyInit is deferred to the REQ_FIRSTRUN result in
        // onActivityResult.
        if(!isShowingFre) {
            doLazyInit();
        }

        // A non-MAIN action with a data string marks a deep-link launch, which changes how
        // goBackOrQuit behaves at the start of history. MAIN, or no data, counts as a normal
        // launch. A null action throws inside the try and leaves launchMode at -1.
        if (getIntent() != null) {
            try {
                String launcherAction = getIntent().getAction();
                if (!launcherAction.equals(Intent.ACTION_MAIN) && getIntent().getDataString() != null) {
                    if ((launcherAction.equals(Intent.ACTION_VIEW)) ||
                            (getIntent().getDataString() != null)) {
                        launchMode = DEEP_LINK_LNCHED;
                    }
                } else {
                    launchMode =  BROWSER_LNCHED;
                }
            } catch (NullPointerException ne) {

            }
        }
        // A vnd.youtube launch runs extras at once, so the media player starts without the 5000 ms
        // delay other launches get.
        if (isYoutubeIntent(getIntent())) {
            msgHandler.sendMessage(msgHandler
                    .obtainMessage(MSG_START_EXTRAS));
        } else {
            msgHandler.sendMessageDelayed(msgHandler
                    .obtainMessage(MSG_START_EXTRAS), 5000);
        }

    }

    /**
     * The UI-thread part only handles the default-browser prompt below OS version 8. A background
     * thread then picks the first URL, posts the first memory check, removes expired cookies,
     * builds the network receiver and reads crash logs. It hands URL loads, receiver registration
     * and the crash dialog back to the UI thread.
     */
    private void doLazyInit() {

        // firing dialog for making ralrara default browser
        if(DeviceInfoUtil.getOsVersionNumber() < 8){
            // The count is tested before it is incremented, so the prompt comes on counts 0, 3, 6
            // and so on. It is skipped when the browser is already the default, the user ticked
            // do-not-ask, or the launch is a vnd.youtube intent.
            int appLaunchCounter = _prefSettings.getAppliactionLaunchCount();
            boolean isRalraRaDefaultBrowser =  _prefSettings.getRalraraAsDefaultBrowser();
            if(appLaunchCounter % 3 == 0 && !isRalraRaDefaultBrowser && !_prefSettings.isAskMeDialogChecked() && !isYoutubeIntent(getIntent())){
                new Handler()
                        .post(new Runnable() {
                            public void run() {
                                defaultbrowserDialog();
                            }
                        });

            }
            appLaunchCounter++;
            _prefSettings.setAppliactionLaunchCount(appLaunchCounter);
        }

        Thread delayedStart = new Thread(new Runnable() {

            public void run() {
                // Restored tabs keep their own pages, and a vnd.youtube intent plays in the media
                // player instead, so neither loads a URL here.
                if (!flag) {
                    Intent it = getIntent();
                    if (!isYoutubeIntent(it)) {
                        String url = URLUtils.getUrlFromIntent(it);
                        MLog.i(TAG, "loading url: " + url);
                        // After an update the release-notes page wins over both the intent URL and
                        // the start page. Flipping the flag makes that happen once.
                        if (mLaunchAfterUpdate) {
                            mLaunchAfterUpdate = !mLaunchAfterUpdate;
                            loadURLOnUiThread("http://www.vendor.example/press/blog/tag/androidreleasenotes");
                        } else if(url != null && url.length() != 0) {
                            loadURLOnUiThread(url);
                        } else {
                             // With no URL in the intent, the start page from getStartURL loads.
                             // about:blank counts as a URL here, and only a null custom homepage
                             // loads nothing.
                             url = getStartURL();
                            if(url != null) {
                                loadURLOnUiThread(url);
                            }
                         }
                     }
                }
                // First memory-check message. msgHandler reposts every later one.
                msgHandler.sendMessageDelayed(msgHandler
                        .obtainMessage(MSG_MEM), CHECK_MEM_INTERVAL);

                CookieManager.getInstance().removeExpiredCookie();

                //Start listening for Network state changes
                final IntentFilter networkStateChangedFilter = new IntentFilter();
                networkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // On each connectivity broadcast, tells the current WebView (the sub-tab's first)
                // whether the network is up. A receiver registered this way runs on the main
                // thread. Any exception is logged, not thrown.
                final BroadcastReceiver networkStateIntentReceiver = new BroadcastReceiver() {
                     @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                               // A missing EXTRA_NO_CONNECTIVITY defaults to false, so the WebView
                               // is told the network is available.
                               boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                                MLog.i(TAG, "network down: ", noConnectivity);
                               if (getCurrentWebView() != null) {
                                   getCurrentWebView().setNetworkAvailable(!noConnectivity);
                               }
                            }
                        } catch (Exception e) {
                            MLog.e(TAG, "Error in network change handling: ", e);
                        }
                    }
                };

                // Both fields are assigned together on the UI thread, where onPause and onResume
                // read them, so those methods never see one set without the other.
                runOnUiThread(new Runnable() {
                    public void run() {
                        _networkStateChangedFilter = networkStateChangedFilter;
                        _networkStateIntentReceiver = networkStateIntentReceiver;
                        // If onResume already ran, it found null fields and registered nothing, so
                        // registration happens here. Otherwise the next onResume does it.
                        if (mResumed) {
                            registerReceiver(_networkStateIntentReceiver, _networkStateChangedFilter);
                        }
                    }
                });
                // Runs on this background thread, and checkCrashLogs posts its dialog back to the
                // UI thread.
                checkCrashLogs();
            }

        });

        delayedStart.setDaemon(false);
        delayedStart.start();
    }

    /**
     * WebViews may only be used on the UI thread; doLazyInit's thread loads its URL through here.
     */
    private void loadURLOnUiThread(final String url) {
        // Queues the load, so it runs after the current UI message and not at once.
        runOnUiThread(new Runnable() {
            public void run() {
                loadURL(url);
            }
        });
    }

    /**
     * The background part logs startup analytics and refreshes the user-agent icon. onPostExecute
     * then, only while the activity is alive and the task was not cancelled, lays out the title
     * bar for the current orientation, starts the access check, reports the current page as
     * started again, and plays a vnd.youtube link.
     */
    private void startExtras() {
        AsyncTask<Void, Void, Void> extrasTask = new AsyncTask<Void, Void, Void>() {
            // onPostExecute checks this flag, so nothing runs there after a cancel, however this
            // AsyncTask class treats cancellation.
            private boolean isCancelled;
            @Override
            protected Void doInBackground(Void... params){

                if (isFinishing()) {
                    isCancelled = true;
                    cancel(true);
                } else {
                    MLog.i(TAG, "starting extras");
                    if(!_prefSettings.isEnableVideoAlert()){
                        FlurryHelper.logEvent("VIDEO_ALERT_DISABLE"); 
                    }
                    // Event names are built from state. For example, mode "Custom Page" gives
                    // "STARTS_WITH_Custom Page".
                    FlurryHelper.logEvent("STARTS_WITH_" + getStartPageMode());
                    FlurryHelper.logEvent("STARTS_WITH_UA_" + _prefSettings.getUserAgentShortString());
                    // A NullPointerException while the activity is finishing is taken as shutdown
                    // and cancels the task. At any other time it is only logged, and the launch
                    // events are still recorded.
                    try {
                        notifyUserAgentChanged(false);
                    } catch (NullPointerException e) {
                        if (isFinishing()) {
                            isCancelled = true;
                            cancel(true);
                            return null;
                        }
                        MLog.e(TAG, "Exception in notifying about user agent change " ,e);
                    }

                    Intent intent = getIntent();
                    // A null action counts as a launch from the icon, the same as ACTION_MAIN.
                    if (intent.getAction() == null || intent.getAction().equals(Intent.ACTION_MAIN)) {
                        FlurryHelper.logEvent("APP_LAUNCH_FROM_ICON");
                    } else {
                        FlurryHelper.logEvent("APP_LAUNCH_FROM_OTHER");
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) { 

                if (!isCancelled && !isFinishing()) {
                    titleBar.onConfigurationChanged(getResources()
                            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                    checkAlphaAccess();
                    // Runs only when a page URL exists, so a blank new tab is not reported as
                    // started.
                    if(_webView != null && _webView.getUrl() != null) {
                        _webView.onPageStarted(_webView.getUrl());
                    }
                    if (isYoutubeIntent(getIntent())) {
                        handleYoutubeUrl(getIntent());
                    }
                }
            }
        };
        extrasTask.execute();
    }

    /**
     * Does anything only when the ACCESS_CHECK_ENABLED property turned AccessControl on. The app
     * version and IMEI, empty when unreadable, are read on the UI thread before the request thread
     * starts.
     */
    private void checkAlphaAccess() {
        MLog.i(TAG, "check alpha access ",AccessControl.isEnabled());
        if (AccessControl.isEnabled()) {
            MLog.i(TAG, "checking for access:");
            final String version = new AndroidDeviceInfoProvider(this).getAppVersion();
            final String imei = getIMEINumber();
            // The request runs off the UI thread; its answer is shown on it.
            new Thread() {
                public void run() {
                    final int access = AccessControl.isAuthorized(version, imei);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The answer may come after the user left. A finishing activity shows
                            // no dialog.
                            if (!isFinishing()) {
                                showAccessResult(access);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * 1 is only logged as granted. -1 (not authorized) and -2 (no network) each show a
     * non-cancelable dialog whose single button finishes the activity. Any other value does
     * nothing.
     */
    private void showAccessResult(int access) {
            if (access == 1) {
                MLog.i(TAG, "-----------------------> ACCESS GRANTED");
            } else if (access == -1) {
                MLog.i(TAG, "-----------------------> ACCESS DENIED");
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setCancelable(false);
                ab.setMessage("Your client is not authorized.");
                ab.setPositiveButton("Exit",new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                AlertDialog alert = ab.create();
                alert.show();
            } else if (access == -2) {
                MLog.i(TAG, "-----------------------> ACCESS NO NETWORK");
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setCancelable(false);
                ab.setMessage("The browser requires data connectivity. Please enable data access and restart the browser.");
                ab.setPositiveButton("OK",new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                AlertDialog alert = ab.create();
                alert.show();
            }
    }
    /**
     * Opens the icon database in the private "icons" directory and retains the icon of every
     * bookmark URL. An empty cursor is only closed, and any failure is logged.
     */
    private void retainIconsOnStartup() {
        try {
            // Hosts without the WebView's icon database (Robolectric) throw here: logged below.
            WebIconDatabase db = WebIconDatabase.getInstance();
            db.open(getDir("icons", MODE_PRIVATE).getPath());

            Cursor c = BrowserBookmarksAdapter.getAllBookmarks(getContentResolver());

            if (!c.moveToFirst()) {
                c.close();
            } else {
                // The URL column index is looked up once, before the loop, and used for every row.
                int urlIndex = c.getColumnIndex(DataProvider.HistoryData.URL);

                do {
                    String url = c.getString(urlIndex);
                    db.retainIconForPageUrl(url);
                } while (c.moveToNext());

                c.close();

            }
        } catch (Exception e) {
            MLog.e(TAG, "retainIconsOnStartup", e);
        }
    }

    /**
     * Returns null for every host, so callers get no stored HTTP credentials from here.
     */
    public String[] getHttpAuthData(String host) {
        return null;
    }

    /**
     * Also records the mode in _startPageMode. "Custom Page" returns the saved homepage, which may
     * be null. The second mode returns Constants.START_URL, which loadPreferences may have
     * replaced from the START_URL property. Any other mode gives about:blank.
     */
    public String getStartURL() {
        _startPageMode = _prefSettings.getStartPage();
        if (_startPageMode.equals("Custom Page")) {
            return _prefSettings.getHomepage();
        }
        if (_startPageMode.equals("Ralrara Default")) {
            return Constants.START_URL;
        }
        return "about:blank";
    }

    public void clearCache() {
        // Only _webView's cache is cleared through WebViewUtil, then a toast confirms it.
        WebViewUtil.clearCache(_webView);
        showToast("Cache cleared.");
    }

    public void clearFormData() {
        WebViewUtil.clearFormData(_webView);
        showToast(getResources().getString(R.string.clear_form_confirmed));
    }

    public void clearPasswords() {
        WebViewUtil.clearPasswords();
        showToast(getResources().getString(R.string.clear_passwords_confirmed));
    }

    /**
     * A failure shows the failure toast instead of the confirmation, and the exception is logged.
     */
    public void clearHistory() {
        try {
            WebViewUtil.clearHistory(_webView);
            showToast(getResources().getString(R.string.clear_history_confirmed));
        } catch (Exception e) {
            MLog.e(TAG, "Clearing history failed. ", e);
            showToast(getResources().getString(R.string.clear_history_failed));
        }
    }

    /**
     * Before a WebView exists the scale is dropped. onCreate applies the preference scale itself
     * to the first tab.
     */
    public void setInitialScale(int scale) {
        if (_webView != null) {
            _webView.setInitialScale(scale);
        }
    }

    /**
     * The source argument is not put in the bundle, so every caller gets an empty Bundle.
     */
    public Bundle createGoogleSearchSourceBundle(String source) {
        Bundle bundle = new Bundle();
        
        return bundle;
    }

    /**
     * Closes the options menu first, then opens the search UI prefilled with the current URL,
     * selected because the second argument is true. Before any page has loaded it opens with an
     * empty query. The last argument asks for in-app rather than global search.
     */
    public synchronized void showURLSuggestions() {
        if (mOptionsMenuOpen)
            closeOptionsMenu();
        if (_webView.getUrl() != null) 
            startSearch(_webView.getUrl(), true, createGoogleSearchSourceBundle("browser-key"), false);
        else 
            startSearch("", true, createGoogleSearchSourceBundle("browser-key"), false);
    }

    public synchronized void showSearchSuggestions(String lastSearch) {
        if (mOptionsMenuOpen)
            closeOptionsMenu();
        startSearch(lastSearch, true, createGoogleSearchSourceBundle("browser-key"), false);
    }

    /**
     * When a page is loaded, its title, URL and a thumbnail from createScreenshot go along.
     * maxTabsOpen is set when MAX_TABS tabs are open. The result returns under COMBO_PAGE.
     */
    public void showBookmarks() {
        Intent it = new Intent(this, BookmarkTabActivity.class);
        String title = _webView.getTitle();
        String url = _webView.getUrl();

        if (url != null) {
            it.putExtra("title", title);
            it.putExtra("url", url);
            Bitmap bm = createScreenshot(_webView);
            it.putExtra("thumbnail", bm);
        }
        if(_tabsManager.getTabCount() == TabManager.MAX_TABS) {
            it.putExtra("maxTabsOpen", true);
        }
        startActivityForResult(it, COMBO_PAGE);
    }

    /**
     * Capture the screen content of a webview and store it as a Bitmap
     * scaled to the desired thumbnail size.
     *
     * @param v a WebView instance that will generate the thumbnail
     * @return a Bitmap representing what is currently in the WebView, or null
     */
    public Bitmap createScreenshot(WebView v) {
        Bitmap bm;
        Picture sshot = v.capturePicture();

        if (sshot == null)
            bm = null;
        else {
            bm = Bitmap.createBitmap(getDesiredThumbnailWidth(),
                    getDesiredThumbnailHeight(), Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(bm);

            int picWidth = sshot.getWidth();

            // The next thing we want to do is proportionally scale
            // the picture to our thumbnail
            if (picWidth > 0) {
                float scale =
                    (float) getDesiredThumbnailWidth() / picWidth;
                canvas.scale(scale, scale);
            }

            // Finally the picture is drawn into our scaled canvas
            sshot.draw(canvas);
        }
        return bm;
    }

    /**
     * Does nothing below OS version 5. The screenshot is taken lazily at the first matching row,
     * and the same PNG bytes then go into the THUMBNAIL column of every row, addressed by the id
     * in column 0. With no matching rows nothing is captured. A null screenshot ends the loop with
     * nothing written.
     */
    public void updateScreenshot(WebView v, boolean toBookmarkPage) {
        if (DeviceInfoUtil.getOsVersionNumber() < 5)
            return;
        String url = v.getOriginalUrl();

        if (toBookmarkPage && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        ContentResolver cr = getContentResolver();
        try {
            Cursor c = BrowserBookmarksAdapter.queryBookmarksForUrl(cr, url, v.getUrl(), toBookmarkPage);

            if (c != null) {
                boolean succeed = c.moveToFirst();
                ContentValues values = null;

                while (succeed) {
                    if (values == null) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        Bitmap bm = createScreenshot(v);
                        if (bm != null) {
                            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
                        } else {
                            // skip this update
                            break;
                        }

                        values = new ContentValues();
                        values.put(DataProvider.HistoryData.THUMBNAIL, os
                                .toByteArray());
                    }
                    // Column 0 of the query result is used as the row id in the content URI.
                    cr.update(ContentUris.withAppendedId(DataProvider.HistoryData.CONTENT_URI,
                            c.getInt(0)), values, null, null);
                    succeed = c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
            MLog.e(TAG, "Update screen shot failed", e);
        }

    }
    
    /**
     * A null view is ignored. OS version 5 and up delegates to updateScreenshot. Older versions
     * write /sdcard/ralrara/catch/<id>.png for each matching bookmark id, using one screenshot for
     * all of them.
     */
    public void updateThumbnail(WebView v) {
        if (v == null) {
            return;
        }
        if (DeviceInfoUtil.getOsVersionNumber() >= 5)
        {
            _main.updateScreenshot(v, false); 
        } else {
           ContentResolver cr = _main.getContentResolver();
           // Below version 5 thumbnails go to PNG files named by bookmark id. mkdir creates only
           // the last path level, and its result is not checked.
           File tDir = new File("/sdcard/ralrara/catch");
           if (!tDir.isDirectory()) {
               tDir.mkdir();
           } 
    
           try { 
               Cursor c = BrowserBookmarksAdapter.queryBookmarksForUrl(cr, v.getOriginalUrl(), v.getUrl(), false);
               // One screenshot is taken before the rows are read and written to every matching
               // id.
               Bitmap bmp = _main.createScreenshot(v);
               if(c == null)
                  return;
               boolean succeed = c.moveToFirst();
               while (succeed) {
                   int id = c.getInt(0);
                   File fptr = new File("/sdcard/ralrara/catch/" + id+".png");
                   FileOutputStream fos = null;
                   try {
                       fos = new FileOutputStream(fptr);
                       // With a null screenshot the stream still creates the file, which stays
                       // empty.
                       if(bmp != null) {
                           bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                       }
    
                   } catch (FileNotFoundException e) {
                       e.printStackTrace();
                   } finally {
                       try {
                           if (fos != null) {
                               fos.close();
                           }
                       } catch (IOException e) {
                           e.printStackTrace();
                       }
                   } 
                  succeed = c.moveToNext();
               }
               c.close();
    
           } catch (Exception e) {
               MLog.e(TAG, "update thumbnail failed", e) ;
           }
       }
   }

   /**
     * Get desired thumbnail width adjusting for display density.
     */
   private int getDesiredThumbnailWidth() {
       float density = this.getResources().getDisplayMetrics().density;
       // 90 by 80 density-independent pixels. For example, density 2.0 gives 180 by 160 px.
       return (int) (90.0f * density);
   }

   /**
    * Get desired thumbnail height adjusting for display density.
    */
   private int getDesiredThumbnailHeight() {
       float density = this.getResources().getDisplayMetrics().density;
       return (int) (80.0f * density);
   }

    public void scrollBy(int x, int y) {
        _webView.scrollBy(x, y);
    }

    /**
     * The URL is normalised by smartUrlFilter first. YouTube desktop and video-site URLs switch
     * this WebView to UASTRINGS[ANDROID_UA_INDEX], and YouTube desktop URLs are rewritten to the
     * mobile form. The new user agent stays for later loads in the same WebView.
     */
    public void loadURL(String url) {
        // smartUrlFilter runs first, so the checks below see the normalised URL.
        String u = URLUtils.smartUrlFilter(url);
        WebSettings settings = _webView.getSettings();
        MLog.i(TAG, "loadURL: smart url: ", u, ", UA: ", settings.getUserAgentString());
        // The switch applies only while the agent differs from the Android one. For example, a
        // YouTube desktop URL loaded with the desktop agent is rewritten by getYoutubeMobileURL
        // and fetched with the Android agent.
        if((URLUtils.isYoutubeDesktopURL(u) || URLHelper.isVcastURL(u))
                && !settings.getUserAgentString().equals(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX])     ){
            MLog.i(TAG, "Visiting Youtube/carrier video desktop. UA is setting to Android.");
            if(URLUtils.isYoutubeDesktopURL(u)) {
                u = URLUtils.getYoutubeMobileURL(u);
            }
            _webView.getSettings().setUserAgentString(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]);
        }
        // The operator suffix is added once, because endsWith stops a second append. It then stays
        // on this WebView's agent for any later pages as well.
        if(URLUtils.isRalraraURL(u)) {
            MLog.i(TAG, "Visiting vendor url");
            String uaString = _webView.getSettings().getUserAgentString();
            if (!uaString.endsWith(ConfigConsts.OPERATOR)) {
                _webView.getSettings().setUserAgentString(uaString+ConfigConsts.OPERATOR);
                MLog.i(TAG, "Changing ua to "+_webView.getSettings().getUserAgentString() );
            }
        }
        MLog.i(TAG, "loadURL: UA before loading: ", _webView.getSettings().getUserAgentString());
        _webView.loadUrl(u);
    }
    /**
     * Go to the home page as defined by the user
     */
    public void loadHomePage() {
        // A null custom homepage leaves the current page as it is.
        String url = getStartURL();
        if (url != null) {
            loadURL(url);
        } 
    }

    /**
     * Browser back button.
     */
    public void goBack() {
        if (_webView != null && _webView.canGoBack()) {
            // A running load is stopped before navigating so it cannot finish over the history
            // entry being shown.
            if (_webView.isLoading()) {
                _webView.stopLoading();
            }
            _webView.goBack();
        } 

    }

    /**
     * Browser forward button.
     */
    public void goForward() {
        if (_webView.canGoForward()) {
            if (_webView.isLoading()) {
                _webView.stopLoading();
            }
            _webView.goForward();
        }
    }

    /**
     * if !loaded, stop
     * else load
     */
    public void stopOrReload() {
        // Stopping also tells the title bar and the client that loading ended. Otherwise a reload
        // is logged as a toolbar refresh.
        if (_webView.isLoading()) {
            _webView.stopLoading();
            titleBar.onStopLoading(_webView);
            mClient.onPageStop();
            
        } else {
            _webView.reload();
            FlurryHelper.logEvent("REFRESH_FROM_TOOLBAR");
        }
    }
    
    public void reload() {
        MLog.i(TAG, "OriginalUrl--->"+_webView.getOriginalUrl());
        try{
            String originalUrl = _webView.getOriginalUrl();
            if (!_webView.getSettings().getUserAgentString().equalsIgnoreCase(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX])
                && originalUrl.startsWith("http://m.youtube.com")) {
                originalUrl = originalUrl.replace("http://m.youtube.com", "http://www.youtube.com");
            } 
            _webView.clearCache(true);
            mClient.onPageStarted(_webView, originalUrl, _webView.getFavicon());
            _webView.loadUrl(originalUrl);
        }catch (Exception e) {
            MLog.e(TAG, "Exception in reload main webview.", e);
        }

    }
    /**
     * @return true if there is a previous page to go back to.
     */
    public boolean canGoBack() {
        return _webView.canGoBack();
    }

    /**
     * @return true if there is a next page to go forward to.
     */
    public boolean canGoForward() {
        return _webView.canGoForward();
    }

    
    /**
     * @return true if we have history pages.
     */
    public boolean hasContent() {
        return _webView.getUrl() != null;
    }

    /**
     * Matches only the vnd.youtube scheme, ignoring case. An http YouTube link or an intent
     * without data returns false. The intent must not be null.
     */
    private boolean isYoutubeIntent(Intent intent) {

        if (intent.getDataString() != null) {
            Uri youTubeUri = Uri.parse(intent.getDataString());
            if (youTubeUri.getScheme() != null && youTubeUri.getScheme()
                    .equalsIgnoreCase("vnd.youtube")) {
                return true;
            }
        }
        return false;
    }

    private void handleYoutubeUrl(Intent intent) {
        Uri youTubeUri = Uri.parse(intent.getDataString());
        String schemeSpecificPart = youTubeUri.getSchemeSpecificPart();
        // to start media player with direct play option.
        if (schemeSpecificPart.contains("?")) {
            schemeSpecificPart += "&autoplay=1";
        } else {
            schemeSpecificPart += "?autoplay=1";
        }
        String videoUrl = "http://www.youtube.com/v/" + schemeSpecificPart;
        String videoId = URLUtils.getYoutubeVideoId(videoUrl);
        JSONObject metadata = new JSONObject();
        try {
            // Should put fail, the metadata stays an empty JSON object and playback still starts.
            metadata.put("Component", "AugLayer");
        } catch (JSONException e) {
        }

        String thubmnail = "http://i.ytimg.com/vi/" + videoId
                + "/default.jpg";

        Intent mediaIntent = new Intent(this, MediaPlayerActivity.class);
        mediaIntent.putExtra("url", videoUrl);
        mediaIntent.putExtra("json",
                metadata.toString());
        mediaIntent.putExtra("thumbnail_url", thubmnail);
        startActivity(mediaIntent);
    }

    // *************************
    // Activity Event Handling.
    // *************************


    private int tabPos = -1;
    /**
     * tabPos (-1 for none) records the current tab index after a handled intent, and goBackOrQuit
     * compares it with the current index. MAIN or a relaunch from recents only resumes, and
     * vnd.youtube plays in the media player. VIEW, SEARCH and WEB_SEARCH load their URL, or the
     * start URL when it is empty. Nothing happens while _webView is null.
     */
    public void onNewIntent(Intent intent) {
        MLog.i(TAG, "new intent" + intent);
        if(getCurrentFocus() != null) {
            boolean res = hideSoftKB(this.getCurrentFocus().getWindowToken());
            MLog.i(TAG, "hideSoftKB: ",res);
        }
        if(intent.getAction() != null) {
            // Any intent with an action is logged as an outside launch, including MAIN.
            FlurryHelper.logEvent("APP_LAUNCH_FROM_OTHER");
        }
        if (_webView != null) {
            String action = intent.getAction();
            int flags = intent.getFlags();

            if (Intent.ACTION_MAIN.equals(action)
                    || (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                // just resume the browser
                MLog.i(TAG, "resume browser");
            } else {
                if (isYoutubeIntent(intent)) {
                    handleYoutubeUrl(intent);
                } else {

                    if (Intent.ACTION_VIEW.equals(action)
                            || Intent.ACTION_SEARCH.equals(action)
                            || Intent.ACTION_WEB_SEARCH.equals(action)) {
                        String url = URLUtils.getUrlFromIntent(intent);
                        if(url == null || url.length() == 0) {
                            url = getStartURL();
                        }
                        // A VIEW that brought the task to the front opens a new tab. Other cases
                        // close the current tab's sub-tab and load in place.
                        if (Intent.ACTION_VIEW.equals(action) && ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)) {
                            _tabsManager.openTabFromIntent(url);
                            // In this branch the action is VIEW, so only a full tab list
                            // (MAX_TABS) resets to a normal launch. Otherwise the new tab counts
                            // as a deep link.
                            if((action != null && action.equals(Intent.ACTION_MAIN)) || _tabsManager.getTabCount() == TabManager.MAX_TABS) {
                                tabPos = -1;
                                launchMode = BROWSER_LNCHED;
                            } else {
                                launchMode = DEEP_LINK_LNCHED;
                            }
                        } else {
                            Tab win = _tabsManager.getCurrentTab();
                            _tabsManager.dismissSubTab(win);
                            MLog.i(TAG, "onNewIntent: calling loadURL for: ", url);
                            loadURL(url);
                        }
                    }
                    // Set for every non-MAIN, non-YouTube intent, including actions that loaded
                    // nothing.
                    tabPos = _tabsManager.getCurrentTabIndex();
                    // postFirewallNotification puts 1 under this key, and the default -1 means the
                    // intent did not come from the notification.
                    if (intent.getIntExtra(LAUCHED_BY_NOTIFICATION, -1) != -1) {
                        mMenuBar.onNotificationClicked();
                    }
                }
            }

        }
    }

    /**
     * The soft keyboard is hidden first, since the returning screen may have left it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        if(getCurrentFocus() != null) {
            boolean res = hideSoftKB(this.getCurrentFocus().getWindowToken());
            MLog.i(TAG, "hide skb: ",res);
        }
        switch (requestCode) {
        case COMBO_PAGE:
            if (resultCode == RESULT_OK && intent != null) {
                if (intent != null) {
                    // The bookmark activity returns the chosen URL as the intent's action string,
                    // not as data.
                    String url = intent.getAction();
                    // A bookmark for the carrier portal URL logs an analytics event. The
                    // comparison trims the URL and ignores case.
                    if(url != null && url.trim().equalsIgnoreCase("http://portal.carrier.example")) {
                        FlurryHelper.logEvent("VERIZON_BOOKMARK_CLICKED");
                    }
                    Bundle extras = intent.getExtras();
                    // With new_window the URL, or the start URL when it is null, opens in a new
                    // tab. lastAccessTab runs first when MAX_TABS tabs are open. The URL is then
                    // also loaded into _webView.
                    if(extras != null && extras.getBoolean("new_window")) {
                        String startURL = getStartURL();
                        if(_tabsManager.getTabCount() == TabManager.MAX_TABS) {
                            _tabsManager.lastAccessTab();
                        }
                        if(url == null && startURL != null) {
                            url = startURL;
                        }
                        _tabsManager.openTabFromLongPress(url);
                    }
                    if (url != null) {
                        _webView.loadUrl(url);
                    }
                }
            }
            break;
      case REQ_FIRSTRUN:
          if (resultCode == RESULT_OK) {
              doLazyInit();
          } else {
             finish();
          }
          break;
        default:
            super.onActivityResult(requestCode, resultCode, intent);
        }
    };

    /**
     * As managed dialogs, each is built once per id and reused by later showDialog calls, so
     * checkbox states stay as the user left them. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case EXIT_MENU_DIALOG: {
                View content = getLayoutInflater().inflate(R.layout.exit_dialog, null);
                final CheckBox exitclear = (CheckBox)content.findViewById(R.id.exit_clearhistory);
                AlertDialog alertDialog = null;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_main);
                // Minimize sends the task to the back, and Cancel only closes the dialog. Exit
                // finishes the activity, after deleting this session's history first when the box
                // is ticked.
                alertDialog = alertDialogBuilder
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle("Please Confirm Exit")
                        .setView(content)
                        .setPositiveButton("Minimize",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            moveTaskToBack(true);
                                        }
                                    })
                        .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            /* User clicked cancel */
                                        }
                                    })
                        .setNeutralButton("Exit",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (exitclear.isChecked()) {
                                                FlurryHelper.logEvent("CLEARED_HISTORY_ON_EXIT");
                                                // Exiting ends the session window: the last page's
                                                // visit is written in the background, after the
                                                // END_TIMESTAMP its load set.
                                                END_TIMESTAMP = System.currentTimeMillis();
                                                try {
                                                    // Deletes history rows between START_TIMESTAMP (set
                                                    // in onCreate) and the END_TIMESTAMP just set. A
                                                    // failure is logged and the exit goes on.
                                                    BrowserBookmarksAdapter.deleteHistoryTimeFrame(getContentResolver(), START_TIMESTAMP, END_TIMESTAMP);
                                                }catch (Exception ee) {
                                                    MLog.e(TAG, "Error in clearing history before exit", ee);
                                                }
                                                // Clears only this WebView's back and forward list.
                                                // Other tabs keep theirs.
                                                _webView.clearHistory();    
                                            }
                                            FlurryHelper.logEvent("APP_EXIT_BY_USER");
                                            _main.finish();
                                        }
                             })
                         .setOnKeyListener(new AlertDialog.OnKeyListener(){
                                public boolean onKey(DialogInterface dialog,
                                        int keyCode, KeyEvent event) {
                                    //eat longpress key events
                                    return event.getRepeatCount() != 0;
                                }
                            })
                        .create();
                    dialog = alertDialog;
                }
                break;
            case DEFAULT_BROWSER_DIALOG :
            {
                View content = getLayoutInflater().inflate(R.layout.default_browser, null);
                final CheckBox mDontaskmeagain = (CheckBox)content.findViewById(R.id.ask_me);
                AlertDialog alertDialog = null;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_main);
                    // Yes stores the preference and asks the system to make this the default
                    // browser. No clears the preference, and records do-not-ask when the box is
                    // ticked, which doLazyInit then honours.
                    alertDialog = alertDialogBuilder
                        .setTitle("Set as Default")
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setView(content)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        _prefSettings.setRalraraAsDefaultBrowser(true);
                                        _prefSettings.setAsDefaultBrowser();
                                    }
                                })
                       .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        if(mDontaskmeagain.isChecked()) {
                                            _prefSettings.setAskMeDialogChecked(true);
                                        }
                                        _prefSettings.setRalraraAsDefaultBrowser(false);
                                    }
                                })
                         .create();
                   dialog = alertDialog;
                break;
             }
            case SPREAD_THE_WORD_DIALOG :
            {
                AlertDialog alertDialog = null;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_main);
                    // The "no thanks" button has no listener and only closes the dialog. The other
                    // button opens the app's store product page.
                    alertDialog = alertDialogBuilder
                        .setTitle(getString(R.string.spread_the_word_title))
                        .setMessage(getString(R.string.spread_the_word_msg))
                        .setPositiveButton(ResourceMappings.string.no_thanks, null)
                        .setNegativeButton(ResourceMappings.string.google_play_download_page,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        startGooglePlayProductPage();
                                    }
                                })
                         .create();
                   dialog = alertDialog;
                break;
             }
            case SEND_CRASH_REPORT_DIALOG : {
                // All three outcomes (send, decline, cancel) clear the stored crash logs, so each
                // set of logs prompts once. Sending also drops the list that checkCrashLogs read.
                AlertDialog alertDialog = new AlertDialog.Builder(_main)
                .setTitle(getString(R.string.send_crash_report_title))
                .setMessage(getString(R.string.send_crash_report_msg))
                .setPositiveButton(getString(R.string.send_crash_report_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CommsServiceAdaptor.sendCrashLogs(crashLogs);
                        crashLogs = null;
                        Toast.makeText(_main, "Report sent successfully.", Toast.LENGTH_SHORT).show();
                        errorHandler.clearCrashLogs();
                    }
                }
               )
               .setNegativeButton(getString(R.string.send_crash_report_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        errorHandler.clearCrashLogs();
                    }
                }
               )
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        errorHandler.clearCrashLogs();
                    }
                    
                })
                .create();
                dialog = alertDialog;
                break;
             }
        }

        return dialog;

    }

    /**
     * Pauses the WebView by reflection, and a missing method is ignored. Cookie sync stops, and
     * pauseTimers pauses JavaScript timers for every WebView in the process. With an in-built
     * flash player and a page loaded once, the WebView is detached. The receiver is unregistered
     * only if doLazyInit has published it.
     */
    public void onPause() {
        MLog.i(TAG, "on pause");
        super.onPause();

        try {
            Method m = _webView.getClass().getMethod("onPause", (Class[]) null);
            if (m != null) {
                m.invoke(_webView, (Object[]) null);
            }
        } catch (Exception e) {
        }

        CookieSyncManager.getInstance().stopSync();

        _webView.pauseTimers();
        if(hasInBuiltFlashPlayer){
             if (hasEverPageLoaded) {
                 removeWebView();
             }
        }

        mResumed = false;
        if (_networkStateIntentReceiver != null) {
            unregisterReceiver(_networkStateIntentReceiver);
        }

        WebView.disablePlatformNotifications();

        // Hide the geolocation infobar when going to background since it
        // is not a dialog which the activity manages
        geoController.hide();

        // Marks the end of the session window that the exit dialog's history deletion uses.
        END_TIMESTAMP = System.currentTimeMillis();
        System.gc();
    }

    /**
     * Undoes onPause: reattaches the WebView if it was removed, resumes it and its timers, and
     * registers the receiver when one exists. Above OS version 10, setDisplayZoomControls is
     * called reflectively with the standard-zoom preference. Otherwise WebViewUtil switches the
     * zoom controller. A geolocation prompt still pending on the current tab is shown again, since
     * onPause hid it.
     */
    public void onResume() {
        MLog.i(TAG, "on resume");
        super.onResume();

        if(hasInBuiltFlashPlayer){
              if (_webView.getParent() == null) {
                  attachWebView();
              }
        }

        try {
            Method m = _webView.getClass().getMethod("onResume", (Class[]) null);
            if (m != null) {
                m.invoke(_webView, (Object[]) null);
            }
        } catch (Exception e) {
        }

        CookieSyncManager.getInstance().startSync();

        _webView.resumeTimers();
        // Built-in zoom controls are turned on above OS version 6. attachWebView has already run,
        // so a detached WebView got its own touch handler first.
        if (DeviceInfoUtil.getOsVersionNumber() > 6) {
            _webView.getSettings().setBuiltInZoomControls(true);
        }
        mResumed = true;
        if (_networkStateIntentReceiver != null) {
            registerReceiver(_networkStateIntentReceiver, _networkStateChangedFilter);
        }
        WebView.enablePlatformNotifications();
        
        CommsServiceCallbackHandler.setRunningActivity(this);
        boolean standardZoom = _prefSettings.isStandardZoom();
        if (DeviceInfoUtil.getOsVersionNumber() > 10) {
            try {
                Method m = _webView.getSettings().getClass().getDeclaredMethod("setDisplayZoomControls", boolean.class);
                if (m != null) {
                    m.invoke(_webView.getSettings(), standardZoom);
                }
            } catch (Exception e) { }
        } else {
            if (!standardZoom) {
                WebViewUtil.disableZoomController(_webView);
            } else {
                WebViewUtil.enableZoomController(_webView);
            } 
        }
        if (_tabsManager.getCurrentTab().getGeoPrompt()) {
            geoController.show(_tabsManager.getCurrentTab().getGeoHolder());
        }
    }

    /**
     * Pairs with attachWebView. Detaching drops the touch listener and handlers, so attachWebView
     * adds a MultiTouchHandler again when built-in zoom is off.
     */
    private void removeWebView() {
        if (_webView != null) {
           MLog.i(TAG, "Removing webview");
           try {
               _main.getFlipper().removeView(_webView);
           } catch (Exception e) {
               MLog.e(TAG, "Exception in removing main webview",e);
           }
           _webView.pauseTimers();
           _webView.setOnTouchListener(null);
           _webView.removeTouchHandlers();
       }
   }
   private void attachWebView() {
      if (_webView.getParent() == null) {
          MLog.i(TAG, "Reattaching webview");
          // Inserted at index 0 with MATCH_PARENT on both axes, so it is drawn behind the other
          // flipper children.
          _main.getFlipper().addView(_webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
       }
  	// Built-in zoom handles pinching itself, so the custom multi-touch handler is added only when
  	// it is off. Failures are ignored.
  	if(!_webView.getSettings().getBuiltInZoomControls()) {
	    	try{
		    	MultiTouchHandler mTouchHandler = new MultiTouchHandler(_main);
	      		_webView.addTouchHandler(mTouchHandler);
	      	}catch (Exception e) { }
    	}
       _webView.requestFocus();
       _webView.resumeTimers();
       _webView.refreshDrawableState();
   }
    
    /**
     * Saves the URL and the tab state that TabManager.restoreTabsState reads in onCreate. The
     * Facebook notification is also cancelled.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MLog.i(TAG, "save state");
        outState.putString(URL_KEY, _webView.getUrl());
        _tabsManager.saveTabsState(outState);
        clearFirewallNotification();
    }

    /**
     * Teardown runs in this order: clear the cache when the preference is set (then sleep 2000 ms
     * on the UI thread), clear the app store, dismiss the current tab, unbind the comms service,
     * and destroy the tabs. Then come deleting the screenshot files, toolbar exit, cancelling the
     * notification, stopping DLService and super.onDestroy.
     */
    public void onDestroy() {
        MLog.i(TAG, "Destroying main");
        //clear cache on exit if clearcache on exit is enabled in preferences 
        Tab t = _tabsManager.getCurrentTab();
        if (_prefSettings.isClearCatchOnExit()) {
            if (t != null && t.getWebView() != null) {
                WebViewUtil.clearCache(t.getWebView());
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        ((BrowserApp)getApplication()).clearStore();
        
        //destroy the tabs
        _tabsManager.dismissTab(t, false, false);
        
        CommsServiceAdaptor.unbindCommsService(this.getApplication());
        CommsServiceAdaptor.exit();
        
        //clear the tabs
        _tabsManager.destroyTabs();

        //Clear the screenshots from the app files directory
        deleteScreenShotFiles();

        //Clean up the toolbar
        SerpToolbar.onExit();

        clearFirewallNotification();

        Intent intent = new Intent(this, DLService.class);
        stopService(intent);
        
        super.onDestroy();

        // Killing the process ends any remaining threads, and statics such as _main and the
        // timestamps start fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    /**
     * onKeyDown and onKeyUp count any state but NOT_INTERESTED as handled. MENU on DOWN answers
     * INTERESTED, and on UP it toggles the menu. BACK on UP tries, in order: close the menu (not
     * while loading), dismiss find, leave fullscreen video, go back in or close the sub-tab, and
     * finally goBackOrQuit. A long BACK asks to exit.
     */
    @Override
    public KeyHandler.State onKeyHandle(int code,KeyEvent evt, KeyHandler.Stage stage, int repeatCount) {
        if (code == KeyEvent.KEYCODE_MENU) {
            if (stage == KeyHandler.Stage.UP) {
                if (mMenuBar.isMenuShowing()) {
                    mMenuBar.close();
                } else {
                    MLog.i(TAG, "menu pressed");
                    if (canOpenMenu()) {
                        MLog.i(TAG, "cleared to show");
                        hideZoom();
                        getTitleBar().show();
                        showMenubar();
                    } else {
                        MLog.i(TAG, "menu blocked");
                    }
                }
                return KeyHandler.State.DONE;
            }   
            return KeyHandler.State.INTERESTED;
         } else if (code == KeyEvent.KEYCODE_BACK) {
            if (stage == KeyHandler.Stage.LONG_REPEAT) {
                confirmExit();
                return KeyHandler.State.DONE;
            } else if (stage == KeyHandler.Stage.UP) {
                // While the page loads, BACK does not close the menu and falls through to the
                // later checks.
                if (!_webView.isLoading() && mMenuBar.isMenuShowing()) {
                    mMenuBar.close();
                    return KeyHandler.State.DONE;
                }
               else if (_find != null) {
                   try {
                       // The WebView is told find was dismissed by reflection, and a missing
                       // method is ignored before the find bar closes.
                       Method m = _webView.getClass().getMethod("notifyFindDialogDismissed",(Class[]) null);
                       if (m != null)
                           m.invoke(_webView, (Object[]) null);
                    } catch (Exception e) {
                   }
                  _find.dismiss();
                  return KeyHandler.State.DONE; 
                } else if (mCustomView != null) {

                   try {
                       // Fullscreen video is hidden by reflectively calling onHideCustomView on
                       // the WebView's chrome client. A failure is printed and the key still
                       // counts as handled.
                       Method m = _webView.getClass().getMethod("getWebChromeClient", (Class[]) null);
                           if (m != null) {
                               WebChromeClient client = (WebChromeClient) m
                                       .invoke(_webView, (Object[]) null);
                               m = client.getClass().getMethod(
                                       "onHideCustomView", (Class[]) null);
                               m.invoke(client, (Object[]) null);
                           }
                    } catch (Exception e) {
                           e.printStackTrace();
                    }
                   return KeyHandler.State.DONE;
                } else {
                    // A sub-tab takes BACK first: it goes back in its own history, or the sub-tab
                    // closes when it has none.
                    WebView subTabView = _tabsManager.getCurrentSubTab();
                    if (subTabView != null) {
                        if (subTabView.canGoBack()) {
                            subTabView.goBack();
                            return KeyHandler.State.DONE;
                        }
                        getTabManager().dismissSubTab(_tabsManager.getCurrentTab());
                        return KeyHandler.State.DONE;
                    }
                    goBackOrQuit(); 
                    return KeyHandler.State.DONE;
                }
            } else if(DeviceInfoUtil.getOsVersionNumber() < 5) {
                return KeyHandler.State.INTERESTED;
            }
        }

        return KeyHandler.State.NOT_INTERESTED;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A platform long press maps to Stage.LONG_REPEAT, and for BACK that opens confirmExit.
        // Keys onKeyHandle leaves alone go to super.
        boolean handled = (onKeyHandle(keyCode, event, KeyHandler.Stage.LONG_REPEAT, 0) == KeyHandler.State.DONE);
        if (handled) {
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    /**
     * While MENU is held, every key down returns true unhandled. Below OS version 5 the KeyHandler
     * processes keys, and later versions call onKeyHandle with Stage.DOWN. Anything still
     * unhandled goes to super.onKeyDown.
     */
    public boolean onKeyDown(int code, KeyEvent evt) {
        boolean handled = true;
        if (!mMenuIsDown) {
            if (code == KeyEvent.KEYCODE_MENU)
                mMenuIsDown = true;
            handled = (DeviceInfoUtil.getOsVersionNumber() < 5 ? _keyHandler.doKeyDown(code, evt) :
                       (onKeyHandle(code, evt, KeyHandler.Stage.DOWN, 0) != KeyHandler.State.NOT_INTERESTED)) 
                      || super.onKeyDown(code, evt);
        }
        return handled;
    }



    public boolean  onKeyUp(int code, KeyEvent evt) {
        boolean handled = false;
        if (code == KeyEvent.KEYCODE_MENU) {
            mMenuIsDown = false;
        }
        boolean done = false;
        if (DeviceInfoUtil.getOsVersionNumber() < 5) {
            done = _keyHandler.doKeyUp(code, evt);
        } else if (code == KeyEvent.KEYCODE_MENU) {
            // MENU UP reaches onKeyHandle whatever its tracking state. Other keys reach it only
            // when the event is tracked and not cancelled.
            done = (onKeyHandle(code, evt, KeyHandler.Stage.UP, 0) != KeyHandler.State.NOT_INTERESTED)?true:false;
        } else {
            if (evt.isTracking() && !evt.isCanceled()) {
                done = (onKeyHandle(code, evt, KeyHandler.Stage.UP, 0) != KeyHandler.State.NOT_INTERESTED)?true:false;
            }
        }
        handled = done || super.onKeyUp(code, evt);
        return handled;
    }

    @Override
    public boolean onKeyMultiple(int code, int repeat, KeyEvent evt) {
        return super.onKeyMultiple(code, repeat, evt);
    }

    public void setAuthentication(final String host, final String realm,
                                  final String uname, final String password) {
        _webView.setHttpAuthUsernamePassword(host, realm, uname, password);
    }

    /**
     * Set by setLoading(false) and not reset in this class. onPause uses it to detach the WebView
     * only after a first page has finished loading.
     */
    private boolean hasEverPageLoaded = false;
    /**
     * A touch on the page closes the menu, hides the title bar and fades the zoom controls in.
     * Releasing restarts the zoom hide timer.
     */
    public void onWebViewTouched() {
        mMenuBar.close();
        titleBar.hide();
        mZoomer.showFade();
    }

    public void onWebViewUntouched() {
        mZoomer.resetZoomTimer();
    }

    /**
     * Records that a page has finished loading at least once.
     *
     * @param loading
     *                false once a page load has finished.
     */
    public void setLoading(boolean loading) {
         if(!loading) {
             hasEverPageLoaded = true;
         }
    }

  
    public synchronized void defaultbrowserDialog() {
       showDialog(DEFAULT_BROWSER_DIALOG);
    }

    
    
    /**
     * A tab that has a parent is closed instead, and its parent becomes current and attached. Only
     * a top-level tab shows the exit dialog.
     */
    @Override
    public synchronized void confirmExit() {
       Tab tab = _tabsManager.getCurrentTab();
       Tab parent = tab.getParent();
       if (parent != null) {
           _tabsManager.dismissTab(tab, true, true);
           _tabsManager.removeTabFromList(tab);
           _tabsManager.setCurrentTab(parent);
           _tabsManager.attachTab(parent, true, true);
       } else {
           showDialog(EXIT_MENU_DIALOG);
       }
    }

    public void showDownloads() {
        Intent i = new Intent();
        // The component is named by package string and class, so it resolves only inside this
        // package.
        i.setClassName("com.ralrara.browser", DownloadActivity.class.getName());
        startActivity(i);
    }

    /**
     * Blocked while the floating title bar shows. setFindIsUp is called by reflection, and a
     * missing method is ignored.
     */
    public void doFind() {
        if(!titleBar.isShowing()) { 
            MLog.i(TAG, "show find");
            _find = new Find(_main);
            try {
                Method m = _webView.getClass().getMethod("setFindIsUp",boolean.class);
                if (m != null)
                    m.invoke(_webView, true);
            } catch (Exception e) {
           }
            _find.show();
        } else { 
            MLog.i(TAG, "find blocked by floating title bar");
        }
    }

    /**
     * Adds the find view to the root layout and anchors the flipper below R.id.find_main, which
     * pushes the web content down.
     */
    public void showFind(View view) {
        RelativeLayout.LayoutParams mFindParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(mFindParams);
        _mainView.addView(view, mFindParams);
        RelativeLayout.LayoutParams wp = (RelativeLayout.LayoutParams) _flipper.getLayoutParams();
        wp.addRule(RelativeLayout.BELOW,R.id.find_main);
        _flipper.setLayoutParams(wp);
    }

    public void hideFind(View view) {
        MLog.i(TAG, "hide find");
        _mainView.removeView(view);
        _find = null;
    }

    /**
     * Takes the target intent and icon from the legacy extras of createShortcutIntent. The target
     * goes to this activity, the shortcut id is its application_id extra, and the label is the
     * title, or the URL when the title is empty. It returns quietly when pinning is unsupported.
     */
    public void createShortcut() { 
        if(_webView != null && _webView.getUrl() != null && _webView.getTitle() != null) {
            Intent send = createShortcutIntent(_webView.getUrl(),_webView.getTitle(), _webView.getFavicon());
            // The INSTALL_SHORTCUT broadcast is ignored since API 26: the same shortcut (this
            // browser, VIEW of the page, its title and icon) is pinned through ShortcutManager.
            ShortcutManager sm = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
            if (sm == null || !sm.isRequestPinShortcutSupported()) {
                MLog.i(TAG, "pinning shortcuts is not supported");
                return;
            }
            Intent target = (Intent) send.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            target.setClass(this, Main.class);
            Bitmap overlay = (Bitmap) send.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            String label = _webView.getTitle().length() != 0 ? _webView.getTitle() : _webView.getUrl();
            sm.requestPinShortcut(new ShortcutInfo.Builder(this, target.getStringExtra("com.android.browser.application_id"))
                    .setShortLabel(label)
                    .setIntent(target)
                    .setIcon(overlay != null ? Icon.createWithBitmap(overlay)
                            : Icon.createWithResource(this, R.drawable.shortcut_link))
                    .build(), null);
            // The toast appears as soon as the pin is requested, before the launcher or user
            // confirms it.
            Toast.makeText(_main,"Shortcut is added to home", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The id puts the URL's hash in the upper 32 bits and ORs in the intent's hash. For hashes 1
     * and 2 that gives (1<<32)|2 = 4294967298. A negative intent hash sign-extends when widened to
     * long and sets every upper bit.
     */
    private Intent createShortcutIntent(String url, String title, Bitmap f) {
        Intent i = new Intent();
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(url));
        long urlHash = url.hashCode();
        long uniqueId = (urlHash << 32) | shortcutIntent.hashCode();
        shortcutIntent.putExtra(
                "com.android.browser.application_id", Long
                        .toString(uniqueId));
        i
                .putExtra(
                        Intent.EXTRA_SHORTCUT_INTENT,
                        shortcutIntent);
        i
                .putExtra(Intent.EXTRA_SHORTCUT_NAME,
                        title);
        if(f == null) {
            i
            .putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource
                            .fromContext(
                                    this,
                                    R.drawable.shortcut_link));

        } else { 
           // Without a favicon, the icon stays the plain link resource. With one, the favicon is
           // drawn into a 20x20 white rounded square at the bottom left of a mutable ARGB_8888
           // copy of that icon, inset 2 px to 16x16. For a 48 px icon the square spans y 28 to 48.
           Bitmap icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.shortcut_link);
           Bitmap overlay = icon.copy(Bitmap.Config.ARGB_8888, true);
           Canvas canvas = new Canvas(overlay);
           Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
           p.setStyle(Paint.Style.FILL_AND_STROKE);

           p.setColor(Color.WHITE);
           int width = 20;
           int height = 20;
           int padding = 2;
           float y = icon.getHeight() - width;
           RectF r = new RectF(0,y,width,y+height);
           canvas.drawRoundRect(r,2,2,p);
           r.inset(padding,padding);
           canvas.drawBitmap(f,null,r,p);
           i.putExtra(Intent.EXTRA_SHORTCUT_ICON, overlay);
        }
        // Asks the launcher not to add a second copy of an identical shortcut.
        i.putExtra("duplicate", false);
        return i;
    }
    
    /**
     * Handles configuration changes in place instead of restarting. The title bar is relaid out
     * only when the orientation differs from mOldConfig, which is checked before
     * super.onConfigurationChanged runs. A showing tab grid switches between 5 columns in
     * landscape and 3 in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean landscape; 
        MLog.i(TAG, "config changed ",newConfig.orientation); 
        if (newConfig.orientation != mOldConfig.orientation) {
            MLog.i(TAG, "orientation changed");
        } 
        if (_find != null) {
            _find.onConfigurationChanged();
        }
        MLog.i(TAG, "config diffs: ", newConfig.diff(mOldConfig));
        if ((newConfig.diff(mOldConfig) & ActivityInfo.CONFIG_ORIENTATION) != 0 ) {
            landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            titleBar.onConfigurationChanged(landscape);
        }
        super.onConfigurationChanged(newConfig);

         if (tabDialog != null && tabDialog.isShowing()) {
            if (isLandscape) {
                tabs.getTabGrid().setNumColumns(5);
            } else {
                tabs.getTabGrid().setNumColumns(3);
            }
         }
       
    }

    /**
     * Preferences are loaded from the database, and old extension settings migrated, before Menu
     * is constructed. The zoom controller starts hidden.
     */
    private void initUI() {

        _mainView = (ViewGroup)getLayoutInflater().inflate(R.layout.main, null);
        _flipper = (RelativeLayout) _mainView.findViewById(R.id.webhost);
        geoLocationPrompt = _mainView.findViewById(R.id.geo_loc_prompt);
        // For the fullscreen video support
        mCustomViewContainer = (FrameLayout) _mainView.findViewById(R.id.fullscreen_custom_content);
        titleBar = new TitleBarHandler(this);
        //Menu host
        ViewGroup menuhost = (ViewGroup) _mainView.findViewById(R.id.main_menuhost);
        _prefSettings.loadFromDb(this);
        migrateOldExtensions();
        mMenuBar = new Menu(this, menuhost);

        // Zoom
        ViewGroup mZoomControl = (ViewGroup) _mainView.findViewById(R.id.main_zoomcontroller);
        mZoomer = new ZoomController(this, mZoomControl);
        mZoomer.hide();

        View serpView = _mainView.findViewById(R.id.serpbar);
        serpToolbar = new SerpToolbar(this, serpView);
    }

    /**
     * Runs only while the old preference string exists, and clears it at the end, so migration
     * happens once. Each entry is a name and enabled pair, and its position counted from 1 becomes
     * the config's position. Unknown names are skipped but still take a position: for example, an
     * unknown name then Twitter gives Twitter position 2.
     */
    private void migrateOldExtensions() {
        String menuExtensions = _prefSettings.getMenuExtensions();
        if (menuExtensions != null) {
            MLog.i(TAG, "Migrating the old extensions to db");
            ArrayList<String[]> selection = MenuExtensionsPreference.getExtensionsSelection(menuExtensions);
            Iterator<String[]> i = selection.iterator();
            int index = 1;

            ExtensionConfigManager extConfigManager = ExtensionConfigManager.getInstance();
            ExtensionConfig extensionConfig = null;

            while(i.hasNext()) {
                String[] extSelection = i.next();
                extensionConfig = null;
                String extName = extSelection[0];
                boolean isEnabled = Boolean.parseBoolean(extSelection[1]);

                if(extName.equalsIgnoreCase(PreferencesSettings.EXT_FIREPLACE )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Fireplace");   
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_FB_WALL )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Facebook");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_POPULAR )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Popular");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_IDEAS )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Ideas");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_VCAST )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Verizon");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_LIKE )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Like");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_GREADER )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("GReader");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_TWITTER )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Twitter");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_GROUPON )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Groupon");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_SHARE )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Share");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_NEWS )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("News");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_SPORTS)) {
                    extensionConfig = extConfigManager.getExtensionConfigByName("Sports");
                } else if(extName.equalsIgnoreCase(PreferencesSettings.EXT_FINANCE )){
                    extensionConfig = extConfigManager.getExtensionConfigByName("Finance");
                }

                if (extensionConfig != null) {
                    extensionConfig.setPosition(index);
                    extensionConfig.setEnabled(isEnabled);
                    extensionConfig.persist();
                }
                index++;
            }
            _prefSettings.setMenuExtensions(null);
        }
    }

    /**
     * check avaliable mem of my application, if it low, try to release
     * some memory.
     */
    private void checkMemory() {
        // When available memory falls below the system's low-memory threshold, it runs GC, clears
        // the WebView's in-memory cache (false keeps the disk files) and runs GC again.
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        if (mi.availMem < mi.threshold) {
            System.gc();
            if (_webView != null) {
                _webView.clearCache(false);
            }
            System.gc();
        }
    }

	/**
	 * The icon reflects the preference user agent, not the WebView's, so a per-page switch in
	 * loadURL does not change it. Reloading goes through reload.
	 */
	public void notifyUserAgentChanged(boolean needToReload) {
		titleBar.updateUserAgentIcon(PreferencesSettings.getInstance().getUserAgent()
				.equalsIgnoreCase(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]));
		if (needToReload) {
			reload();
		}
	}

    public boolean canOpenMenu() {
        return _find == null;
    }

    @Override
    public void onOptionsMenuClosed(android.view.Menu menu) {
        MLog.i(TAG, "menu closed");
        mOptionsMenuOpen = false;
        titleBar.showOrHide();
    }

    /**
     * A link item needs the link's href, which arrives later. The request goes to
     * requestFocusNodeHref, and the answer comes back as MSG_FOCUS_NODE_HREF with the item id in
     * arg1. Without a current WebView the result stays false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.open_context_menu_id:
            case R.id.open_newtab_context_menu_id:
            case R.id.bookmark_context_menu_id:
            case R.id.save_link_context_menu_id:
            case R.id.share_link_context_menu_id:
            case R.id.copy_link_context_menu_id:
               WebView webview = getCurrentWebView();
               if (webview != null) {
                    HashMap<String, WebView> focusNodeMap = new HashMap<String, WebView>();
                    focusNodeMap.put("webview", webview);
                    Message msg = msgHandler.obtainMessage(MSG_FOCUS_NODE_HREF, itemId, 0, focusNodeMap);
                    webview.requestFocusNodeHref(msg);
                    result = true;
               }
            break;
            default:
                // An item carrying an intent (view image, dial, add contact, mail, map) starts it
                // here, from the activity: the context menu's own context is not one.
                if (item.getIntent() != null) {
                    try {
                        startActivity(item.getIntent());
                    } catch (ActivityNotFoundException e) {
                        MLog.e(TAG, "No activity for ", item.getIntent(), e);
                    }
                    return true;
                }
                // Items with neither a link case nor an intent fall back to the options-menu
                // handler.
                result = onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Registered on WebViews, so v is cast. An unknown hit or a text field gets no menu. Otherwise
     * the whole menu is inflated, and each group is shown by hit type. A linked image
     * (SRC_IMAGE_ANCHOR_TYPE) shows both the image and the anchor groups.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        MLog.i(TAG, "options menu requested");
        WebView webview = (WebView)v;
        WebView.HitTestResult result = webview.getHitTestResult();
        if (result == null) {
            return;
        }
        int type = result.getType();
        if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
            MLog.i(TAG, "We should not show context menu when nothing is touched");
            return;
        }
        if (type == WebView.HitTestResult.EDIT_TEXT_TYPE) {
            // let TextView handles context menu
            return;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browsercontext, menu);

        // Show the correct menu group
        String extra = result.getExtra();
        menu.setGroupVisible(R.id.PHONE_MENU,
                type == WebView.HitTestResult.PHONE_TYPE);
        menu.setGroupVisible(R.id.EMAIL_MENU,
                type == WebView.HitTestResult.EMAIL_TYPE);
        menu.setGroupVisible(R.id.GEO_MENU, type == WebView.HitTestResult.GEO_TYPE);
        menu.setGroupVisible(R.id.IMAGE_MENU,
                type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE);
        menu.setGroupVisible(R.id.ANCHOR_MENU,
                type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE);

        // Setup custom handling depending on the type
        switch (type) {
            case WebView.HitTestResult.PHONE_TYPE:
                // The phone number is URI-decoded for the title and the contact extra, while the
                // dial URI uses it as given.
                menu.setHeaderTitle(Uri.decode(extra));
                menu.findItem(R.id.dial_context_menu_id).setIntent(
                        new Intent(Intent.ACTION_VIEW, Uri
                                .parse(WebView.SCHEME_TEL + extra)));
                Intent addIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                addIntent.putExtra("phone", Uri.decode(extra));
                addIntent.setType("vnd.android.cursor.item/contact");
                menu.findItem(R.id.add_contact_context_menu_id).setIntent(addIntent);
                menu.findItem(R.id.copy_phone_context_menu_id).setOnMenuItemClickListener(new Copy(extra));
                break;

            case WebView.HitTestResult.EMAIL_TYPE:
                menu.setHeaderTitle(extra);
                menu.findItem(R.id.email_context_menu_id).setIntent(
                        new Intent(Intent.ACTION_VIEW, Uri
                                .parse(WebView.SCHEME_MAILTO + extra)));
                menu.findItem(R.id.copy_mail_context_menu_id).setOnMenuItemClickListener(new Copy(extra));
                break;

            case WebView.HitTestResult.GEO_TYPE:
                menu.setHeaderTitle(extra);
                menu.findItem(R.id.map_context_menu_id).setIntent(
                        new Intent(Intent.ACTION_VIEW, Uri
                                .parse(WebView.SCHEME_GEO + URLEncoder.encode(extra))));
                menu.findItem(R.id.copy_geo_context_menu_id).setOnMenuItemClickListener(new Copy(extra));
                break;

            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                TextView titleView = (TextView) LayoutInflater.from(this)
                .inflate(android.R.layout.browser_link_context_header, null);
                titleView.setText(extra);
                menu.setHeaderView(titleView);
                // Returning false lets the click go on to onContextItemSelected, which fetches the
                // href through MSG_FOCUS_NODE_HREF.
                menu.findItem(R.id.open_context_menu_id).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                           return false;
                    }
                });

                menu.findItem(R.id.open_newtab_context_menu_id).setVisible(true);
                PackageManager pm = this.getPackageManager();
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                // Share is shown only when some activity handles a text/plain SEND.
                ResolveInfo ri = pm.resolveActivity(send,PackageManager.MATCH_DEFAULT_ONLY);
                menu.findItem(R.id.share_link_context_menu_id).setVisible(ri != null);
                // A plain link stops here. A linked image falls through and also gets the image
                // items.
                if(type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    break;
                }
                // otherwise fall through to add the image-specific options
            case WebView.HitTestResult.IMAGE_TYPE:
                if (type == WebView.HitTestResult.IMAGE_TYPE) {
                    // Setup the header title
                    menu.setHeaderTitle(extra);
                }
                menu.findItem(R.id.view_image_context_menu_id).setIntent(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(extra)));
                // Downloads the image URL itself, not the link around it.
                menu.findItem(R.id.download_context_menu_id).setOnMenuItemClickListener(
                        new Download(extra));
                break;

            default:
                MLog.i(TAG, "We should not get here.");
                break;
        }
    }
    /* TabList screen 
     * only one tabList can be viewed at any point of time, so a dialog is used instead of an activity 
      */
     private Dialog tabDialog;
     private TabsScreen tabs;
     /**
      * The button stays disabled until the dialog is cancelled. closeTabsScreen cancels it too, so
      * the same listener enables the button again.
      */
     public void showTabList(final View v) {
         v.setEnabled(false); //workaround of double-tapping 
         tabDialog  = new Dialog(this);
         tabDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         tabs = new TabsScreen(this);
         tabDialog.setContentView(tabs.getTabGrid());
         tabDialog.setCanceledOnTouchOutside(true);
         tabDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               v.setEnabled(true);

            }
         });
        if (isLandscape) {
            tabs.getTabGrid().setNumColumns(5);
         } else {
            tabs.getTabGrid().setNumColumns(3);
         }
         tabDialog.show();
     }
     
     
     /**
      * Must follow showTabList, because tabDialog is null until the first call.
      */
     public void closeTabsScreen() {   
          tabDialog.cancel();
          tabs = null;
     }

    /**
     * Same steps as the open-in-new-tab case in msgHandler: lastAccessTab at MAX_TABS, then a flow
     * mapping to the parent when the tab opens.
     */
    @Override
    public void loadInNewTab(String url) {
        int parentTabNo = _tabsManager.getCurrentTabIndex();
        if (_tabsManager.getTabCount() == TabManager.MAX_TABS) {
            _tabsManager.lastAccessTab();
        }
        if(_tabsManager.openTabFromLongPress(url)) {
            TabFlowMapper.getInstance().addTabFlowMapping(
                    _tabsManager.getCurrentTabIndex(),
                    parentTabNo);
        }
    }
    private void copy(CharSequence text) {
        ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setText(text);
        }
    }

    /**
     * Reads the user agent of getCurrentWebView at click time, not when the menu was built.
     */
    private class Download implements MenuItem.OnMenuItemClickListener {

        private String mText;

        public boolean onMenuItemClick(MenuItem item) {
            _downloads.onDownloadStart(mText,    getCurrentWebView().getSettings().getUserAgentString(),
                    null, null,0);
            return true;
        }
        public Download(String toDownload) {
            mText = toDownload;
        }

    }
    private class Copy implements MenuItem.OnMenuItemClickListener {
        private CharSequence mText;

        public boolean onMenuItemClick(MenuItem item) {

            copy(mText);
            return true;
        }

        public Copy(CharSequence toCopy) {
            mText = toCopy;
        }
    }
    
    /**
     * Properties override defaults, and START_URL defaults to the current Constants.START_URL. If
     * one read throws, the settings after it keep their defaults.
     */
    private void loadPreferences() {
        try {
          Constants.setStartUrl(ResourceManager.getProperty("START_URL", Constants.START_URL));
          AccessControl.setEnabled(ResourceManager.getPropertyAsBoolean("ACCESS_CHECK_ENABLED",false));
          AccessControl.setAccessControlUrl(ResourceManager.getProperty("ACCESSCONTROL_URL","http://auth.vendor.example/index.php"));
          isDebugEnabled = ResourceManager.getPropertyAsBoolean("SHOW_DEBUG",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * managedQuery ties the cursor to _main's lifecycle. Calling before onCreate has set _main
     * throws.
     */
    public static Cursor runQuery(Uri uri,String [] projection,String selection, String[] selectionArgs, String sortOrder) {
        return _main.managedQuery(uri, projection, selection, selectionArgs, sortOrder);
    }
    
    public static ContentResolver getMainContentResolver() {
        return _main.getContentResolver();
    }
    
    public void hideZoom() {
        mZoomer.hide();
    }
    public void updateZoomController() {
        mZoomer.updateState();
    }
    public Find getFind() {
        return _find;
    }
    public ViewGroup getMainView() {
        return _mainView;
    }
    public RelativeLayout getFlipper() {
        return _flipper;
    }

    public View getGeoLocationPrompt() {
        return geoLocationPrompt;
    }
    public FileManager getFileManager() {
        return _files;
    }
    public Downloads getDownloadListener() {
        return _downloads;
    }
    public WebViewClient getWebClient() {
        return mClient; 
    }
    public WebChromeClient getWebChromeClient() {
        return mChromeClient; 
    }
    public Handler getMessageHandler() {
        return msgHandler;
    }
    public MWebView getCurrentWebView() {
        // The sub-tab's WebView wins when one is open. Otherwise this returns the main WebView of
        // the current tab.
        return _tabsManager.getSubWebView()!=null? _tabsManager.getSubWebView() : _webView;
    }
    @Override
    public MWebView getWebView() {
        return _webView;
    }
    
    public void setWebView(MWebView v) {
        _webView = v;
    }
    
    public TabManager getTabManager() {
        return _tabsManager;
    }
    public TitleBarHandler getTitleBar() {
        return titleBar;
    }

    @Override
    public FbHelper getFbHelper(){
        return fbHelper;
    }
    
    public SerpToolbar getSerpToolbar() {
        return serpToolbar;
    }
    public String getStartPageMode() {
        return _startPageMode;
    }
    public void setStartPageMode(String pM)  {
        _startPageMode = pM;
    }
    
    @Override
    public Menu getMenuBar() {
        return (Menu) mMenuBar;
    }
    public boolean isMenuDown() {
        return mMenuIsDown;
    }
    
    public void setMenuDown(boolean b) {
        mMenuIsDown = b;
    }
    private GeolocationPermissionsController geoController;
    public GeolocationPermissionsController getGeoController() {
        return geoController;
    }

    public void showToast(String text) {
        Toast t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        t.show();
    }

    public String getIMEINumber(){
        TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Since API 29 an app may not read the IMEI: it then goes as empty.
        try {
            String imei = mTelephonyMgr.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
    
    /**
     * Returns null when the package lookup fails.
     */
    public String getVersion(){
        String version = null;
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        return version;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the stored flag from the system's current default browser on each start, so a
        // change made outside the app shows up.
        _prefSettings.setRalraraAsDefaultBrowser(_prefSettings.getDefaultBrowser());
        SerpToolbar.onActivityStart();
    }

    @Override
    protected void onStop() {
        SerpToolbar.onActivityStop();
        super.onStop();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MLog.i(TAG, "Browser is running on low memory");
        // Only tab memory is freed here. The periodic checkMemory handles the lighter case.
        _tabsManager.freeTabsMemory();
    }

    private void deleteScreenShotFiles() {
        // Deletes sshot0 to sshot7 in the files directory, and errors for any file are ignored.
        for (int i = 0; i < 8; i++) { 
            try {
                File file = this.getSystemFile("sshot"+i);
                if (file != null && file.exists()) {
                    file.delete();
                }
            }catch (Exception e) {
            }
        }
    }

    public File getSystemFile(String filename){ 
       File dataDir = this.getFilesDir();
       File myFile = new File(dataDir.getAbsolutePath() + File.separator + filename);
       return myFile;
    }

    static public Main getInstance() {
        return _main;
    }

    /**
     * A second request while a view is shown is refused by telling the new callback to hide at
     * once. Otherwise the view fills the container, the status bar is hidden, and the callback is
     * kept for onHideCustomView.
     */
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (mCustomView != null) {
            callback.onCustomViewHidden();
        } else {
            mCustomViewContainer.addView (view, new FrameLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            mCustomView = view;
            mCustomViewCallback = callback;
            setStatusBarVisibility(false);
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mCustomViewContainer.bringToFront();

            }
    }

    /**
     * Reverses onShowCustomView, and the stored callback is told the view is gone. Without a
     * custom view it does nothing.
     */
    public void onHideCustomView() {
        if (mCustomView != null) {
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            setStatusBarVisibility(true);
        }
    }
    public Bitmap getDefaultVideoPoster() {
        // Decoded on first use and cached for later calls.
        if (mDefaultVideoPoster == null) {
           mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.generic_thumb_final);
        }
        return mDefaultVideoPoster;
    }

    public View getVideoLoadingProgressView() {
        if (mVideoProgressView == null) {
           mVideoProgressView =  LayoutInflater.from(this).inflate(R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
        
    }
  
    private void setStatusBarVisibility(boolean visible) {
       // The mask is FLAG_FULLSCREEN, so flags 0 clear it (status bar shown) and FLAG_FULLSCREEN
       // sets it.
       int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
       getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    @Override
    public void logOutOfFacebook() {
        // The id stays in the search parameters after logout, but the token is emptied.
        super.logOutOfFacebook();
        Constants.setFacebookSerpParams(fbHelper.getId(), "");
        clearFirewallNotification();
        showToast(getResources().getString(R.string.facebook_logout_confirm));
    }

    @Override
    public void onFBLogin(){
        super.onFBLogin();
        Constants.setFacebookSerpParams(fbHelper.getId(), fbHelper.getAccessToken());
    }

    private static final String FB_NOTIFICATION_CHANNEL = "facebook_notifications";
    /**
     * Id 700 is shared with clearFirewallNotification, and a new post replaces the shown one with
     * the new count.
     */
    private void postFirewallNotification(int countOfNotification) {
        // post notification in bar
        MLog.i(TAG, "Posting facebook notification in bar");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Context context = getApplicationContext();
        CharSequence contentTitle = getResources().getString(R.string.facebook_notification_title);
        CharSequence contentText = getResources().getString(R.string.facebook_notification_msg);
        // Since API 26 a notification needs a channel; creating an existing one changes nothing.
        mNotificationManager.createNotificationChannel(new NotificationChannel(FB_NOTIFICATION_CHANNEL,
                contentTitle, NotificationManager.IMPORTANCE_DEFAULT));
        // The PendingIntent to launch our activity if the user
        // selects this notification (SDK 31+ needs a mutability flag).
        Intent notificationIntent = new Intent(context, Main.class);
        notificationIntent.putExtra(LAUCHED_BY_NOTIFICATION, 1);
        // Request code 0 with an equal intent reuses the same PendingIntent. FLAG_IMMUTABLE keeps
        // the extra unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // Set the icon, scrolling text, timestamp, unseen count and the notification panel's views.
        Notification notification = new Notification.Builder(context, FB_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.notify_icon)
                .setTicker(getResources().getString(R.string.facebook_notification_ticker_msg))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setNumber(countOfNotification)
                .setAutoCancel(true)
                .build();
        // Send the notification; the same id is used later to cancel it.
        mNotificationManager.notify(700, notification);
   }

    public void clearFirewallNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(700);
    }
    /**
     * launchMode stays -1 until onCreate or onNewIntent sets it. DEEP_LINK_LNCHED changes what
     * BACK does at the start of history.
     */
    private static final int BROWSER_LNCHED = 1;
    private static final int DEEP_LINK_LNCHED = 2;
    private int launchMode = -1;
    /**
     * Uses history first. Without history, a tab opened from another tab closes and its parent
     * returns, unless it is the only tab, and the flow entry is removed. Otherwise a deep-link
     * launch finishes with one tab left, or closes the linked tab and moves the task back. A
     * normal launch asks to exit.
     */
    public void goBackOrQuit() {
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            TabFlowMapper.TabFlowMapping tabFlowMapping = TabFlowMapper
                    .getInstance().checkTabFlowMapping(
                            _tabsManager.getCurrentTabIndex());
            if (!TabFlowMapper.getInstance().isEmpty() && tabFlowMapping != null) {
                Tab currentTab = _tabsManager.getCurrentTab();
                // This is the current tab, so currentTab equals prevTab and the parent from the
                // mapping takes over. For example, tab 3 opened from tab 1 closes and tab 1 is
                // shown.
                Tab prevTab = _tabsManager.getTab(_tabsManager.getCurrentTabIndex());
                if (_tabsManager.getTabCount() == 1) {
                  // Leave this tab.
                } else {
                    if (currentTab == prevTab) {
                       currentTab = _tabsManager.getTab(tabFlowMapping.parentTab);
                    }
                    if (prevTab != null) {
                       titleBar.updateProgress(100);
                       String url = "";
                       // An empty URL is passed so the title bar ends its loading state for the
                       // closing tab.
                       titleBar.onFinishedLoading(prevTab.getWebView(),url);
                       _tabsManager.dismissTab(prevTab,false,false);
                       _tabsManager.removeTabFromList(prevTab);
                       _tabsManager.setCurrentTab(currentTab);
                       _tabsManager.attachTab(currentTab,false,false);
                    }
                }
                // Now that we have traversed this tab flow, let us remove this
                // entry from tab flow
                TabFlowMapper.getInstance().removeChildTab(tabFlowMapping.tabNo);
            } else {
                if (launchMode == DEEP_LINK_LNCHED) {

                    if (_tabsManager.getTabCount() == 1) {
                        finish();
                    } else {
                        // When the user moved to a tab other than the deep-linked one, BACK goes
                        // through confirmExit instead.
                        if (tabPos != _tabsManager.getCurrentTabIndex()
                                && tabPos != -1) {
                            confirmExit();
                        } else {
                            Tab currentTab = _tabsManager.getCurrentTab();
                            Tab prevTab = _tabsManager.getTab(tabPos);
                            if (_tabsManager.getTabCount() == 1) {
                                // Leave this tab.
                            } else {
                                if (currentTab == prevTab) {
                                    // The neighbour becomes current: tabPos 2 gives tab 1, and
                                    // tabPos 0, having no left neighbour, gives tab 1.
                                    int tabIdx = tabPos - 1;
                                    if (tabIdx < 0) {
                                        tabIdx = tabPos + 1;
                                    }
                                    currentTab = _tabsManager.getTab(tabIdx);
                                }
                                if (prevTab != null) {
                                    _tabsManager.dismissTab(prevTab, false, false);
                                    _tabsManager.removeTabFromList(prevTab);
                                    _tabsManager.setCurrentTab(currentTab);
                                    _tabsManager.attachTab(currentTab, false, false);
                                }
                            }
                            // Move the browser to the background.
                            launchMode = BROWSER_LNCHED;
                            moveTaskToBack(true);
                            tabPos = -1;
                        }
                    }
                } else {
                    confirmExit();
                }
            }
        }
    }
 
    private ArrayList<String> crashLogs;
    
    /**
     * Runs on the delayed-start thread. The list stays in crashLogs for the dialog's send button.
     * A failure to read it clears the stored logs.
     */
    private void checkCrashLogs() {
        try {
            crashLogs = errorHandler.getCrashReport();
            if (crashLogs.size() != 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog(SEND_CRASH_REPORT_DIALOG);
                    }
                });
            }

        } catch (Exception ee) {
            MLog.e(TAG, "Exception in getting crash report: ", ee);
            errorHandler.clearCrashLogs();
            crashLogs = null;
        }
    }

    public boolean isCurrent(WebView view) {
        // A WebView counts as current when it is attached to a window, since only then is its
        // window token non-null.
        return view != null && view.getWindowToken() != null;
    }

    @Override
    public void sendMailForVideoProblem() {
        // The body lists page URL and agent label, device model, app version, network type and
        // operator, each in brackets on its own CRLF line after two blank lines.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@helpdesk.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.video_fail_email_subject));
        StringBuffer body = new StringBuffer("\r\n");
        body.append("\r\n");
        String ua = PreferencesSettings.getInstance().getUserAgentShortString();
        if(_webView != null) {
            WebSettings settings = _webView.getSettings();
            if(settings != null) {
                String uaString = _webView.getSettings().getUserAgentString();
                // The label comes from matching the current user agent with the Android and desktop
                // UASTRINGS. Anything else maps to the default label.
                if (uaString.equalsIgnoreCase(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX])) {
                    ua = ConfigConsts.UAGENTS[ConfigConsts.ANDROID_UA_INDEX];
                } else if (uaString.equalsIgnoreCase(ConfigConsts.UASTRINGS[ConfigConsts.DESKTOP_UA_INDEX])) {
                    ua = ConfigConsts.UAGENTS[ConfigConsts.DESKTOP_UA_INDEX];
                } else {
                    ua = ConfigConsts.UAGENTS[ConfigConsts.DEFAULT_UA_INDEX];
            }
          }
        }
        body.append("Page: [").append(getPageURL()).append("] [").append(ua).append("]\r\n");
        body.append("Device: [").append(DeviceInfoUtil.getDeviceModelName()).append("]\r\n");
        body.append("Browser: [Android] [").append(DeviceInfoUtil.getAppVersion()).append("]\r\n");
        body.append("Network: [").append(DeviceInfoUtil.getConnectType()).append("]\r\n");
        body.append("Operator: [").append(DeviceInfoUtil.getOperatorName()).append("]\r\n");

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
        startActivity(emailIntent);
    }

    /**
     * An explicit component of a system settings app present only on some devices. onCreate checks
     * that it resolves before hasRtspProxySettings is set.
     */
    public static Intent getRtspProxySettingIntent() {
       Intent i = new Intent();
       i.setClassName("com.android.hiddenmenu","com.android.hiddenmenu.Multimedia_Edit");
       return i;
    }

    public static void showRtspProxyDialog() {
        // Uses the static activity reference, so it needs onCreate to have run.
        showRtspProxyDialog(_main);
    }

    public static void showRtspProxyDialog(final Context context) {
       AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.rtsp_proxy_dialog_title)
                                                            .setMessage(R.string.rtsp_proxy_dialog_content)
                                                            .setPositiveButton(R.string.change_proxy_settings,
                                                                    new AlertDialog.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,int which) {
                                                                            Intent i = getRtspProxySettingIntent();
                                                                            context.startActivity(i);
                                                                        }
                                                                    })
                                                            .setNeutralButton(R.string.learn_more,
                                                                    new AlertDialog.OnClickListener() {
                                                                         public void onClick(DialogInterface dialog,int which) {
                                                                             Main.showRtspProxyHelpDialog(context);
                                                                         }
                                                                     })
                                                             .setNegativeButton(R.string.dialog_cancel,null)
                                                             .create();
      dialog.show();
    }

    public static void showRtspProxyHelpDialog(final Context context) {
       AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.rtsp_proxy_help_dialog_title)
                                                             .setMessage(R.string.rtsp_proxy_help_dialog_content)
                                                             .setPositiveButton(R.string.change_proxy_settings,
                                                                    new AlertDialog.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,int which) {
                                                                            Intent i = getRtspProxySettingIntent();
                                                                            context.startActivity(i);
                                                                        }
                                                                    })
                                                              .setNegativeButton(R.string.dialog_cancel,null)
                                                              .create();
       dialog.show();
    }

    @Override
    public void setGeoAccessFor(Object callback,String origin, boolean allow, boolean remember) {
        geoController.setGeoAccessFor(callback,  origin,  allow,  remember);
    }

    @Override
    public void loadGoogleSearch(String text) {
        // Loads in the main WebView, not a sub-tab, and skips loadURL's filtering and user-agent
        // switching. The query is URI-encoded first.
        getWebView().loadUrl(URLUtils.getSerpUrl(0, Uri.encode(text)));
    }

    @Override
    public WebStorageListener getWebStorageListener() {
        return PreferencesSettings.getInstance().getWebStorageSizeManager();
    }
}
