/*
 * Holds the browser's server endpoints in static fields that start from ConfigConsts and Constants
 * values and can be replaced at run time through setters. setStartUrl derives the Facebook, video
 * and trends result URLs from the start URL. Each of those three setters also writes its URL plus
 * a trailing "?" into a fixed slot of Constants.SERP_CATEGORY_URLS, so the shared array follows
 * the fields. Until setStartUrl or a SERP setter runs, the three SERP getters return null, even
 * though startUrl already has a value.
 */
package com.ralrara.browser.core;

public class CommsConfigManager {
    private static String serverIp = ConfigConsts.SERVER_IP;
    private static String controlSocketPort = ConfigConsts.CONTROLSOCKET_PORT;
    private static String catalogURL = ConfigConsts.CATALOG_URL;
    private static String augStoreURL = ConfigConsts.AUGSTORE_URL;
    private static String entitiesURL = ConfigConsts.ENTITIES_URL;
    private static String exploreURL = ConfigConsts.EXPLORE_URL;
    private static String uncleServerUrl;
    private static String trendsSerpUrl;
    private static String videoSerpUrl;
    private static String facebookSerpUrl;
    private static String startUrl = Constants.START_URL;

    public static void init() {
    }

    public static void setStartUrl(String url) {
            startUrl = url;
            setFacebookSerpUrl(startUrl + "s/facebook");
            setVideoSerpUrl(startUrl + "s/video");
            setTrendsSerpUrl(startUrl + "s/trends");

    }

    public static String getStartUrl() {
        return startUrl;
    }

    public static String getAugStoreURL() {
        return augStoreURL;
    }

    public static void setAugStoreURL(final String url) {
        augStoreURL = url;
    }

    public static String getCatalogURL() {
        return catalogURL;
    }

    public static void setCatalogURL(final String url) {
        catalogURL = url;
    }

    public static String getEntitiesURL() {
        return entitiesURL;
    }

    public static void setEntitiesURL(final String url) {
        entitiesURL = url;
    }

    public static String getExploreURL() {
        return exploreURL;
    }

    public static void setExploreURL(final String url) {
        exploreURL = url;
    }

    public static String getServerIp() {
        return serverIp;
    }

    public static void setServerIp(final String ip) {
        serverIp = ip;
    }

    public static String getControlSocketPort() {
        return controlSocketPort;
    }

    public static void setControlSocketPort(final String port) {
        controlSocketPort = port;
    }

    public static String getFacebookSerpUrl() {
        return facebookSerpUrl;
    }

    /**
     * Slot 1 of Constants.SERP_CATEGORY_URLS is the Facebook entry, video uses 2 and trends 3, so
     * the array must have at least four entries.
     */
    public static void setFacebookSerpUrl(String url) {
        facebookSerpUrl = url;
        Constants.SERP_CATEGORY_URLS[1] = facebookSerpUrl + "?";
    }

    public static String getTrendsSerpUrl() {
        return trendsSerpUrl;
    }

    public static void setTrendsSerpUrl(String url) {
        trendsSerpUrl = url;
        Constants.SERP_CATEGORY_URLS[3] = trendsSerpUrl + "?";
    }

    public static String getVideoSerpUrl() {
        return videoSerpUrl;
    }

    public static void setVideoSerpUrl(String url) {
        videoSerpUrl = url;
        Constants.SERP_CATEGORY_URLS[2] = videoSerpUrl + "?";
    }
}
