package com.ralrara.browser.core;

import android.content.Context;
import android.os.StatFs;
import android.webkit.WebStorage;

import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebStorageListener;

import java.io.File;

/**
 * Decides how much the pages' web storage (databases and the application cache together) may
 * take. The whole budget is a quarter of the space web storage could use when the browser starts:
 * the free disk space plus what the application cache already holds. A request is granted only
 * when it fits in what is left of that budget and on the disk as it is now; otherwise the quota
 * stays as it was.
 */
public class WebStorageSizeManager implements WebStorageListener {
	private static final String TAG = WebStorageSizeManager.class.getName();

	/** An origin that already has a quota grows by at least this much at a time. */
	public static final long QUOTA_INCREASE_STEP = 1024 * 1024;

	private final StatFsDiskInfo diskInfo;
	private final long globalLimit;
	private long appCacheMaxSize;

	public WebStorageSizeManager(Context context, StatFsDiskInfo diskInfo, WebKitAppCacheInfo appCacheInfo) {
		this.diskInfo = diskInfo;
		long appCacheSize = appCacheInfo.getAppCacheSizeBytes();
		globalLimit = (diskInfo.getFreeSpaceSizeBytes() + appCacheSize) / 4;
		appCacheMaxSize = appCacheSize;
		MLog.i(TAG, "web storage limit ", globalLimit);
	}

	private long getRemaining(long totalUsedQuota) {
		return Math.min(globalLimit - totalUsedQuota, diskInfo.getFreeSpaceSizeBytes());
	}

	/**
	 * A new database (currentQuota 0) gets its estimated size; an existing one grows to its
	 * estimated size, and by at least QUOTA_INCREASE_STEP.
	 */
	@Override
	public void onExceededDatabaseQuota(String sourceUrl, String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		long newQuota = currentQuota == 0 ? estimatedSize
				: currentQuota + Math.max(QUOTA_INCREASE_STEP, estimatedSize - currentQuota);
		if (newQuota - currentQuota > getRemaining(totalUsedQuota)) {
			MLog.i(TAG, "quota refused for ", sourceUrl, ": ", newQuota);
			newQuota = currentQuota;
		}
		quotaUpdater.updateQuota(newQuota);
	}

	/** The application cache grows by the space needed plus one step, or not at all (0). */
	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		long growth = spaceNeeded + QUOTA_INCREASE_STEP;
		if (growth > getRemaining(totalUsedQuota)) {
			MLog.i(TAG, "app cache growth refused: ", spaceNeeded);
			quotaUpdater.updateQuota(0);
			return;
		}
		appCacheMaxSize += growth;
		quotaUpdater.updateQuota(appCacheMaxSize);
	}

	/** Free space of the file system that holds path. */
	public static class StatFsDiskInfo {
		private final String path;

		public StatFsDiskInfo(String path) {
			this.path = path;
		}

		public long getFreeSpaceSizeBytes() {
			StatFs fs = new StatFs(path);
			return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
		}
	}

	/** Size of the WebView's application cache database in the directory path. */
	public static class WebKitAppCacheInfo {
		private static final String APP_CACHE_FILE = "ApplicationCache.db";
		private final String path;

		public WebKitAppCacheInfo(String path) {
			this.path = path;
		}

		public long getAppCacheSizeBytes() {
			return new File(path, APP_CACHE_FILE).length();
		}
	}
}
