/*
 * Callback run after a newly added video plugin passes validation.
 */
package com.ralrara.browser.license.video;

public interface PluginInstallCallback {

	public void onInstall();
}
