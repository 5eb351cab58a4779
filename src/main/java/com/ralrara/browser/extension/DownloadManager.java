/*
 * Loads bitmaps from HTTP URLs or app assets on a single daemon worker thread and hands each
 * result back through a Handler on the thread that called initialize. A static singleton made by
 * initialize backs all static entry points, so initialize must run first. Tasks go into a FIFO
 * list guarded by its own monitor. The worker blocks on that list, decodes each bitmap, requeues
 * failures up to MAX_TRIES times, optionally stores the result in an in-memory map keyed by URL,
 * and posts the task to the Handler, which calls the listener. file: URLs skip the queue and load
 * on the caller's thread.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.ralrara.browser.utils.MLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadManager
	implements Runnable
{
	
	
	static final String TAG = "DLoader";
	static final int MSG_ONE = 1;
	/**
	 * Counts retries after the first try, so a failing URL is tried four times in all (attempts 0,
	 * 1 and 2 requeue, then 3 gives up).
	 */
	static final int MAX_TRIES = 3;

	public interface DownloadListener{
		public void onDownloadResult(Object result);
	}
	
	/**
	 * One request; the worker fills result, and attempts counts how often the task was requeued.
	 */
	static class DownloadTask{
		DownloadListener client;
		String url;
		int width;
		int height;
		boolean withCache;
		Object result;
		int attempts;
	}
	
	private static DownloadManager mInstance;
	
	private Thread worker;
	private ArrayList<DownloadTask> queue;
	/**
	 * URLs from non-recyclable requests; clearImageCache keeps their bitmaps.
	 */
	private HashSet<String> mExcluded;
	/**
	 * Maps URL to bitmap; writes and clears lock on the map itself.
	 */
	private HashMap<String, Bitmap> mCache;
	private AssetManager mAssets;
	private Handler mHandler;
	private boolean canceled;
	
	public static void clearCache(boolean checkExcludeList){
		MLog.i(TAG, "clear cache, check recyclable: ", checkExcludeList);
		mInstance.clearImageCache(checkExcludeList);
	}
	
	public static void clearFromCache(String resid) {
		mInstance.removeImageFromCache(resid);
	}
	
	public static Bitmap getResourceBitmap(String resid, int width, int height, boolean withCache){
		return mInstance.getResourceBitmapInternal(resid, width, height, withCache);
	}
	
	public static InputStream getResourceStream(String resid) throws IOException{
		return mInstance.getResourceStreamInternal(resid);
	}
	
	public static void addTask(String url, boolean cached, DownloadListener client){
		mInstance.addTaskInternal(url, -1, -1, cached, true, client);
	}
	
	public static void addTask(String url, int width, int height, boolean cached, DownloadListener client){
		mInstance.addTaskInternal(url, width, height, cached, true, client);
	}
	
	public static void addTask(String url, int width, int height, boolean cached, boolean recyclable, DownloadListener client){
		mInstance.addTaskInternal(url, width, height, cached, recyclable, client);
	}
	
	private DownloadManager(Context ctx){
		MLog.disable(TAG);
		canceled = false;
		queue = new ArrayList<DownloadTask>(13);
		mExcluded = new HashSet<String>(13);
		mCache = new HashMap<String, Bitmap>(13);
		mAssets = ctx.getAssets();
		// Created on the thread running the constructor, so listeners are called on that thread,
		// which must have a Looper.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(msg.what == MSG_ONE){
					DownloadTask task = (DownloadTask)msg.obj;
					// The result is null when every attempt failed; listeners receive it as it is.
					task.client.onDownloadResult(task.result);
				}
			}
		};
		worker = new Thread(this);
		// A daemon thread does not keep the process alive on its own.
		worker.setDaemon(true);
		worker.start();
	}
		
	
	/**
	 * Clear the image cache
	 * @param checkExcludeList when true, every cached bitmap that is not on
	 * 		the exclude list is recycled and removed; when false nothing is removed
	 */
	public void clearImageCache(boolean checkExcludeList){
		synchronized(mCache){
			// Ids are collected first and removed after the loop, because removing from the map
			// while iterating its keySet would throw ConcurrentModificationException.
			HashSet<String> clearlist = new HashSet<String>();
			for(String id : mCache.keySet()){
				if(checkExcludeList){
					if(!mExcluded.contains(id)){
						Bitmap bm = mCache.get(id);
						if(bm != null) bm.recycle();
						clearlist.add(id);
					}else{
						MLog.i(TAG, "cache resource ", id, " is excluded");
					}
				}
			}
			for(String id : clearlist) mCache.remove(id);
		}
	}
	
	public void removeImageFromCache(String resid){
		synchronized(mCache){
			Bitmap bm = mCache.get(resid);
			// Recycled before removal, so that bitmap must no longer be drawn anywhere.
			if(bm != null) bm.recycle();
			mCache.remove(resid);
		}
	}
	
	public void addToCache(String id, Bitmap bm){
		synchronized(mCache){
			// A null bitmap is ignored and leaves any existing entry in place.
			if(bm != null) mCache.put(id, bm);
		}
	}

	private void addTaskInternal(String url, int width, int height, boolean cached, boolean recyclable, DownloadListener client){
		// file: URLs are decoded right away on the calling thread, and the listener runs before
		// addTask returns; url must be non-null, or startsWith throws.
		if(url.startsWith("file:")){
			client.onDownloadResult(getResourceBitmap(url, width, height, cached));
		}else{
			DownloadTask task = new DownloadTask();
			task.url = url;
			task.width = width;
			task.height = height;
			task.withCache = cached;
			task.client = client;
			addTaskInternal(task);
			// The exclusion is keyed by url, the same key the cache uses.
			if(!recyclable) mExcluded.add(url);
		}
	}
	
	private void addTaskInternal(DownloadTask task){
		synchronized(queue){
			queue.add(task);
			// Wakes the worker waiting in run.
			queue.notifyAll();
		}
	}
	
	private void handleTask(DownloadTask task){
		if(task.url != null){
			task.result = getResourceBitmap(task.url, task.width, task.height, task.withCache);
			if(task.result == null && task.attempts < MAX_TRIES){
				task.attempts++;
				// Requeued at the tail, so other pending tasks run first; there is no delay
				// between tries.
				addTaskInternal(task);
			}else{
				if(task.result == null){
					MLog.i(TAG, "giving up after ", MAX_TRIES, " attempts");
				}
				if(task.withCache){
					synchronized(mCache){
						// A failed result stores null under its URL; a later cached lookup then
						// gets null and downloads again.
						mCache.put(task.url, (Bitmap)task.result);
					}
				}
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ONE, task));
			}
		}
	}
	
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		while(!canceled){
			DownloadTask currentTask = null;
			synchronized(queue){
				// The loop repeats the wait after any wakeup that finds the queue still empty, and
				// a caught interrupt also returns to waiting.
				while(queue.size() == 0) {
					try {
						MLog.i(TAG, "nothing in queue, about to wait");
						queue.wait();
					} catch (InterruptedException e) {
					}
				}
				MLog.i(TAG, "resume work on task");
				// Takes the oldest task first.
				currentTask = queue.remove(0);
			}
			// Runs outside the queue lock, so new tasks can be added during a download.
			handleTask(currentTask);
		}
	}
	
	private Bitmap getResourceBitmapInternal(String resid, int width, int height, boolean withCache){
		MLog.i(TAG, "loading image ", resid, " w/h: ", width, "/", height);
		Bitmap res = null;
		if(withCache) res = mCache.get(resid);
		if(res == null){
			MLog.i(TAG, "not withCache, downloading");
			try {
				InputStream is = getResourceStreamInternal(resid);
				if(is != null){
					BufferedInputStream in = new BufferedInputStream(is, Constants.BUFFER_SIZE);
					int count;
					byte data[] = new byte[1024];
					// The whole body is read into memory, then decoded from the byte array, so the
					// decoder never reads from the network stream directly.
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					BufferedOutputStream out = new BufferedOutputStream(dataStream, Constants.BUFFER_SIZE);
					try{
					// The loop stops when read returns -1 at end of stream, and also on 0.
					while((count = in.read(data, 0, 1024)) > 0 ){
						out.write(data, 0, count);
					}
					}finally{
						is.close();
					}
					out.flush();
					data = dataStream.toByteArray();
					
					// decodeByteArray returns null for data it cannot decode, and handleTask
					// counts that as a failed attempt.
					res = BitmapFactory.decodeByteArray(data, 0, data.length);
					
					BitmapFactory.Options opts = new BitmapFactory.Options();
					
					is.close();
					MLog.i(TAG, "retrieved image ", resid, " result: ", res);
				}
			} catch (IOException ioe) {
				MLog.e(TAG, "error reading bitmap file: ", ioe);
			} catch (OutOfMemoryError e){
				MLog.e(TAG, "out of memory, dropping image");
			}
		}
		return res;
	}
	
	
	private Bitmap getResourceBitmapInternalOld(String resid, int width, int height, boolean withCache){
		MLog.i(TAG, "loading image ", resid, " w/h: ", width, "/", height);
		Bitmap res = null;
		if(withCache) res = mCache.get(resid);
		if(res == null){
			MLog.i(TAG, "not withCache, downloading");
			try {
				InputStream is = getResourceStreamInternal(resid);
				if(is != null){
					BitmapFactory.Options opts = new BitmapFactory.Options();
					res = BitmapFactory.decodeStream(is, null, opts);
					is.close();
					MLog.i(TAG, "retrieved image ", resid, " result: ", res);
				}
			} catch (IOException ioe) {
				MLog.e(TAG, "error reading bitmap file: ", ioe);
			} catch (OutOfMemoryError e){
				MLog.e(TAG, "out of memory, dropping image");
			}
		}
		return res;
	}
	
	public InputStream getResourceStreamInternal(String resid) throws IOException{
		InputStream in = null;
		if(resid != null){
			// Only the prefix is checked, so https URLs take this branch too.
			if(resid.startsWith("http")){
				in = getStream(resid);
			}else if(resid.startsWith("file")){
				MLog.i(TAG, "loading asset ", resid);
				// strip the "file://" prefix to get the asset path
				String s = resid.substring(7);
				in = mAssets.open(s);
				MLog.i(TAG, "retrieved asset: ", s, " result: ", in);
			}
		}
		// Null for a null id or any other scheme, which leads to a null bitmap later.
		return in;
	}

	private InputStream getStream(String url) {
		// Sets the priority of the calling thread, which is the worker thread for queued tasks.
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		try {
		    final DefaultHttpClient client = new DefaultHttpClient();
		    HttpGet get = new HttpGet(url);
		    HttpResponse response = client.execute(get);
		    int rcode = response.getStatusLine().getStatusCode();
		    MLog.i(TAG, "dl response code: " + response.getStatusLine().getStatusCode());
		    if(rcode >= 200 && rcode < 300){
			    long length =  response.getEntity().getContentLength();
			    MLog.i(TAG, "c length: " + length);
			    MLog.i(TAG, "done downloading");
			    // The returned stream shuts down the client's connection manager when closed, so
			    // callers must close it.
			    return new FilterInputStream(response.getEntity().getContent()){
			    	@Override
			    	public void close() throws IOException{
			    		try{
			    			super.close();
			    		}finally{
			    			client.getConnectionManager().shutdown();
			    		}
			    	}
			    };
		    }else{
		    	MLog.e(TAG, "server responded with error code: " + rcode);
		    	// A non-2xx status releases the client and returns null.
		    	client.getConnectionManager().shutdown();
		    }
		} catch (MalformedURLException e) {
			MLog.e(TAG, "bad url: " + url);
		    e.printStackTrace();
		} catch (IOException e) {
			MLog.e(TAG, "IO error");
		    e.printStackTrace();
		}  catch (Exception ex) {
			MLog.e(TAG, "download error");
			MLog.e(TAG, "download error: " + ex);
		}
		return null;
	}

	/**
	 * Each call starts a new worker thread and points every static method at the new instance.
	 */
	public static void initialize(Context ctx){
		mInstance = new DownloadManager(ctx);
	}

	
}
