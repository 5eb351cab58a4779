/*
 * Callbacks a panel receives when the user logs in or out.
 */
package com.ralrara.browser.toolbar;

public interface FbEventListener {
	public void onLogin(String pageUrl);
	public void onLogOut();
}
