/*
 * Base browser activity that sets up the app when created: it loads properties and preferences,
 * installs an error handler, prepares session, download and extension-configuration helpers, and
 * queues a delayed start of background services. Properties are copied once from the app assets
 * into the files directory and then read into ResourceManager. loadPreferences pushes those values
 * into static settings of other classes, so readProperties must run before it. Subclasses supply
 * the web view, menu bar, storage listener, exit confirmation and new-tab loading, and the methods
 * here route menu, sharing, upload and purchase events between them. A static reference to the
 * last created instance backs the static query helpers.
 */
package com.ralrara.browser.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.android.FbHelper;
import com.ralrara.application.ResourceManager;
import com.ralrara.browser.billing.BillingManager;
import com.ralrara.browser.billing.BillingResponseCallback;
import com.ralrara.browser.extension.DownloadManager;
import com.ralrara.browser.license.video.PluginInstallCallback;
import com.ralrara.browser.license.video.VideoPluginLicenseValidator;
import com.ralrara.browser.toolbar.Configurations;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.ExtensionsConfigLoader;
import com.ralrara.browser.toolbar.LocalExtensionsConfigLoader;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.RemoteExtensionsConfigLoader;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.toolbar.VideoExt;
import com.ralrara.browser.utils.AsyncTask;
import com.ralrara.browser.utils.ErrorHandler;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebStorageListener;
import com.ralrara.comms.AndroidDeviceInfoProvider;
import com.ralrara.comms.SessionManager;
import com.ralrara.comms.client.CommsServiceAdaptor;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.List;

public abstract class MainActivity extends IMMApp {

    /**
     * The only message code msgHandler acts on; handleMessage ignores any other what value.
     */
    private static final int MSG_START_EXTRAS = 1002334;

    protected MenuBar mMenuBar;
    /**
     * Baseline for onConfigurationChanged, which diffs each new configuration against it so it can
     * react only to an orientation change.
     */
    protected Configuration mOldConfig;
    protected FbHelper fbHelper;
    /**
     * Pending upload callback from openFileChooser. It is non-null while a chooser is open and is
     * cleared when onActivityResult delivers a result.
     */
    private ValueCallback<Uri> mUploadMessage;
    protected ErrorHandler errorHandler;
    protected ExtensionsConfigLoader extConfigLoader;
    /**
     * Set in onCreate to the most recently created activity. runQuery, getMainContentResolver and
     * getInstance dereference or return it, so they need an activity to have been created first.
     */
    private static MainActivity instance;

    private BillingManager billingManager;

    /**
     * Setup order matters: preferences and zoom come first, then the error handler, then
     * properties before the preference values read from them, then helpers, and last the extension
     * loader, which depends on properties.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // Copied rather than referenced, so later changes to the live configuration cannot move
        // the baseline that onConfigurationChanged compares against.
        mOldConfig = new Configuration(getResources().getConfiguration());

        /** initialize the preferences from the DB*/
        Preferences.getInstance().loadFromDb(this);

        /** initialize the zoom levels for the browser */
        float density = getResources().getDisplayMetrics().density;

        // Zoom levels are set per device from the display density scale factor, for example 1.0 or
        // 2.0.
        ConfigConsts.setZoomLevels(density);

        /** lets disable uncaught exceptions **/
        FlurryHelper.setCaptureUncaughtExceptions(false);

        errorHandler = new ErrorHandler(this);
        // Replaces the process-wide default handler, so uncaught exceptions on any thread that has
        // no handler of its own reach errorHandler.
        Thread.setDefaultUncaughtExceptionHandler(errorHandler);

        DeviceInfoUtil.setDeviceInfoProvider(new AndroidDeviceInfoProvider(this));
        // Must run before loadPreferences and before the choice of extension loader below, because
        // both read values from ResourceManager.
        readProperties();
        loadPreferences();

        // initialize facebook helper
        fbHelper = new FbHelper();

        fbHelper.init(this);
        //initialize the session manager
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.setContext(this);

        // initialize download manager
        DownloadManager.initialize(this);

        // create an extension config loader
        if (ResourceManager.getPropertyAsBoolean("TOOLBAR_XML_FETCH_ENABLED", false)) {
            // When remote fetching is enabled by property, the toolbar address comes from
            // TOOLBAR_URL with a built-in default; otherwise the loader is the local one.
            extConfigLoader = new RemoteExtensionsConfigLoader(ResourceManager.getProperty("TOOLBAR_URL",
                    "http://toolbar.vendor.example/index.php"));
        } else {
            extConfigLoader = new LocalExtensionsConfigLoader();
        }

