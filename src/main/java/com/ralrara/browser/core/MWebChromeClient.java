/*
 * Routes WebView chrome events to the rest of the app. Window opening and closing go to TabManager
 * and Main's message handler; icons, titles and progress go to the title bar and menu bar;
 * fullscreen video goes to Main; geolocation prompts go to the geolocation controller; and
 * storage-quota events go to the web storage size manager. New titles also update matching history
 * rows and record search URLs through the content resolver. The icon, progress and title handlers
 * change the visible title bar only for the current WebView. The progress and title handlers cast
 * their WebView to MWebView, so this client must only be attached to MWebView instances.
 */
package com.ralrara.browser.core;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.historybookmark.BrowserBookmarksAdapter;
import com.ralrara.browser.core.tabs.TabManager;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

//--------------------------------------------------------------------------------------------------

public class MWebChromeClient extends WebChromeClient 
    {
    private static String TAG = "MWebChromeClient"; 
    /**
     * Main is the hub this client reports to; it supplies the tab manager, title bar, menu bar,
     * handlers and controllers.
     */
    private Main _main;

    //----------------------------------------------------------------------------------------------
    
	public MWebChromeClient(Main main) 
        {
	    _main = main;
	    // Turns on MLog output for this class's tag, which the video, geolocation and error
	    // logging below use.
	    MLog.enable(TAG);
        }

    //----------------------------------------------------------------------------------------------

    private void createWindow(final boolean dialog, final Message msg) 
        {
        if (dialog)
            {
            _main.getTabManager().createDialogwindow(msg);
            }
        else
            {
            if (_main.getTabManager().getTabCount() != TabManager.MAX_TABS)
                {
                
                Handler msgHandler = _main.getMessageHandler();;
                msgHandler.sendMessage(msgHandler.obtainMessage(100, msg));
                }
            }
    
        }

    //----------------------------------------------------------------------------------------------    
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) 
        {
        super.onReceivedIcon(view, icon);

        if (icon != null && _main.isCurrent(view))
            {
            _main.getTitleBar().updateIcon(view.getUrl(), icon);
            }
        }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog,
            boolean userGesture, final Message resultMsg) 
        {
        boolean allow;
    
        // Only one dialog-style child window is allowed at a time; a second request is refused
        // with a warning.
        if (dialog && TabManager.getInstance().getCurrentSubTab() != null)
            {
            new AlertDialog.Builder(_main)
            .setTitle("Warning:")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.too_many_child_error)
            .setPositiveButton("OK", null)
            .show();
            allow = false;
            }
        else
            {
            // At the tab limit, dialog requests are refused, while normal window requests call
            // lastAccessTab first and still go on to createWindow.
            if (TabManager.getInstance().getTabCount() >= TabManager.MAX_TABS)
                {
                if (dialog)
                    {
                    new AlertDialog.Builder(_main)
                    .setTitle("Warning:")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.too_many_tabs_error)
                    .setPositiveButton("OK", null)
                    .show();
                    return false;
                    }
                else
                    {
                    TabManager.getInstance().lastAccessTab();
                    }
                }
        
            // A final copy of dialog lets the anonymous listener below capture it.
            final boolean dlg = dialog;
            if (userGesture)
                {
                // A user gesture, such as a tapped link, opens the window without asking.
                createWindow(dialog, resultMsg);
                allow = true;
                }
            else
                {
                // Without a user gesture, ask the user whether to allow or block the new window.
                
                DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() 
                {
                public void onClick(DialogInterface d, int which) 
                    {
                    // Allow runs the same path as a user gesture, but only after the user chooses
                    // it.
                    createWindow(dlg, resultMsg);
                    }
                };
            
            
                DialogInterface.OnClickListener blockListener = new DialogInterface.OnClickListener() 
                    {
                    public void onClick(DialogInterface d, int which) 
                        {
                        // Block returns the result message to its target unchanged, without
                        // creating a window.
                        resultMsg.sendToTarget();
                        }
                    };
                
                
                // The labels are placed so that Allow is the negative button and Block is the
                // positive one. Because the dialog cannot be cancelled, the user must pick one of
                // them, so resultMsg is always handled.
                AlertDialog d = new AlertDialog.Builder(_main)
                    
                    .setTitle("Attention")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("The page is trying to open a window.")
                    .setNegativeButton("Allow", allowListener)
                    .setPositiveButton("Block", blockListener)
                    .setCancelable(false)
                    .create();
                d.show();
                            
                // Returns true while the answer is still pending, because the window is created or
                // refused later from a listener.
                allow = true;
                }
            }
        
        return (allow);
        }

    //----------------------------------------------------------------------------------------------    
    @Override
    public void onCloseWindow(WebView window) 
        {
        // The close request goes to the tab manager's onCloseTab, not to any tab looked up from
        // the given WebView.
        _main.getTabManager().onCloseTab();
        }
    
    //----------------------------------------------------------------------------------------------
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
        {
        boolean consumed;
        
        // Alerts from google.com pages are confirmed without showing them
        if (!url.contains("google.com"))
            {
            // For every other URL, the default WebChromeClient handling decides how the alert is
            // shown.
            consumed = super.onJsAlert(view, url, message, result);
            }
        else
            {
            // The substring test matches "google.com" anywhere in the URL, including its path or
            // query.
            result.confirm();
            consumed = true;
            }
        
        return (consumed);
        }

    //----------------------------------------------------------------------------------------------
    
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) 
        {
        MLog.i(TAG, "onShowCustomView");
        
        // The video check uses Main's current WebView URL rather than the view passed in. YouTube
        // mobile pages log an extra event, and every custom view logs the HTML5 video event.
        String url = _main.getWebView().getUrl();
        if (url != null && url.startsWith("http://m.youtube.")) {
            FlurryHelper.logEvent("WATCHED_YOUTUBE_VIDEO");
        }        
        FlurryHelper.logEvent("WATCHED_HTML5_VIDEO");
        
        _main.onShowCustomView(view, callback);
        }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onHideCustomView() 
        {
        MLog.i(TAG, "onHideCustomView");
        
        _main.onHideCustomView();
        }

    //----------------------------------------------------------------------------------------------
    
    @Override
    public Bitmap getDefaultVideoPoster() 
        {
        MLog.i(TAG, "getDefaultVideoPoster");

        return (_main.getDefaultVideoPoster());
        }

    //----------------------------------------------------------------------------------------------
    
    @Override
    public View getVideoLoadingProgressView() 
        {
        MLog.i(TAG, "getVideoLoadingProgressView");

        return (_main.getVideoLoadingProgressView());
        }

    //----------------------------------------------------------------------------------------------

	@Override
	public void onProgressChanged(WebView webView, int progress) 
		{
        // This cast requires the WebView to be an MWebView; the flag it carries makes
        // onProgressReady fire once per page load.
        MWebView _webView = (MWebView) webView;
        // Update the progress bar
        if (_main.isCurrent(webView)) 
            {
            _main.getTitleBar().updateProgress(progress);
            }
        // At 100 percent, cookies are flushed to storage and Main leaves its loading state.
        if (progress == 100) 
            {
            CookieSyncManager.getInstance().sync();
            _main.setLoading(false);
            }

        // Notify the menu bar once per load when progress passes the midpoint
        if (progress >= 50 &&
            _main.getMenuBar() != null)
            {
            // For example, reports of 10, 40, 60, 80 and 100 fire onProgressReady only at 60. The
            // next load's first report under 50 clears the flag again.
            if (_webView != null && !_webView.isPastProgressThreshold())
                {
                _webView.setPastProgressThreshold(true);
                _main.getMenuBar().onProgressReady();
                }
            }
    
        // Reset the flag while progress is below the midpoint
        if (progress < 50 && _webView != null)
            _webView.setPastProgressThreshold(false);
                
		}

    //----------------------------------------------------------------------------------------------

    @Override
    public void onReceivedTitle(WebView view, String title) 
        {
        MWebView _webView = (MWebView) view;
        
        String url = view.getUrl();
        // Background tabs still update history below, but only the current tab changes the title
        // bar.
        if (_main.isCurrent(view)) 
            {
            _main.getTitleBar().updateTitle(title);
            }
        
        // The history and bookmark work runs only for a non-null title and URL, and only for URLs
        // shorter than 50000 characters.
        if (title != null && url != null && url.length() < 50000)
            {
            try
                {
                // Each step has its own try block, so a failure in the history update does not
                // stop the search-URL recording.
                updateVisitedHistoryTitle(_main.getContentResolver(), title, view);
                }
            catch (Exception ex)
                {
                MLog.e(TAG, ex);
                }
            
            try
                {
                BrowserBookmarksAdapter.addSearchUrl(_main.getContentResolver(), _webView.getUrl());
                }
            catch (Exception ex)
                {
                MLog.e(TAG, ex);
                }    
            // Records in Main the time of the last title received for a URL.
            Main.END_TIMESTAMP = System.currentTimeMillis();
            }
        
        }

    //----------------------------------------------------------------------------------------------
    
    public void updateVisitedHistoryTitle(ContentResolver cr, String title, WebView webView) 
        {
        Date date = new Date();
        long now = date.getTime();
        Cursor c = null;

        
        try 
            {
            
            // Matches either the current or the original URL exactly.
            String [] selArgs = { webView.getUrl(), webView.getOriginalUrl(),
                    Integer.toString(DataProvider.HistoryData.TYPE_HISTORY) }; 
            
            String sel = ("url = ? OR url = ?  ");
            // type = TYPE_HISTORY limits the update to history rows, leaving bookmarks untouched.
            sel = "(" + sel + ") AND " + DataProvider.HistoryData.TYPE + " = ?";

            
            c = cr.query(DataProvider.HistoryData.CONTENT_URI,
                        new String[] { DataProvider.HistoryData._ID }, sel, selArgs, null);
            
 
            if (c != null) 
                {
                if (c.moveToFirst()) 
                    {
                    do 
                        {
                        ContentValues map = new ContentValues();
                            map.put(DataProvider.HistoryData.TITLE, title);
                            map.put(DataProvider.HistoryData.VISITED, Long.valueOf(now));
                        
                            // Every matching history row gets the new title and the current time.
                            // Column 0 is _ID.
                            cr.update(ContentUris.withAppendedId(DataProvider.HistoryData.CONTENT_URI, c.getLong(0)), map, null, null);
                        } 
                    while (c.moveToNext());
                    }
            }
			c.deactivate();

        } 
        catch (Exception ex) 
            {
            }
        finally
            {
            if (c != null)
                {
                c.close();
                }
            }
        
        }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onGeolocationPermissionsHidePrompt()
    {
        // Clears the current tab's pending-prompt flag and hides the prompt; this assumes a
        // current tab exists.
        TabManager.getInstance().getCurrentTab().setGeoPrompt(false);
        _main.getGeoController().hide();
        MLog.i(TAG, "onGeolocationPermissionsHidePrompt");
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback)
    {
        // do not ask permission for our domains        
        try {
            // The origin is parsed as a URL so its host can be compared. If parsing fails, the
            // exception is caught and the normal prompt is shown.
            URL url = new URL(origin);
            // Locale.US keeps lowercasing independent of the device language.
            String host = url.getHost().toLowerCase(Locale.US);
            // The host must be the domain itself or end with a dot followed by it, so a host that
            // only ends in the same letters, such as one without the dot, does not match.
            if (host.equals("vendor.example") || host.endsWith(".vendor.example")) {
                MLog.i(TAG, "Setting geo permission for " + origin + " without prompt");
                _main.getGeoController().setGeoAccessFor(callback, origin, true, true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The prompt state and holder are stored on the current tab as well as shown, so the tab
        // keeps the origin and callback while the prompt is open.
        TabManager.getInstance().getCurrentTab().setGeoPrompt(true);
        GeolocationPermissionsController.GeoHolder holder = new GeolocationPermissionsController.GeoHolder();
        holder.origin = origin;
        holder.callback = callback;

        TabManager.getInstance().getCurrentTab().setGeoHolder(holder);
            
        _main.getGeoController().show(holder);
        MLog.i(TAG, "onGeolocationPermissionsShowPrompt");
    }


    /**
     * Passes the page's file-upload callback to Main, which runs the file chooser.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg)
        {
        _main.openFileChooser(uploadMsg);
        }
    
    @Override
	public void getVisitedHistory(final ValueCallback<String[]> callback) 
		{
		// The history lookup runs on a background thread, and the result is delivered on the UI
		// thread in onPostExecute.
		AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {

			@Override
			protected String[] doInBackground(Void... unused) {
				String[] result;
				try {

					// Browser.getVisitedHistory(ContentResolver) is looked up by reflection and
					// invoked as a static method, so the receiver is null.
					Method m = Browser.class.getMethod("getVisitedHistory",
							new Class[] { ContentResolver.class });
					result = (String[]) m.invoke(null,
							_main.getContentResolver());

				} catch (Exception e) {

                    e.printStackTrace();

					// On any failure, such as the method being absent or the call throwing, an
					// empty array is returned, so the callback always receives a non-null array.
					result = new String[0];

				}

				return result;
			}

			@Override
			protected void onPostExecute(String[] result) {
				callback.onReceiveValue(result);
			}
		};
	    // Following the AsyncTask rules, execute must be called from the UI thread, as WebView
	    // callbacks are.
	    task.execute();
		}
    
	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater)
	{
		// The size manager decides the new quota and reports it through quotaUpdater.
		PreferencesSettings.getInstance().getWebStorageSizeManager()
				.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota,
						estimatedSize, totalUsedQuota, quotaUpdater);
	}
	
	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater)
	{
		// App-cache growth is decided the same way, by the shared size manager held in
		// PreferencesSettings.
		PreferencesSettings.getInstance().getWebStorageSizeManager()
				.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota,
						quotaUpdater);
	}
      
    }

//--------------------------------------------------------------------------------------------------
