/*
 * Static coordinator for licensing through a separate video plugin package. validate checks
 * whether that package is installed, then either binds its license service or starts listening for
 * package add and remove broadcasts. Binding leads to onServiceConnected here, which asks the
 * service to validate; the verdict comes back through LVServiceCallbackHandler to
 * validationSucceed or a failure method. All state lives in static fields, and validate must run
 * first because it stores the ContextWrapper that binding and receiver registration use.
 */
package com.ralrara.browser.license.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralrara.browser.utils.MLog;
import com.ralrara.comms.SessionManager;

public class VideoPluginLicenseValidator {

	private static final String VIDEO_PLUGIN_PACKAGE = "com.ralrara.browser.license.video";
	private static String TAG = VideoPluginLicenseValidator.class.getName();

	private static LVServiceConnection serviceConnection;
	private static ContextWrapper contextWrapper;

	private static BroadcastReceiver mPackageInstallationReceiver;

	private static boolean hasValidLicense = false;
	/**
	 * Set only by a PACKAGE_ADDED broadcast for the plugin, so onInstall fires only for a plugin
	 * added while observation was active, not for one already present when validate ran.
	 */
	private static boolean validPluginInstalled = false;

	public static void validate(ContextWrapper cntxt, PluginInstallCallback pluginInstallCallback) {

		MLog.enable(TAG);
		contextWrapper = cntxt;
		installCallback = pluginInstallCallback;

		boolean pluginIntalled = false;
		PackageInfo pInfo;
		try {
			// An absent package makes getPackageInfo throw NameNotFoundException, which leaves
			// pluginIntalled false.
			pInfo = contextWrapper.getPackageManager().getPackageInfo(VIDEO_PLUGIN_PACKAGE, 0);
			if (pInfo != null) {
				pluginIntalled = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// intentionally ignored
		}

		MLog.i(TAG, "Video plugin installed: ", pluginIntalled);
		if (pluginIntalled) {
			startService();
		} else {
			observerPluginInstall();
		}
	}

	private static PluginInstallCallback installCallback;

	public static LVServiceCallbackHandler getServiceCallbackHandler() {
		return serviceConnection.getServiceCallbackHandler();
	}

	/**
	 * Reached from LVServiceConnection once its proxy is set; any failure here, including a remote
	 * one, is only logged.
	 */
	public static void onServiceConnected() {
		try {
			serviceConnection.getService().validate();
		} catch (Exception e) {
			MLog.e(TAG, "Exception in validate", e);
		}
	}

	public static void unbindLVService(ContextWrapper cntxt) {
		try {
			cntxt.unbindService(serviceConnection);
		} catch (Exception e) {
			MLog.e(TAG, "Exception in unbinding LV service", e);
		}
	}

	private static void startService() {
		// setPackage makes the intent explicit, so only the plugin package can answer this action.
		Intent commsServiceIntent = new Intent("com.ralrara.browser.license.video.LV_SERVICE");
		commsServiceIntent.setPackage(VIDEO_PLUGIN_PACKAGE);
		serviceConnection = new LVServiceConnection();
		contextWrapper.bindService(commsServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public static void stopService() {
		try {
			serviceConnection.getService().stop();
		} catch (Exception e) {
			MLog.e(TAG, "Exception in stopping LV service", e);
		}
	}

	public static void exit(ContextWrapper cntxt) {
		removePackageInstallObserver();
		if (serviceConnection != null) {
			// Unbinding happens first; the exit call still goes through the proxy kept in the
			// connection.
			unbindLVService(cntxt);
			try {
				serviceConnection.getService().exit();
			} catch (Exception e) {
				MLog.e(TAG, "Exit failed", e);
			}
		}
	}

	public static void validationSucceed() {
		hasValidLicense = true;
		SessionManager.getInstance().setPaid(true);
		// Success ends package observation, since no further install has to be awaited.
		removePackageInstallObserver();
		if (validPluginInstalled && installCallback != null) {
			installCallback.onInstall();
		}
	}

	public static void validationFailedWithError(String errorCode) {
		// Both failure paths clear the install flag and go back to watching for the plugin to be
		// added.
		validPluginInstalled = false;
		observerPluginInstall();
	}

	public static void validationFailed() {
		validPluginInstalled = false;
		observerPluginInstall();
	}

	private static void observerPluginInstall() {
		// The null check keeps a second receiver from being registered while one is already
		// active.
		if (mPackageInstallationReceiver == null) {
			MLog.i(TAG, "Observing package install");
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.PACKAGE_ADDED");
			filter.addAction("android.intent.action.PACKAGE_REMOVED");
			filter.addDataScheme("package");

			mPackageInstallationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// For package broadcasts, the scheme-specific part of the data URI is the
					// package name, so only the plugin's own events pass.
					if (intent.getData().getSchemeSpecificPart().equalsIgnoreCase(VIDEO_PLUGIN_PACKAGE)) {
						if (intent.getAction().equalsIgnoreCase("android.intent.action.PACKAGE_ADDED")) {
							MLog.i(TAG, "********* video plugin installed ");
							validPluginInstalled = true;
							startService();
						} else if (intent.getAction().equalsIgnoreCase("android.intent.action.PACKAGE_REMOVED")) {
							MLog.i(TAG, "********* video plugin removed");
							unbindLVService(contextWrapper);
						}
					}
				}
			};
			contextWrapper.registerReceiver(mPackageInstallationReceiver, filter);
		}
	}

	private static void removePackageInstallObserver() {
		try {
			if (mPackageInstallationReceiver != null) {
				contextWrapper.unregisterReceiver(mPackageInstallationReceiver);
			}
			// Reached only if unregistering did not throw, after which observerPluginInstall may
			// register a new receiver.
			mPackageInstallationReceiver = null;
		} catch (Exception e) {
			// ignored
		}
	}

	public static boolean hasValidLicense() {
		return hasValidLicense;
	}
}
