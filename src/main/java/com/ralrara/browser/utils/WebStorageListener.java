/*
 * Callback for WebView storage limits: database quota exceeded and app cache maximum reached, each
 * with a QuotaUpdater to report the new quota.
 */
package com.ralrara.browser.utils;

import android.webkit.WebStorage;

public interface WebStorageListener {

    public void onExceededDatabaseQuota(String sourceUrl, String databaseIdentifier,
	            long currentQuota, long estimatedSize, long totalUsedQuota,
	            WebStorage.QuotaUpdater quotaUpdater);     

        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater);
}
