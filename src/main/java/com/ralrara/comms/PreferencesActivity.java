/*
 * Loads debug settings into the widgets of a settings screen and, when the screen is destroyed,
 * reads them back, pushes each value into the static setters of running components and stores the
 * file. Settings come from a properties file in the app's files directory, or from the bundled
 * asset of the same name when that file is absent. onCreate binds every widget and resource array,
 * then calls setValues, which fills the screen and attaches listeners. setMediaSettings refreshes
 * the streaming controls from the shared mediaSettings object. saveChanges writes into the same
 * Properties object that setValues filled, so keys this screen never edits are kept in the stored
 * file.
 */
package com.ralrara.comms;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrara.browser.core.BaseActivity;
import com.ralrara.browser.core.CatalogService;
import com.ralrara.browser.core.MenuBar;
import com.ralrara.browser.toolbar.Configurations;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.toolbar.VideoExt;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.comms.client.CommsServiceAdaptor;
import com.ralrara.mobile.messages.MediaSettingsMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Debug settings screen. It shows values from ralrara.properties in the app's files directory and
 * writes them back, then applies them to the running components when the activity is destroyed.
 */
public class PreferencesActivity extends BaseActivity {
	/**
	 * Filled by setValues and written back by saveChanges. Because the same object is reused, keys
	 * with no widget here, such as CONTROLSOCKET_PORT, are carried over unchanged into the stored
	 * file.
	 */
	private Properties properties;
	/**
	 * Only saveChanges creates this file, so until the first save setValues reads the bundled
	 * asset instead.
	 */
	private File file;
	private Button clearMenuExts;

	private CheckBox prebuffering;
	private CheckBox logging;
	private CheckBox uncleServerLogging;
	private CheckBox onDemandCatalog;
	private CheckBox flurry;
	private CheckBox accessControlEnabled;
	private CheckBox verizonUI;
	private CheckBox serverSideAnalyticsEnabled;
	private CheckBox instantCatalogResultDisplay;
	private CheckBox sslEnabled;
	private CheckBox ignoreVideoWhitelist;

	private EditText catalogUrl;
	private EditText augStoreUrl;
	private EditText entitiesUrl;
	private EditText exploreUrl;
	private EditText toolbarUrl;
	private EditText accessControlUrl;
	private EditText startUrl;
	private EditText catalogRequestDelay;
	private EditText webViewCacheSize;
	private EditText interVideoPlaybackTimeout;
	private EditText port;
	private EditText maxRetryLimit;
	private EditText waitDurationForRetry;
	private EditText imgWebServiceURL;
	private EditText serverIp;
	private EditText uncleServerIp;
	private EditText videoBitRate;

	private Spinner serverUA;
	private Spinner server;
	private Spinner videoResolution;
	private Spinner videoFrameRateDivisor;
	private Spinner audioSampleRate;
	private Spinner audioChannel;

