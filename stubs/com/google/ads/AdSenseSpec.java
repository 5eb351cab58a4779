/*
 * Stand-in for the old Google AdSense for Mobile Apps SDK's com.google.ads.AdSenseSpec (not
 * served by any registry): the ad request's settings, set fluently. Nothing is requested with it.
 */
package com.google.ads;

public class AdSenseSpec {

	public enum AdType {
		TEXT, IMAGE, TEXT_IMAGE
	}

	private final String clientId;
	private String companyName;
	private String appName;
	private String channel;
	private AdType adType = AdType.TEXT;
	private String keywords;
	private boolean adTestEnabled;

	public AdSenseSpec(String clientId) {
		this.clientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) {
		this.companyName = companyName;
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		this.channel = channel;
		return this;
	}

	public AdSenseSpec setAdType(AdType adType) {
		this.adType = adType;
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		this.keywords = keywords;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		this.adTestEnabled = adTestEnabled;
		return this;
	}

	public String getKeywords() {
		return keywords;
	}
}
