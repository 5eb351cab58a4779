/*
 * Process-wide LRU pool of WebViews keyed by string. get() returns the cached view, or creates
 * one, stores it with its listener and reports onCreated. The LinkedHashMap keeps access order, so
 * each lookup makes its key the most recent entry. When a put pushes the size past cacheSize, the
 * least recently used view is reported to its listener's onDestroyed, freed and destroyed. The
 * listener map is kept in step by put, eviction and clear.
 */
package com.ralrara.browser.toolbar;

import android.content.Context;
import android.webkit.WebView;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.utils.MLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebViewPool
{
	private static final String TAG = WebViewPool.class.getName();

	private static final float hashTableLoadFactor = 0.75f;
	/**
	 * Read on every eviction check, so setCacheSize also affects a pool that already exists.
	 */
	private static int cacheSize = ConfigConsts.WEBVIEW_EXT_CACHE_LIMIT;
	private static WebViewPool instance = null;

	private HashMap<String, WebView> cache;
	private HashMap<String, WebViewListener> webViewListeners;

	public interface WebViewListener
	{
		public void onCreated(WebView webView);
		public void onDestroyed(WebView wv);
	}

	@SuppressWarnings("serial")
	private WebViewPool()
	{
		MLog.enable(TAG);
		MLog.i(TAG,"Webview cache size: ", cacheSize);
		// Sized from cacheSize at construction: for example, cacheSize 3 gives ceil(3 / 0.75) + 1
		// = 5.
		int hashTableCapacity = (int) Math.ceil(cacheSize / hashTableLoadFactor) + 1;
		cache = new LinkedHashMap<String, WebView>(hashTableCapacity, hashTableLoadFactor, true)
		{
			@Override 
			protected boolean removeEldestEntry(Map.Entry<String, WebView> eldest)
			{
				// Runs after each insertion. Because the map keeps access order, eldest is the
				// entry accessed least recently.
				boolean remove = size() > cacheSize;

				if (remove)
				{
					String key = eldest.getKey();
					WebView wv = eldest.getValue();
					MLog.i(TAG, "*** Removing entry for " + key);
					WebViewListener listener = webViewListeners.get(key);
					listener.onDestroyed(wv);
					webViewListeners.remove(key);

					// Free the webview's memory, then destroy it
					try {
						Method m = wv.getClass().getMethod("freeMemory",
								(Class[])null);
						if(m != null)
						{
							m.invoke(wv, (Object[])null);
						}
					} catch (Exception e) {
					}
					// The listener is told first, so it still receives a live view.
					wv.destroy();
					System.gc();
				}

				return remove;
			}
		};

		webViewListeners = new HashMap<String, WebViewListener>();
	}

	public synchronized WebView get(String key, Context context, WebViewListener webViewListener)
	{
		MLog.i(TAG, "*** Try to get webview for ", key);

		WebView ret = cache.get(key);
		if (ret == null)
		{
			MLog.i(TAG, "*** Creating new webview for ", key);
			ret = new WebView(context);
			put(key, ret, webViewListener);
			// Runs after put, so any eviction caused by this insertion has already been reported.
			webViewListener.onCreated(ret);
		}
		return ret;
	}

	private synchronized void put(String key, WebView value, WebViewListener webViewListener)
	{
		cache.put(key, value);
		webViewListeners.put(key, webViewListener);		
	}

	public synchronized void clear()
	{
		cache.clear();
		webViewListeners.clear();
	}

	public synchronized int usedEntries()
	{
		return cache.size();
	}

	public synchronized Collection<Map.Entry<String, WebView>> getAll()
	{
		// Returns a snapshot list of the entries, taken while holding the lock.
		return new ArrayList<Map.Entry<String, WebView>>(cache.entrySet());
	}

	public static void setCacheSize(int aWebviewCacheSize)
	{
		cacheSize = aWebviewCacheSize;
	}

	public static int getCacheSize()
	{
		return cacheSize;
	}

	/**
	 * Creates the single pool lazily on the first call.
	 */
	public static WebViewPool getInstance()
	{
		if (instance == null)
		{
			instance = new WebViewPool();
		}
		return instance;
	}
}