	private CheckBox streamingSettings;
	/**
	 * Whether the streaming controls are editable. setValues forces it false when the media
	 * settings from the comms service are not marked as a debug message. saveChanges uses it to
	 * choose between sending the edited values and sending a fresh default message.
	 */
	private boolean showStreamingSettings;
	/**
	 * Values shown by setMediaSettings. They are replaced with debug values when the streaming
	 * checkbox is turned on, and edited in place by saveChanges before being sent.
	 */
	private MediaSettingsMessage mediaSettings;
	/**
	 * Names for the server spinner. The last entry stands for a custom server, the only choice
	 * that leaves the URL and IP fields editable.
	 */
	private String[] servers;
	/**
	 * Streaming server for each preset, compared with and copied into the server IP field. It and
	 * the six URL arrays below are read at the same index as servers.
	 */
	private String[] streaming_servers ;
	private String[] augstore_urls;
	private String[] catalog_urls;
	private String[] entities_urls;
	private String[] explore_urls;
	private String[] toolbar_urls;
	private String[] accessctrl_urls;
	private Spinner videoPurchaseState;
	/**
	 * Display names for the purchase state spinner; the next array holds the value stored for each
	 * position.
	 */
	private String[] videoPurchaseStates;
	/**
	 * saveChanges maps the selected spinner position back through this array to get the stored
	 * ITEM_ID_VIDEO value.
	 */
	private String[] videoPurchaseStateValues;
	/**
	 * Property keys as they appear in the settings file. If a key string here changes, a saved
	 * file no longer supplies that setting and the default is shown instead.
	 */
	private static final String UNCLE_SERVER_LOG_ENABLED = "UNCLE_SERVER_LOG_ENABLED";
	private static String SERVER_IP = "SERVER_IP";
	private static String CATALOG_URL = "CATALOG_URL";
	private static String AUGSTORE_URL = "AUGSTORE_URL";
	private static String ENTITIES_URL = "ENTITIES_URL";
	private static String EXPLORE_URL = "EXPLORE_URL";
	private static String TOOLBAR_URL = "TOOLBAR_URL";
	private static String START_URL = "START_URL";
	private static String ACCESSCONTROL_URL = "ACCESSCONTROL_URL";
	private static String ACCESS_CHECK_ENABLED = "ACCESS_CHECK_ENABLED";
	private static String LOGGING_ENABLED = "LOGGING_ENABLED";
	private static String FLURRY_ON = "FLURRY_ON";
	private static String SERVER_UA = "SERVER_UA";
	private static String SHOW_STREAMING_SETTINGS = "SHOW_STREAMING_SETTINGS";
	private static String CATALOG_REQUEST_DELAY = "CATALOG_REQUEST_DELAY";
	private static String INSTANT_CATALOG_RESULT_DISPLAY = "INSTANT_CATALOG_RESULT_DISPLAY";
	private static String UNCLESERVERNAME = "UNCLESERVERNAME";
	private static String INTER_VIDEO_PLAYBACK_TIMEOUT = "INTER_VIDEO_PLAYBACK_TIMEOUT";
	private static String SERVER_SIDE_ANALYTICS_ENABLED = "SERVER_SIDE_ANALYTICS_ENABLED";
	private static String PREBUFFERING = "PREBUFFERING";
	private static String VERIZON_UI_ENABLED = "VERIZON_UI_ENABLED";
	private static String CATALOG_ON_DEMAND_ENABLED = "CATALOG_ON_DEMAND_ENABLED";
	private static String ITEM_ID_VIDEO = "ITEM_ID_VIDEO";
	private static String WEBVIEW_EXT_CACHE_LIMIT = "WEBVIEW_EXT_CACHE_LIMIT";
	private static String CONTROLSOCKET_PORT = "CONTROLSOCKET_PORT";
	private static String SSL_ENABLED = "SSL_ENABLED";
	private static String MAX_RETRY_LIMIT = "MAX_RETRY_LIMIT";
	private static String WAIT_DURATION_FOR_RETRY = "WAIT_DURATION_FOR_RETRY";
	private static String IMAGE_WEBSERVICE_URL = "IMAGE_WEBSERVICE_URL";
	private static String IGNORE_VIDEO_WHITELIST = "IGNORE_VIDEO_WHITELIST";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceMappings.layout.preferences);

		getWindow().setTitle("Debug Settings");

		properties = new Properties();
		// Both setValues and saveChanges use this path, so reads and writes always go to the same
		// file.
		file = new File(getFilesDir() + File.separator + "ralrara.properties");

		// selecting server
		server = (Spinner)findViewById(ResourceMappings.id.server);
		serverIp = (EditText)findViewById(ResourceMappings.id.serverip);
		catalogUrl = (EditText)findViewById(ResourceMappings.id.catalogURL);
		augStoreUrl = (EditText)findViewById(ResourceMappings.id.augStoreURL);
		entitiesUrl = (EditText)findViewById(ResourceMappings.id.entitiesURL);
		exploreUrl = (EditText)findViewById(ResourceMappings.id.exploreURL);
		toolbarUrl = (EditText)findViewById(ResourceMappings.id.toolbarURL);
		startUrl = (EditText)findViewById(ResourceMappings.id.homeurl);
		accessControlUrl = (EditText)findViewById(ResourceMappings.id.accessControlURL);

		accessControlEnabled = (CheckBox)findViewById(ResourceMappings.id.accessControl);
		prebuffering = (CheckBox)findViewById(ResourceMappings.id.prebuffering);
		verizonUI = (CheckBox)findViewById(ResourceMappings.id.verizonUi);

		logging = (CheckBox)findViewById(ResourceMappings.id.logging);

		uncleServerLogging = (CheckBox)findViewById(ResourceMappings.id.uncleServerLogging);
		uncleServerIp = (EditText)findViewById(ResourceMappings.id.uncleserverip);

		onDemandCatalog = (CheckBox)findViewById(ResourceMappings.id.ondemandcatalog);

		flurry = (CheckBox)findViewById(ResourceMappings.id.flurry);
		serverSideAnalyticsEnabled = (CheckBox)findViewById(ResourceMappings.id.serveranalytics);
		catalogRequestDelay = (EditText)findViewById(ResourceMappings.id.catalogRequestDelay);
		instantCatalogResultDisplay = (CheckBox)findViewById(ResourceMappings.id.instantCatalogResultDisplay);

		interVideoPlaybackTimeout = (EditText)findViewById(ResourceMappings.id.interVideoPlaybackTimeout);

		serverUA = (Spinner)findViewById(ResourceMappings.id.serverUA);
		
		videoPurchaseState = (Spinner)findViewById(ResourceMappings.id.videopurchasestate);
		// Spinner positions map to stored values by index, so this array and the next must have
		// the same order and length.
		videoPurchaseStates = getResources().getStringArray(ResourceMappings.array.purchase_states);
		videoPurchaseStateValues = getResources().getStringArray(ResourceMappings.array.purchase_state_values);

		clearMenuExts = (Button)findViewById(ResourceMappings.id.clearmenuextensions);

		webViewCacheSize = (EditText)findViewById(ResourceMappings.id.webviewcachesize);

		streamingSettings = (CheckBox)findViewById(ResourceMappings.id.streamingSettings);
		videoResolution = (Spinner)findViewById(ResourceMappings.id.videoResolution);
		videoFrameRateDivisor = (Spinner)findViewById(ResourceMappings.id.videoFrameRateDivisor);
		videoBitRate = (EditText)findViewById(ResourceMappings.id.videoBitRate);
		audioSampleRate = (Spinner)findViewById(ResourceMappings.id.audioSampleRate);
		audioChannel = (Spinner)findViewById(ResourceMappings.id.audioChannel);

		// These arrays must line up entry by entry, because setValues and the server spinner
		// listener read the same index from each of them.
		servers = getResources().getStringArray(ResourceMappings.array.servers);
		streaming_servers = getResources().getStringArray(ResourceMappings.array.streaming_servers);
		augstore_urls = getResources().getStringArray(ResourceMappings.array.augstores);
		catalog_urls = getResources().getStringArray(ResourceMappings.array.catalog_urls);
		entities_urls = getResources().getStringArray(ResourceMappings.array.entities_urls);
		explore_urls = getResources().getStringArray(ResourceMappings.array.explore_urls);
		toolbar_urls = getResources().getStringArray(ResourceMappings.array.toolbar_urls);
		accessctrl_urls = getResources().getStringArray(ResourceMappings.array.accessctrl_urls);

		// Runs last because it reads every widget and array bound above. A missing widget would
		// throw inside its try block and leave the rest of the screen unfilled.
		setValues();
	}

	/**
	 * The whole screen is filled inside one try block. If the properties file does not exist yet,
	 * the bundled defaults are shown. Any other exception is only logged.
	 */
	private void setValues() {
		try {
			// Prefers the saved file; before the first save the defaults come from the bundled
			// asset. The stream is closed in the finally block even if load throws.
			InputStream fis = file.exists() ? new FileInputStream(file) : getAssets().open("ralrara.properties");
			try {
				properties.load(fis);
			} finally {
				fis.close();
			}

			// Each value is read with a default, so a missing key still gives text for its field
			// and for the preset match below.
			String serverIpString = properties.getProperty(SERVER_IP, "");
			serverIp.setText(serverIpString);

			String catalogUrlString = properties.getProperty(CATALOG_URL, "");
			catalogUrl.setText(catalogUrlString);

			String augStoreUrlString = properties.getProperty(AUGSTORE_URL, "");
			augStoreUrl.setText(augStoreUrlString);

			String entitiesUrlString = properties.getProperty(ENTITIES_URL, "http://entities.example/index.php");
			entitiesUrl.setText(entitiesUrlString);

			String exploreUrlString = properties.getProperty(EXPLORE_URL, "http://explore.example/index.php");
			exploreUrl.setText(exploreUrlString);

			String toolbarUrlString = properties.getProperty(TOOLBAR_URL, "http://toolbar.example/index.php");
			toolbarUrl.setText(toolbarUrlString);

			String accessCtrlUrlString = properties.getProperty(ACCESSCONTROL_URL, "http://auth.example/index.php");
			accessControlUrl.setText(accessCtrlUrlString);

			// default to the last entry (custom server) unless all URLs match a preset
			int augSetting = servers.length - 1;

			// A preset is chosen only when all seven loaded values equal the same index of their
			// arrays. For example, with four servers the default is index 3 (custom), and if every
			// value matches entry 1 the loop sets 1 and stops. The loop bound is the store URL
			// array, so every other array needs at least that many entries.
			for (int i = 0; i < augstore_urls.length; i++) {
				if (catalogUrlString.equals(catalog_urls[i])
						&& augStoreUrlString.equals(augstore_urls[i])
						&& entitiesUrlString.equals(entities_urls[i])
						&& exploreUrlString.equals(explore_urls[i])
						&& toolbarUrlString.equals(toolbar_urls[i])
						&& accessCtrlUrlString.equals(accessctrl_urls[i])
						&& serverIpString.equals(streaming_servers[i])) {
					augSetting = i;
					break;
				}
			}

			// The fields stay editable only for the custom (last) entry.
			if (augSetting != servers.length - 1) {
				catalogUrl.setEnabled(false);
				augStoreUrl.setEnabled(false);
				entitiesUrl.setEnabled(false);
				exploreUrl.setEnabled(false);
				toolbarUrl.setEnabled(false);
				accessControlUrl.setEnabled(false);
				serverIp.setEnabled(false);
			}
			
			
			server.setSelection(augSetting);

			server.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// The current field text is read first, so choosing the custom entry keeps
					// whatever is shown. Any other position overwrites all seven fields with that
					// preset and locks them. For example, switching from preset 1 to custom leaves
					// preset 1's URLs in place but editable.
					String catalogUrlString = catalogUrl.getEditableText()
							.toString();
					String augStoreUrlString = augStoreUrl.getEditableText()
							.toString();
					String entitiesUrlString = entitiesUrl.getEditableText()
							.toString();
					String exploreUrlString = exploreUrl.getEditableText()
							.toString();
					String toolbarUrlString = toolbarUrl.getEditableText()
							.toString();
					String accessCtrlUrlString = accessControlUrl
							.getEditableText().toString();
					String serverIpString = serverIp.getEditableText().toString();

					boolean enabled = false;

					if (position == servers.length - 1)
						enabled = true;
					else {
						catalogUrlString = catalog_urls[position];
						augStoreUrlString = augstore_urls[position];
						entitiesUrlString = entities_urls[position];
						exploreUrlString = explore_urls[position];
						toolbarUrlString = toolbar_urls[position];
						accessCtrlUrlString = accessctrl_urls[position];
						serverIpString = streaming_servers[position];
					}

					catalogUrl.setText(catalogUrlString);
					catalogUrl.setEnabled(enabled);

					augStoreUrl.setText(augStoreUrlString);
					augStoreUrl.setEnabled(enabled);

					entitiesUrl.setText(entitiesUrlString);
					entitiesUrl.setEnabled(enabled);

					exploreUrl.setText(exploreUrlString);
					exploreUrl.setEnabled(enabled);

					toolbarUrl.setText(toolbarUrlString);
					toolbarUrl.setEnabled(enabled);

					accessControlUrl.setText(accessCtrlUrlString);
					accessControlUrl.setEnabled(enabled);

					serverIp.setText(serverIpString);
					serverIp.setEnabled(enabled);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Boolean settings are compared in lower case, so TRUE or True count as checked, while
			// any other text, such as yes, counts as unchecked.
			String accessCheckValue = properties.getProperty(
					ACCESS_CHECK_ENABLED, "false");
			accessControlEnabled.setChecked(accessCheckValue.toLowerCase()
					.equals("true"));

			// The default start URL comes from a static START_URL field read by reflection. If the
			// class or field cannot be reached, the stack trace is printed and the default stays
			// empty.
			String val = "";
			try {
				Class<?> cls = Class
						.forName("com.ralrara.browser.core.Constants");
				Field fld = cls.getField("START_URL");
				val = fld.get(null).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String startUrlString = properties.getProperty(START_URL, val);
			startUrl.setText(startUrlString);

			// Prebuffering and the UI option below default to checked when their keys are missing.
			String preBufferingValue = properties.getProperty(PREBUFFERING, Boolean.toString(true));
			prebuffering.setChecked(preBufferingValue.toLowerCase().equals("true"));

			String verizonUiValue = properties.getProperty(VERIZON_UI_ENABLED, Boolean.toString(true));
			verizonUI.setChecked(verizonUiValue.toLowerCase().equals("true"));

			String loggingEnabledValue = properties.getProperty(LOGGING_ENABLED, "false");
			logging.setChecked(loggingEnabledValue.toLowerCase().equals("true"));

			// Remote logging to the uncle server defaults to on. Its listener keeps the name field
			// enabled only while the box is checked.
			loggingEnabledValue = properties.getProperty(UNCLE_SERVER_LOG_ENABLED, "true");
			uncleServerLogging.setChecked(loggingEnabledValue.toLowerCase().equals("true"));

			uncleServerLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					uncleServerIp.setEnabled(isChecked);
				}
			});

			String uncleServerIPVal = properties.getProperty(UNCLESERVERNAME, "rls.example");
			// A key that is present but blank, or only spaces, would otherwise show an empty name,
			// so it gets the same default as a missing key.
			if (uncleServerIPVal == null || uncleServerIPVal.trim().equals("")) {
				uncleServerIPVal = "rls.example";
			}

			uncleServerIp.setText(uncleServerIPVal);
			// Set here for the loaded state, because the listener only reacts to later changes of
			// the checkbox.
			uncleServerIp.setEnabled(uncleServerLogging.isChecked());

			String onDemandCatEnabledValue = properties.getProperty(CATALOG_ON_DEMAND_ENABLED, "true");
			onDemandCatalog.setChecked(onDemandCatEnabledValue.toLowerCase().equals("true"));

			String flurryEnabledValue = properties.getProperty(FLURRY_ON, "true");
			flurry.setChecked(flurryEnabledValue.toLowerCase().equals("true"));

			String analyticsEnabledValue = properties.getProperty(SERVER_SIDE_ANALYTICS_ENABLED, "false");
			serverSideAnalyticsEnabled.setChecked(analyticsEnabledValue.toLowerCase().equals("true"));

			// Numeric defaults come from values the running services hold now, so with no saved
			// key the field shows what is currently in effect.
			String catalogReqDelay = properties.getProperty(CATALOG_REQUEST_DELAY, String.valueOf(CatalogService.getCatalogRequestDelay()));
			catalogRequestDelay.setText(catalogReqDelay);

			String instantCatalogResultDisplayValue = properties.getProperty(INSTANT_CATALOG_RESULT_DISPLAY, "false");
			instantCatalogResultDisplay.setChecked(instantCatalogResultDisplayValue.toLowerCase().equals("true"));

			String interVideoPlaybackTimeoutVal = properties.getProperty(INTER_VIDEO_PLAYBACK_TIMEOUT, String.valueOf(CommsServiceAdaptor.getInterVideoPlaybackTimeout()));
			interVideoPlaybackTimeout.setText(interVideoPlaybackTimeoutVal);

			String serverUAString = properties.getProperty(SERVER_UA, "Desktop");
			// The user agent spinner is positioned by exact text match in its adapter. On save,
			// the selected item's text is stored back as it is.
			ArrayAdapter<String> adapter = ((ArrayAdapter<String>)serverUA.getAdapter());
			serverUA.setSelection(adapter.getPosition(serverUAString));
			serverUA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			String itemIdVideo = properties.getProperty(ITEM_ID_VIDEO, "com.ralrara.video");
			ArrayAdapter<String> adapter1 = ((ArrayAdapter<String>)videoPurchaseState.getAdapter());
			
			// The stored ID is matched ignoring case. With no match, the first entry is selected,
			// and saving then writes that entry's value.
			int selection = 0;
			for (int i=0; i < videoPurchaseStateValues.length; i++) {	
				if (itemIdVideo.equalsIgnoreCase(videoPurchaseStateValues[i])) {
					selection = i;
					break;
				}	
			}	
			videoPurchaseState.setSelection(selection);

			clearMenuExts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes the menu extensions as soon as the button is pressed, not when the
					// screen is saved. The toast reports how many rows were removed.
					int rowsDeleted = ExtensionConfigManager.getInstance().deleteAllExtensions();
					Toast.makeText(PreferencesActivity.this, rowsDeleted + " extensions deleted. Please restart the browser.", Toast.LENGTH_LONG).show();
				}
			});

			String webviewCacheSizeVal = properties.getProperty(WEBVIEW_EXT_CACHE_LIMIT, String.valueOf(Configurations.WEBVIEW_EXT_CACHE_LIMIT));
			webViewCacheSize.setText(webviewCacheSizeVal);

			// The saved flag alone is not enough. The controls stay locked unless the media
			// settings fetched from the comms service are marked as a debug message.
			showStreamingSettings = Boolean.parseBoolean(properties
					.getProperty(SHOW_STREAMING_SETTINGS, "false"));

			mediaSettings = new MediaSettingsMessage();
			mediaSettings.fromList(CommsServiceAdaptor.getMediaSettings());
			if (!mediaSettings.isDebugMsg())
				showStreamingSettings = false;
			streamingSettings.setChecked(showStreamingSettings);

			streamingSettings
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(
						CompoundButton compoundbutton, boolean flag) {
					// Turning the box on loads debug defaults into mediaSettings. Turning it off
					// keeps the current values but locks the controls, and saveChanges later
					// replaces those values with a fresh message.
					showStreamingSettings = flag;

					if (showStreamingSettings) {
						mediaSettings = MediaSettingsMessage
								.getMessageForDebug();
					}

					setMediaSettings();
				}
			});
			// Fills the streaming controls for the initial state; the listener repeats this on
			// each toggle.
			setMediaSettings();

		} catch (Exception ex) {
			// Any failure ends filling at that point and leaves later widgets with their layout
			// values; it is only printed and logged.
			ex.printStackTrace();
			MLog.e("Preferences","Exception in displaying preferences", ex);
		}
	}

	private void setMediaSettings() {
		// Width and sample rate are located with getSelectedIndex. Frame rate divisor and audio
		// channel are two-way choices. Every control is enabled only while showStreamingSettings
		// is set.
		String videoWidth = String.valueOf(mediaSettings.getVideoWidth());
		
		videoResolution.setSelection(getSelectedIndex(
				ResourceMappings.array.video_resolution_width, videoWidth));
		videoResolution.setEnabled(showStreamingSettings);

		// Divisor 2 selects position 0 and any other value selects position 1. saveChanges writes
		// position + 2, so a divisor of 3 survives a round trip, while 4, for example, would be
		// saved as 3.
		if (mediaSettings.getVideoFrameRateDivisor() == 2)
			videoFrameRateDivisor.setSelection(0);
		else
			videoFrameRateDivisor.setSelection(1);
		videoFrameRateDivisor.setEnabled(showStreamingSettings);

		int videoBitRate = mediaSettings.getVideoBitRate();
		this.videoBitRate.setText("" + videoBitRate);
		this.videoBitRate.setEnabled(showStreamingSettings);

		String audioSampleRate = String.valueOf(mediaSettings.getAudioSampleRate());
		this.audioSampleRate.setSelection(getSelectedIndex(
				ResourceMappings.array.audio_sample_rate, audioSampleRate));
		this.audioSampleRate.setEnabled(showStreamingSettings);

		short audioChannel = mediaSettings.getAudioChannel();
		// Channel 1 selects position 0 and anything else selects position 1. Saving writes
		// position + 1, giving 1 or 2.
		if (audioChannel == 1)
			this.audioChannel.setSelection(0);
		else
			this.audioChannel.setSelection(1);
		this.audioChannel.setEnabled(showStreamingSettings);

	}

	/**
	 * Returns the index of the first entry that starts with value, or 0 when none does. For
	 * example, with entries 320 and 640 and value 640 the result is 1. The test is a prefix match,
	 * not equality.
	 */
	private int getSelectedIndex(int arrayId, String value) {
		int selectedIndex = 0;
		String[] array = getResources().getStringArray(arrayId);

		for (int index = 0; index < array.length; index++) {
			if (array[index].startsWith(value)) {
				selectedIndex = index;
				break;
			}
		}

		return selectedIndex;
	}

	private void saveChanges() {
		// Each widget value is trimmed, stored in properties and, for most keys, pushed at once
		// into a static setter, some reached by reflection. A parse failure in a numeric field
		// throws into the outer catch and skips every later step. Settings already pushed stay
		// applied, but the file is not written.
		try {
			
			// The stored server IP has no port; the port is appended only for the comms service
			// further down.
			String serverip = serverIp.getEditableText().toString().trim();
			properties.setProperty(SERVER_IP, serverip);
			String catalogurl = catalogUrl.getEditableText().toString().trim();
			properties.setProperty(CATALOG_URL, catalogurl);
			CatalogService.setCatalogURL(catalogurl);

			String augstoreurl = augStoreUrl.getEditableText().toString().trim();
			properties.setProperty(AUGSTORE_URL, augstoreurl);
			CatalogService.setAugStoreURL(augstoreurl);

			String entitiesurl = entitiesUrl.getEditableText().toString().trim();
			properties.setProperty(ENTITIES_URL, entitiesurl);
			CatalogService.setEntitiesURL(entitiesurl);

			String exploreurl = exploreUrl.getEditableText().toString().trim();
			properties.setProperty(EXPLORE_URL, exploreurl);
			CatalogService.setExploreURL(exploreurl);

			String toolbarurl = toolbarUrl.getEditableText().toString().trim();
			properties.setProperty(TOOLBAR_URL, toolbarurl);

			String accessurl = accessControlUrl.getEditableText().toString()
					.trim();
			properties.setProperty(ACCESSCONTROL_URL, accessurl);

			// The access control class is reached by reflection at run time. If that lookup or
			// call fails, the trace is printed and the URL is still saved to the file.
			try {
				Class<?> cls = Class
						.forName("com.ralrara.browser.core.AccessControl");
				Method meth = cls.getMethod("setAccessControlUrl",
						String.class);
				meth.invoke(null, accessurl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String starturl = startUrl.getEditableText().toString().trim();

			// A trailing slash is added when missing, so a URL ending in /home is stored and
			// applied as /home/.
			if (!starturl.endsWith("/"))
				starturl += "/";
			properties.setProperty(START_URL, starturl);

			try {
				Class<?> cls = Class
						.forName("com.ralrara.browser.core.Constants");
				Method meth = cls.getMethod("setStartUrl", String.class);
				meth.invoke(null, starturl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The port comes from the file under the CONTROLSOCKET_PORT key, not from a widget,
			// with 4243 when the key is missing. A host entered as myhost is passed on as
			// myhost:4243.
			String port = properties.getProperty("CONTROLSOCKET_PORT", "4243");
			serverip += ":" + port;
			System.out.println("Server IP set to:" + serverip);
			CommsServiceAdaptor.setServerIP(serverip);
			properties.setProperty(ACCESS_CHECK_ENABLED,
					accessControlEnabled.isChecked() ? "true" : "false");

			try {
				Class<?> cls = Class.forName("com.ralrara.browser.core.AccessControl");
				Method meth = cls.getMethod("setEnabled", boolean.class);
				meth.invoke(null, accessControlEnabled.isChecked());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			properties.setProperty(PREBUFFERING, prebuffering.isChecked() ? "true" : "false");
			CommsServiceAdaptor.setPreBufferingEnabled(prebuffering.isChecked());

			properties.setProperty(VERIZON_UI_ENABLED, verizonUI.isChecked() ? "true" : "false");
			MenuExtensionAdapter.setVerizonUiEnabled(verizonUI.isChecked());

			properties.setProperty(LOGGING_ENABLED, logging.isChecked() ? "true" : "false");
			MLog.setGlobalEnabled(logging.isChecked());
			CommsServiceAdaptor.setLoggingEnabled(logging.isChecked());

			properties.setProperty(UNCLE_SERVER_LOG_ENABLED, uncleServerLogging.isChecked() ? "true" : "false");

			String uncleServerIPVal = null;
			// The name is stored and passed on only while remote logging is checked. Otherwise
			// null is passed, and the previously saved name stays in the file.
			if (uncleServerLogging.isChecked()) {
				uncleServerIPVal = uncleServerIp.getEditableText().toString().trim();
				properties.setProperty(UNCLESERVERNAME, uncleServerIPVal);
			}

			CommsServiceAdaptor.setRemoteLoggingEnabled(uncleServerLogging.isChecked(), uncleServerIPVal);

			properties.setProperty(CATALOG_ON_DEMAND_ENABLED, onDemandCatalog.isChecked() ? "true" : "false");
			CatalogService.setCatalogOnDemandEnable(onDemandCatalog.isChecked());

			properties.setProperty(FLURRY_ON, flurry.isChecked() ? "true" : "false");
			FlurryHelper.setEnabled(flurry.isChecked());

			properties.setProperty(SERVER_SIDE_ANALYTICS_ENABLED, serverSideAnalyticsEnabled.isChecked() ? "true" : "false");
			SessionManager.setEnable(serverSideAnalyticsEnabled.isChecked());

			// Parsed as a long. Empty or non-numeric text throws here, before the file is written.
			long catalogReqDelay = Long.parseLong(catalogRequestDelay.getEditableText().toString().trim());
			properties.setProperty(CATALOG_REQUEST_DELAY, String.valueOf(catalogReqDelay));
			CatalogService.setCatalogRequestDelay(catalogReqDelay);

			properties.setProperty(INSTANT_CATALOG_RESULT_DISPLAY, instantCatalogResultDisplay.isChecked() ? "true" : "false");
			// The checkbox means instant display, so the popup delay setter receives its negation.
			MenuBar.setDelayPopup(!instantCatalogResultDisplay.isChecked());
			
			// Maps the spinner position back to the values array, so the stored ID uses that
			// array's exact text.
			String itemId = videoPurchaseStateValues[videoPurchaseState.getSelectedItemPosition()];
			properties.setProperty(ITEM_ID_VIDEO, itemId);
			VideoExt.setItemIdVideo(itemId);

			int webViewCachSizeVal = Integer.parseInt(webViewCacheSize.getEditableText().toString().trim());
			properties.setProperty(WEBVIEW_EXT_CACHE_LIMIT, String.valueOf(webViewCachSizeVal));
			// Written straight into the static field, so code that reads it after this point sees
			// the new limit.
			Configurations.WEBVIEW_EXT_CACHE_LIMIT = webViewCachSizeVal;

			long interVideoPlaybackTimeoutVal = Long.parseLong(interVideoPlaybackTimeout.getEditableText().toString().trim());
			properties.setProperty(INTER_VIDEO_PLAYBACK_TIMEOUT, String.valueOf(interVideoPlaybackTimeoutVal));
			CommsServiceAdaptor.setInterVideoPlaybackTimeout(interVideoPlaybackTimeoutVal);

			properties.setProperty(SERVER_UA, serverUA.getSelectedItem().toString());

			properties.setProperty(SHOW_STREAMING_SETTINGS,	showStreamingSettings ? "true" : "false");

			// Reached only after every field above has parsed. The stream is closed even if store
			// throws.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				properties.store(fos, "");
			} finally {
				fos.close();
			}
			// Runs after the file is written, so a parse failure here leaves the file saved but
			// the media settings unsent.
			if (showStreamingSettings) {
				String[] widthArray = getResources().getStringArray(
						ResourceMappings.array.video_resolution_width);
				// Width and height come from two parallel arrays read at the same spinner
				// position.
				int videoWidth = Integer
						.parseInt(widthArray[videoResolution
						                     .getSelectedItemPosition()]);
				mediaSettings.setVideoWidth(videoWidth);

				String[] heightArray = getResources().getStringArray(
						ResourceMappings.array.video_resolution_height);
				int videoHeight = Integer.parseInt(heightArray[videoResolution
				                                               .getSelectedItemPosition()]);
				mediaSettings.setVideoHeight(videoHeight);

				mediaSettings
				.setVideoFrameRateDivisor((short) (videoFrameRateDivisor
						.getSelectedItemPosition() + 2));

				// Bit rate is free text and is parsed as an int.
				mediaSettings.setVideoBitRate(Integer
						.parseInt(videoBitRate.getEditableText().toString()));

				mediaSettings.setAudioSampleRate(Integer
						.parseInt(audioSampleRate.getSelectedItem().toString()));
				mediaSettings.setAudioChannel((short) (audioChannel
						.getSelectedItemPosition() + 1));

				// Marking the message as debug lets the next visit show these controls unlocked,
				// because setValues checks isDebugMsg.
				mediaSettings.setDebugMsg(true);

				CommsServiceAdaptor.setMediaSettings(mediaSettings.toList());
			} else {
				// With streaming settings off, a fresh message with its own defaults is sent,
				// replacing any earlier debug values.
				mediaSettings = new MediaSettingsMessage();
				CommsServiceAdaptor.setMediaSettings(mediaSettings.toList());
			}

			Log.i("prefs", "prefs saved");

		} catch (Exception ex) {
			ex.printStackTrace();
			MLog.e("Preferences","Exception in saving preferences", ex);
		}
	}

	/**
	 * Runs saveChanges before reporting RESULT_OK. A failed save is only logged, so the result is
	 * OK either way.
	 */
	@Override
	protected void onDestroy() {
		// Settings are saved on every destroy, whether or not anything changed.
		saveChanges();
		setResult(RESULT_OK);
		super.onDestroy();
	}
}
