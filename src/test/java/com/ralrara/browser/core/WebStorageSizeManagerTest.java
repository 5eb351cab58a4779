package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new database gets its estimated size while it fits in a quarter of the free space, else none. */
@RunWith(RobolectricTestRunner.class)
public class WebStorageSizeManagerTest
{
	private static final long MB = 1024 * 1024;

	@Test
	public void newDatabaseQuotaGrantedOnlyWithinBudget()
	{
		WebStorageSizeManager.StatFsDiskInfo disk = new WebStorageSizeManager.StatFsDiskInfo("/") {
			@Override
			public long getFreeSpaceSizeBytes() { return 400 * MB; }
		};
		WebStorageSizeManager.WebKitAppCacheInfo appCache = new WebStorageSizeManager.WebKitAppCacheInfo("/") {
			@Override
			public long getAppCacheSizeBytes() { return 0; }
		};
		WebStorageSizeManager manager = new WebStorageSizeManager(RuntimeEnvironment.getApplication(), disk, appCache);
		final long[] quota = new long[1];

		manager.onExceededDatabaseQuota("http://a.test/", "db", 0, 5 * MB, 90 * MB, q -> quota[0] = q);
		assertEquals(5 * MB, quota[0]);

		manager.onExceededDatabaseQuota("http://b.test/", "db", 0, 5 * MB, 98 * MB, q -> quota[0] = q);
		assertEquals(0, quota[0]);
	}
}
