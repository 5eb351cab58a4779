/*
 * Builds the browser settings screen from an XML preference resource, fills each entry's summary
 * from the stored shared preferences, and registers the activity as the change listener for most
 * entries. Each change then updates the summary and, for several keys, is pushed into the
 * PreferencesSettings singleton. Entries that do not apply are removed at creation: plugin
 * settings, the default-browser toggle from SDK 8 on, and the video proxy entry. A screen wake
 * lock is held while keep-screen-on is set; it is taken in onCreate and onResume and dropped in
 * onPause. The status-bar flag is copied onto each nested screen's dialog window when that screen
 * opens.
 */
package com.ralrara.browser.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ralrara.browser.R;
import com.ralrara.browser.toolbar.MenuExtensionsPreference;

import java.lang.reflect.Field;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Keys of preferences declared in the XML resource, used with findPreference; they are public
	 * and not final.
	 */
	public static String VIDEO_PROXY_SETTINGS = "video_proxy_settings";
	public static String SETTINGS ="settings"; 
	
	/**
	 * Null whenever no lock is held; acquireScreenWakeLock and releaseScreenWakeLock keep this so
	 * the lock is never acquired twice or released twice.
	 */
	PowerManager.WakeLock _screenLock;
	boolean statusBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lock taken here is released in onPause and taken again in onResume, so it is held
		// only while this screen is in front.
		setKeepScreenOn(PreferencesSettings.getInstance().isKeepOn());

		setTitle("Settings");
		addPreferencesFromResource(R.xml.browser_preferences);
		// This flag is kept in sync by onPreferenceChange and copied onto nested screen windows.
		// When nothing is stored it is true, as in Preferences.loadFromDb.
		statusBar = getPreferenceScreen().getSharedPreferences().getBoolean(Preferences.SHOW_STATUS_BAR, true);
		showStatusBar(statusBar);
		
		Preference pref = findPreference(PreferencesSettings.INITIAL_ZOOM);
		pref.setOnPreferenceChangeListener(this);
		// With no stored zoom, the summary shows ConfigConsts.ZOOM[3], the same default the list
		// is assumed to use.
		pref.setSummary(getPreferenceScreen().getSharedPreferences().getString(PreferencesSettings.INITIAL_ZOOM, ConfigConsts.ZOOM[3]));
		
		// Set Start Page summary
		pref = findPreference(PreferencesSettings.START_PAGE);
		pref.setOnPreferenceChangeListener(this);
		String dsc = getPreferenceScreen().getSharedPreferences().getString(PreferencesSettings.START_PAGE, "Ralrara Default");
		// For "Custom Page" the summary shows the stored home page URL instead of the choice
		// label; a missing or blank URL falls back to the R.string.http text. onPreferenceChange
		// repeats this for new values.
		if(dsc.equals("Custom Page")){
			String summary = getPreferenceScreen().getSharedPreferences().getString(PreferencesSettings.HOME_PAGE, null);
			if(summary == null || summary.trim().equals("")){
				pref.setSummary(getResources().getString(R.string.http));
			} else {
				pref.setSummary(summary);
			}
			
		} else {
			pref.setSummary(dsc);
		}
		
		// Set UserAgent summary
		pref = findPreference(Preferences.USER_AGENT);
		pref.setOnPreferenceChangeListener(this);
		pref.setSummary(getPreferenceScreen().getSharedPreferences().getString(Preferences.USER_AGENT, null));
		
		// Set version number
		PackageManager manager = getPackageManager(); 
		String appVersion = "";
		try { 
		    PackageInfo info = manager.getPackageInfo(getPackageName(), 0); 
		    // The summary joins name and code, e.g. versionName "2.1" and versionCode 15 give
		    // "2.1.15"; if the lookup fails the summary stays empty.
		    appVersion = info.versionName + "." + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) { 
			// do nothing
		} 
		findPreference(PreferencesSettings.VERSION).setSummary(appVersion);
		
		findPreference(Preferences.SHOW_STATUS_BAR).setOnPreferenceChangeListener(this);
		findPreference(Preferences.SAFE_SEARCH).setOnPreferenceChangeListener(this);
		findPreference(Preferences.KEEP_SCREEN_ON).setOnPreferenceChangeListener(this);
		findPreference(Preferences.FIREPLACE_NOTIFICATION).setOnPreferenceChangeListener(this);
		
		pref = findPreference(PreferencesSettings.PLUGIN_SETTINGS);
		if (PreferencesSettings.getInstance().isPluginConfigurable()) {
			pref.setOnPreferenceChangeListener(this);
			
			String[] pluginSettings = getResources().getStringArray(R.array.pref_plugin_choices);
			// The summary is the stored plugin choice, or the first entry of pref_plugin_choices
			// when nothing is stored.
			pref.setSummary(getPreferenceScreen().getSharedPreferences().getString(PreferencesSettings.PLUGIN_SETTINGS, pluginSettings[0]));
			
			// The list is narrowed to the flash choices; a stored "On demand" (read back from the
			// summary just set) is replaced by the first of those choices in summary, default and
			// value.
			if (!PreferencesSettings.getInstance().canPluginBeOnDemand()) {
				//get rid of ondemand, if previously saved
				ListPreference lp = (ListPreference)pref;
				pluginSettings = getResources().getStringArray(R.array.pref_flash_plugin_choices);
				lp.setEntries(pluginSettings);
				lp.setEntryValues(pluginSettings);
				if (pref.getSummary().equals("On demand")) {
					pref.setSummary(pluginSettings[0]);
					pref.setDefaultValue(pluginSettings[0]);
					lp.setValue(pluginSettings[0]);
				}
			}
		} else {
			((PreferenceScreen)findPreference(PreferencesSettings.BROWSER_SETTINGS)).removePreference(pref);
		}
		
		pref = findPreference(PreferencesSettings.DEFAULT_BROWSER);
		String build_version= Build.VERSION.SDK;
		// Build.VERSION.SDK is a string and is parsed here; below API 8 the default-browser toggle
		// is shown and listened to, from API 8 on it is removed from the browser settings screen.
		if(Integer.parseInt(build_version) < 8) {
			pref.setEnabled(true);
			pref.setOnPreferenceChangeListener(this);
		} else {
			((PreferenceScreen)findPreference(PreferencesSettings.BROWSER_SETTINGS)).removePreference(pref);
		}
		
		findPreference(PreferencesSettings.STANDARD_ZOOM_CONTROLS).setOnPreferenceChangeListener(this);
		
		//Toolbar settings
		pref = findPreference(Preferences.TOOLBAR_SETTINGS);
		// Opens the toolbar dialog; returning true marks the click as handled.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				MenuExtensionsPreference mep = new MenuExtensionsPreference(SettingActivity.this);
				mep.showDialog();
				return true;
			}
		});			
		
		pref = findPreference(VIDEO_PROXY_SETTINGS);
		// Without RTSP proxy support the entry is removed from the settings category; otherwise a
		// click opens the proxy dialog.
		if (!Main.hasRtspProxySettings) {
			PreferenceCategory category = (PreferenceCategory)findPreference(SETTINGS);
			category.removePreference(pref);
		}
		else {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Main.showRtspProxyDialog(SettingActivity.this);		
					return true;

				}
			});
		}
	}

	/**
	 * Each nested PreferenceScreen is shown in its own dialog window, which does not inherit this
	 * activity's fullscreen flag, so the current statusBar value is applied to that window here
	 * before the framework handles the click.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference instanceof PreferenceScreen) {
        	PreferenceScreen ps = (PreferenceScreen) preference;
        	Window window = ps.getDialog().getWindow();
        	if (!statusBar) {
        		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	} else {
        		window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	}
        	window.setWindowAnimations(R.style.window_translate_anim);
        	// Refresh the Facebook logout button's state each time the screen opens
        	if (ps.getKey().equalsIgnoreCase(PreferencesSettings.PRIVACY_AND_SECURITY)) {
        		boolean enabled = PreferencesSettings.getInstance().isLoggedInToFacebook();
        		ButtonPreference bp = (ButtonPreference)(ps.findPreference(Preferences.FACEBOOK_LOGOUT));
        		bp.setEnabled(enabled);
        	}
        }
       	return super.onPreferenceTreeClick(preferenceScreen, preference);
     }

	@Override
	protected void onPause() {
		// Copies every stored value into PreferencesSettings before leaving, then drops the wake
		// lock so the screen is not kept on while this activity is in the background.
		PreferencesSettings.getInstance().syncSharedPreferences(getPreferenceScreen().getSharedPreferences());
		releaseScreenWakeLock();
		super.onPause();
	}	

	@Override
	protected void onResume() {
		super.onResume();
		setKeepScreenOn( PreferencesSettings.getInstance().isKeepOn() );
	}

	/**
	 * Picks the action by preference key. Returning true lets the framework store newValue; a key
	 * not matched here returns false and the value is not stored. List entries are expected to
	 * deliver a String and checkboxes a Boolean; any other type makes the casts throw
	 * ClassCastException.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean handled = false;

		if (preference.getKey().equals(PreferencesSettings.INITIAL_ZOOM)) {
			preference.setSummary((String)newValue);
			handled = true;
			
		} else if (preference.getKey().equals(PreferencesSettings.PLUGIN_SETTINGS)) {
			preference.setSummary((String)newValue);
			handled = true;
			
		} else if (preference.getKey().equals(Preferences.FIREPLACE_NOTIFICATION)) {
			PreferencesSettings.getInstance().setEnableFireplaceNotification((Boolean)newValue);
			handled = true;
			
		} 
		else if (preference.getKey().equals(PreferencesSettings.START_PAGE)) {
			String desc = (String) newValue;
			// Same summary rule as in onCreate, applied to the newly chosen value before it is
			// stored.
			if(desc.equals("Custom Page")){
				String summary = getPreferenceScreen().getSharedPreferences().getString(PreferencesSettings.HOME_PAGE, null);
				if(summary == null || summary.trim().equals("")){
					preference.setSummary(getResources().getString(R.string.http));
				} else {
					preference.setSummary(summary);
				}
				
			} else {
				preference.setSummary(desc);
			}
			handled = true;
			
		} 
		else if (preference.getKey().equals(Preferences.USER_AGENT)) {
			preference.setSummary((String)newValue);
			PreferencesSettings.getInstance().setUserAgent(newValue.toString());
			handled = true;
			
		} 
		else if (preference.getKey().equals(Preferences.SHOW_STATUS_BAR)) {
			// The field is updated first so that nested screens opened later get the same
			// fullscreen state as this window.
			statusBar = (Boolean)newValue;
			showStatusBar((Boolean)newValue);
			handled = true;
			
		} 
		else if (preference.getKey().equals(Preferences.SAFE_SEARCH)) {
			boolean isSafeSearchOn = (Boolean) newValue;
			PreferencesSettings.getInstance().setSafeSearchOn(isSafeSearchOn);
			handled = true;
			
		} 
		else if (preference.getKey().equals(Preferences.KEEP_SCREEN_ON)) {
			boolean b = (Boolean)newValue;
			// Takes effect at once: true acquires the wake lock, false releases it.
			setKeepScreenOn(b);
			handled = true;
		}
		else if(preference.getKey().equals(PreferencesSettings.DEFAULT_BROWSER)){
			boolean def_browser = (Boolean) newValue;
			// Turning the toggle on registers the browser as default; turning it off removes that
			// registration.
			if(def_browser)
				PreferencesSettings.getInstance().setAsDefaultBrowser();
			else
				PreferencesSettings.getInstance().removeDefaultBrowser();
			
			handled = true;
		}
		
		else if(preference.getKey().equals(PreferencesSettings.STANDARD_ZOOM_CONTROLS)){
			boolean b = (Boolean)newValue;
			PreferencesSettings.getInstance().setStandardZoom(b);
			handled = true;
		}

		return handled;
	}

	private void setKeepScreenOn(boolean f) {
		if (f) {
			acquireScreenWakeLock();
		}
		else {
			releaseScreenWakeLock();
		}
	}

	/**
	 * Creates and acquires a bright-screen wake lock only if none is held, tagged with this
	 * class's name.
	 */
	private void acquireScreenWakeLock() {
		if (_screenLock == null) {
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			_screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, SettingActivity.class.getName());
			_screenLock.acquire();
		}
	}

	private void releaseScreenWakeLock() {
		if (_screenLock != null) {
			_screenLock.release();
			_screenLock = null;
		}
	}
	
	/**
	 * A false argument adds FLAG_FULLSCREEN, hiding the status bar; true clears it.
	 */
	private void showStatusBar(boolean b){
		if(!b)	{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	
	/**
	 * Disables the preference, then probes MotionEvent.ACTION_POINTER_1_DOWN by reflection; the
	 * preference is enabled again only if that field exists and can be read, otherwise an
	 * exception skips the re-enable.
	 */
	public void enableStandardZoomController(Preference zoomController){
		 Class<MotionEvent> buildClass = MotionEvent.class;
		 try {
			 zoomController.setEnabled(false);
	            Field field = buildClass.getField ("ACTION_POINTER_1_DOWN"); //$NON-NLS-1$
	            field.get(buildClass);
	            zoomController.setEnabled(true);
		 } catch (SecurityException e) {
			 // field not available, leave disabled
		 } catch (NoSuchFieldException e) {
			 // field not available, leave disabled
		 } catch (IllegalArgumentException e) {
			 // field not available, leave disabled
		 } catch (IllegalAccessException e) {
			 // field not available, leave disabled
		 }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes orientation and other configuration changes on to the zoom preference so it can
		// adjust itself.
		InitialZoomPreference pref = (InitialZoomPreference)findPreference(PreferencesSettings.INITIAL_ZOOM);
		pref.onConfigChanged(newConfig);
	}
}