        // Definitions are loaded only when the manager holds none, so a recreated activity does
        // not load them again while the manager still has them.
        if (ExtensionConfigManager.getInstance().getAllExtensionConfigs().size() == 0) { // no EXT configs loaded
            extConfigLoader.loadMenuExtensionDefinations(this);
        }

        // start the extras after a delay
        msgHandler.sendMessageDelayed(msgHandler.obtainMessage(MSG_START_EXTRAS), 5 * 1000);

        // The license check and the billing manager are created only when this flag is on;
        // onDestroy checks the same flag before releasing them.
        if (ConfigConsts.VIDEO_PURCHASE_CHECK_ENABLED) {
            // A valid installed plugin leads to the same enable dialog that a fresh purchase
            // shows.
            VideoPluginLicenseValidator.validate(this, new PluginInstallCallback() {
                @Override
                public void onInstall() {
                    MLog.i(TAG, "Valid video plugin installed");
                    showVideoEnableDialog();
                }
            });

            // The three callbacks keep the session's paid flag in step. A purchase sets it and
            // shows the dialog, an earlier purchase sets it without a dialog, and a refund falls
            // back to whether a plugin license is still valid.
            billingManager = new BillingManager(this, new BillingResponseCallback() {
                @Override
                public void notifyPurchased(String itemId) {
                    MLog.i(TAG, "******** just purchased: " + itemId);
                    // do same as if plugin was installed
                    SessionManager.getInstance().setPaid(true);
                    showVideoEnableDialog();
                }

                @Override
                public void notifyAlreadyPurchased(String itemId) {
                    MLog.i(TAG, "******** already purchased: " + itemId);
                    // okay but don't jump out a dialog
                    SessionManager.getInstance().setPaid(true);
                }

                @Override
                public void notifyRefunded(String itemId) {
                    MLog.i(TAG, "******** refunded: " + itemId);
                    // turn off paid video
                    SessionManager.getInstance().setPaid(VideoPluginLicenseValidator.hasValidLicense());
                }
            });
        }
    }

    /**
     * Returns at once if ResourceManager already holds properties. Otherwise, on first run, it
     * copies the bundled asset line by line into the files directory, then loads from that copy,
     * so later runs read the copy rather than the asset. On any failure a half-written copy is
     * deleted and the asset is loaded directly. A failure there too is swallowed, leaving
     * ResourceManager unloaded.
     */
    protected void readProperties() {
        if (ResourceManager.isLoaded()) return;
        InputStream is = null;
        File file = null;
        boolean copying = false;
        try
        {
            file = new File(this.getFilesDir() + File.separator + "ralrara.properties");
            is = getAssets().open("ralrara.properties");

            if (!file.exists()) {
                // Set before the copy starts and cleared only after it completes, so the catch
                // block can tell a partial file from a finished one.
                copying = true;
                file.createNewFile();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                PrintWriter pw = new PrintWriter(new FileWriter(file));
                try {
                    String str;
                    while ((str = br.readLine()) != null) {
                        pw.println(str);
                    }
                    pw.flush();
                } finally {
                    pw.close();
                }
                copying = false;
            }
            // Closes the asset stream before the file stream replaces it; the finally block then
            // closes whichever stream is current.
            is.close();

            is = new FileInputStream(file);
            ResourceManager.loadTextFile(is);
        } catch (Exception e) {
            // Removing the partial copy means the next launch finds no file and copies again,
            // instead of loading truncated properties.
            if (copying)
                file.delete();
            try {
                InputStream fallback = getAssets().open("ralrara.properties");
                try {
                    ResourceManager.loadTextFile(fallback);
                } finally {
                    fallback.close();
                }
            } catch (Exception ex) {
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Pushes property values into static settings of the catalog, logging, menu, analytics and
     * cache classes, each with a default. All of them share one try, so if any call throws, the
     * settings after it are skipped and keep their previous values.
     */
    private void loadPreferences() {
        try {
            /** initialize values from the properties file */
            CatalogService.setCatalogURL(ResourceManager.getProperty("CATALOG_URL",
                    "http://tbsshim.vendor.example/index.php"));
            CatalogService.setAugStoreURL(ResourceManager.getProperty("AUGSTORE_URL",
                    "http://augstore.vendor.example/index.php"));
            CatalogService.setEntitiesURL(ResourceManager.getProperty("ENTITIES_URL",
                    "http://entities.vendor.example/index.php"));

            CatalogService.setExploreURL(ResourceManager.getProperty("EXPLORE_URL",
                    "http://explore.vendor.example/index.php"));

            // Logging stays off unless LOGGING_ENABLED is true in the properties.
            MLog.setGlobalEnabled(ResourceManager.getPropertyAsBoolean("LOGGING_ENABLED", false));

            MenuExtensionAdapter.setVerizonUiEnabled(ResourceManager.getPropertyAsBoolean("VERIZON_UI_ENABLED", true));

            ResourceManager.getProperty("SERVER_UA", "Desktop");

            String itemIdVideo = ResourceManager.getProperty("ITEM_ID_VIDEO", "com.ralrara.video");
            VideoExt.setItemIdVideo(itemIdVideo);

            CatalogService.setCatalogOnDemandEnable(ResourceManager.getPropertyAsBoolean("CATALOG_ON_DEMAND_ENABLED", true));
            FlurryHelper.setEnabled(ResourceManager.getPropertyAsBoolean("FLURRY_ON", true));

            SessionManager.setEnable(ResourceManager.getPropertyAsBoolean("SERVER_SIDE_ANALYTICS_ENABLED", true));

            CatalogService.setCatalogRequestDelay(ResourceManager.getPropertyAsLong("CATALOG_REQUEST_DELAY", 750L));
            // Inverted: the default false for INSTANT_CATALOG_RESULT_DISPLAY means the popup is
            // delayed, while true turns the delay off.
            MenuBar.setDelayPopup(!ResourceManager.getPropertyAsBoolean("INSTANT_CATALOG_RESULT_DISPLAY", false));

            // The field's current value is its own default, so a missing property leaves it
            // unchanged.
            Configurations.WEBVIEW_EXT_CACHE_LIMIT = ResourceManager.getPropertyAsInt("WEBVIEW_EXT_CACHE_LIMIT", Configurations.WEBVIEW_EXT_CACHE_LIMIT);
        } catch (Exception e) {
            // catch exception in order prevent crash for invalid property value
        }
    }

    /**
     * Created during activity construction, so it is bound to that thread's looper; startExtras
     * runs there once the five-second delay queued in onCreate has passed.
     */
    private Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_EXTRAS:
                    startExtras();
                    break;
            }
        }
    };

    /**
     * Wraps service startup in a task. doInBackground starts the comms service, waits for it, then
     * hands it the web view's user agent and the PREBUFFERING property. It stops early if the
     * activity is finishing, either before the start or when reading the user agent fails while
     * finishing.
     */
    private void startExtras() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            // Records cancellation in doInBackground so onPostExecute can skip its work.
            boolean isCancelled;

            @Override
            protected Void doInBackground(Void... params) {
                // Checked first so a task that fires after the activity began finishing does not
                // start the service.
                if (isFinishing()) {
                    isCancelled = true;
                    cancel(true);
                } else {
                    MLog.i(TAG, "starting extras");

                    CommsServiceAdaptor.startCommsService(getApplication(), MainActivity.this);
                    // Called before the user-agent and pre-buffering calls, so those come after
                    // the service start has been waited on.
                    CommsServiceAdaptor.waitTillServiceStart();

                    try {
                        String ua = getWebView().getSettings().getUserAgentString();
                        CommsServiceAdaptor.setUserAgent(ua);
                    } catch (NullPointerException e) {
                        // A missing web view or settings shows up as NullPointerException. While
                        // finishing it counts as cancellation; otherwise it is only logged, and
                        // pre-buffering is still set.
                        if (isFinishing()) {
                            isCancelled = true;
                            cancel(true);
                            return null;
                        } else {
                            MLog.e(TAG, "Exception in notifying about user agent change ", e);
                        }
                    }

                    // enable pre buffering
                    CommsServiceAdaptor.setPreBufferingEnabled(ResourceManager
                            .getPropertyAsBoolean("PREBUFFERING", true));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!isCancelled && !isFinishing()) {
                    WebViewImpl _webView = getWebView();
                    if (_webView != null && _webView.getUrl() != null) {
                    }
                }
            }
        };

        task.execute();
    }

    /**
     * Posts to the UI thread so callers on any thread can use it. It shows a notice with a single
     * OK button and, if a web view exists, calls its enableVideos.
     */
    private void showVideoEnableDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(ResourceMappings.string.video_enabled)
                        .setIcon(ResourceMappings.drawable.video_icon)
                        .setMessage(ResourceMappings.string.video_enabled_message)
                        .setPositiveButton(ResourceMappings.string.ok, null).create().show();
                if (getWebView() != null) {
                    getWebView().enableVideos();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMenuBar != null) {
            mMenuBar.onActivityPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached menu bar is refreshed from the subclass on every resume. Before the first
        // resume it is null, which onPause checks for.
        mMenuBar = getMenuBar();
        if (mMenuBar != null) {
            mMenuBar.onActivityResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Uses the same condition as onCreate, under which the validator and the billing manager
        // were set up.
        if (ConfigConsts.VIDEO_PURCHASE_CHECK_ENABLED) {
            VideoPluginLicenseValidator.exit(this);
            billingManager.exit();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if ((newConfig.diff(mOldConfig) & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (mMenuBar != null) {
                mMenuBar.onConfigurationChanged(isLandscape);
            }
        }
        // The baseline is updated after every change, not only after orientation changes, so the
        // next diff compares against the latest state.
        mOldConfig = new Configuration(newConfig);

        if (fbHelper != null) {
            fbHelper.onConfigurationChanged();
        }
    }

    /**
     * Callback for WebViewImpl to notify when a touch event has occurred.
     */
    public void onWebViewTouch() {
        mMenuBar.close();
    }

    public abstract MenuBar getMenuBar();

    public void onFBLogin() {
        //update the notifications
        fbHelper.fetchNotification();
        // Fetches notifications first, then passes the current page URL to the menu bar.
        mMenuBar.onFBLogin(getWebView().getUrl());
    }

    /**
     * Returns the current page's url.
     */
    public String getPageURL() {
        return getWebView().getUrl();
    }

    /**
     * Returns the current page's title.
     */
    public String getPageTitle() {
        return getWebView().getTitle();
    }

    /**
     * Returns the FbHelper
     */
    public FbHelper getFbHelper() {
        return fbHelper;
    }

    public void showMenubar() {
        mMenuBar.show();
    }

    public abstract WebViewImpl getWebView();

    public abstract WebStorageListener getWebStorageListener();

    public void logOutOfFacebook() {
        fbHelper.doLogOut();
        mMenuBar.doLogOut();
    }

    /**
     * The query is URI-encoded so it forms a valid query string; for example "a b&c" becomes
     * "a%20b%26c".
     */
    public void loadGoogleSearch(String query) {
        //load google search in the current window
        getWebView().loadUrl("http://www.google.com/m?q=" + Uri.encode(query));
    }

    /**
     * Lists each activity that can handle a plain-text ACTION_SEND. Tapping an entry sends the
     * intent to that activity, except that Facebook entries open its web sharer in a new tab
     * instead. Returns the shown dialog so the caller can dismiss it.
     */
    public Dialog showShareDialog(String title, String url) {

        final String pageTitle = title;
        final String pageUrl = url;
        final Dialog shareDialog = new Dialog(this);
        shareDialog.setTitle("Share page via...");

        final ListView mShareList = new ListView(this);
        mShareList.setCacheColorHint(0);
        mShareList.setBackgroundResource(ResourceMappings.color.white);

        // build the share intent and list the apps that can handle it
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (pageTitle != null)
            send.putExtra(Intent.EXTRA_SUBJECT, pageTitle);
        if (pageUrl != null) {
            send.putExtra(Intent.EXTRA_TEXT, pageUrl);
        } else {
            // An empty string keeps EXTRA_TEXT present even when there is no URL.
            send.putExtra(Intent.EXTRA_TEXT, "");
        }
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> candidates = pm.queryIntentActivities(send, 0);

        // ShareAdapter is an inner class of MenuBar, so it is built from the menu bar instance;
        // onItemClick looks up candidates by the clicked position.
        MenuBar.ShareAdapter adapter = mMenuBar.new ShareAdapter(candidates);
        mShareList.setAdapter(adapter);

        mShareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                shareDialog.dismiss();
                ResolveInfo resi = candidates.get(pos);
                ActivityInfo ainfo = resi.activityInfo;
                // Naming the component makes the intent explicit, so it goes straight to the
                // chosen activity without another chooser.
                send.setComponent(new ComponentName(ainfo.packageName, ainfo.name));
                if (ainfo.packageName.equalsIgnoreCase("com.twitter.android")) {
                    if (pageUrl != null) {
                        send.putExtra(Intent.EXTRA_TEXT, pageUrl);
                    }
                }
                //facebook check
                if (ainfo.name.startsWith("com.facebook")) {
                    // Facebook activities are matched by class-name prefix. For them, the encoded
                    // page URL goes to the mobile web sharer in a new tab instead of starting the
                    // app.
                    loadInNewTab("http://m.facebook.com/sharer.php?u=" + Uri.encode(pageUrl));
                    FlurryHelper.logEvent("SHARE_VIA_FACEBOOK");
                } else {
                    startActivity(send);
                    FlurryHelper.logEvent("SHARE_CONTENT");
                }
            }
        });

        shareDialog.setContentView(mShareList);
        shareDialog.show();
        return shareDialog;
    }


    /**
     * Opens a mail composer addressed to support. The report body holds the page URL with a
     * user-agent label, then the device model, app version, connection type and operator, each on
     * its own CRLF-ended line.
     */
    public void sendMailForVideoProblem() {

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(ResourceMappings.string.video_fail_email_subject));
        StringBuffer body = new StringBuffer("\r\n");
        body.append("\r\n");
        String ua = Preferences.getInstance().getUserAgentShortString();

        if(getWebView() != null && getWebView().getSettings() != null) {
            String uaString = getWebView().getSettings().getUserAgentString();
            // The web view's actual user-agent string is matched case-insensitively against the
            // known strings to pick a label, and anything unmatched gets the default label. With
            // no web view or settings, the short string from preferences is kept.
            if(uaString.equalsIgnoreCase(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]))
                ua = ConfigConsts.UAGENTS[ConfigConsts.ANDROID_UA_INDEX];
            else if(uaString.equalsIgnoreCase(ConfigConsts.UASTRINGS[ConfigConsts.DESKTOP_UA_INDEX]))
                ua = ConfigConsts.UAGENTS[ConfigConsts.DESKTOP_UA_INDEX];
            else
                ua = ConfigConsts.UAGENTS[ConfigConsts.DEFAULT_UA_INDEX];
        }

        body.append("Page: ").append(getPageURL()).append(" ").append(ua).append( "\r\n");
        body.append("Device: ").append(DeviceInfoUtil.getDeviceModelName()).append("\r\n");
        body.append("Browser: Android ").append(DeviceInfoUtil.getAppVersion()).append("\r\n");
        body.append("Network: ").append(DeviceInfoUtil.getConnectType()).append("\r\n");
        body.append("Operator: ").append(DeviceInfoUtil.getOperatorName()).append("\r\n");

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
        startActivity(emailIntent);
    }

    /**
     * Calls the callback's invoke(origin, allow, persist) through reflection, so callback can be
     * typed as Object. Any failure, such as a callback of another type, is printed and otherwise
     * ignored.
     */
    @SuppressWarnings("rawtypes")
    public void setGeoAccessFor(Object callback, String origin, boolean allow, boolean persist) {
        try {

            Class c = Class.forName("android.webkit.GeolocationPermissions$Callback");
            Method m = c.getMethod("invoke", new Class[]{String.class, boolean.class, boolean.class});
            m.invoke(callback, origin, allow, persist);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void confirmExit();

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Only one upload can be pending; while mUploadMessage is set, later requests start no
        // chooser. Request code 200 routes the picked result back through onActivityResult.
        if (mUploadMessage == null) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, getString(ResourceMappings.string.choose_upload)), 200);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            // Code 100 hands the returned data URI to the extension loader. With no intent it
            // falls through to the superclass.
            case 100:
                if (intent != null) {
                    extConfigLoader.load(this, intent.getData());
                    return;
                }
                break;
            case 200:
                if (mUploadMessage != null) {
                    // A cancelled pick or a missing intent yields null, which is still delivered.
                    // Clearing the field afterwards lets the next chooser open.
                    Uri result = intent == null || resultCode != RESULT_OK ?
                            null : intent.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {
                    break;
                }
                return;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public abstract void loadInNewTab(String url);

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public static Cursor runQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Uses the static instance's managedQuery, so the returned cursor is tied to that
        // activity's lifecycle.
        return instance.managedQuery(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static ContentResolver getMainContentResolver() {
        return instance.getContentResolver();
    }

    public static MainActivity getInstance() {
        return instance;
    }

    public void startGooglePlayProductPage() {
        String page = getString(ResourceMappings.string.google_play_5x_download_uri);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(page));
        // Starting the activity can throw if nothing handles the URI; the error is logged instead
        // of crashing the app.
        try {
            startActivity(i);
        } catch (Exception e) {
            MLog.e(TAG, "startGooglePlay: could not start Google Play", e);
        }
    }
}
