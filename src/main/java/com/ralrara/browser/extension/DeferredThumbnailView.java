/*
 * Thumbnail view that remembers the last URL it was asked to download. On its first draw, it
 * schedules one more download of that URL after RELOAD_TIMEOUT milliseconds. The handler is
 * created only once, so later draws queue no further reloads.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.ralrara.browser.utils.MLog;

/**
 * A {@link ThumbnailView} which, after it is first drawn, retries
 * loading its thumbnail once after {@link #RELOAD_TIMEOUT} milliseconds.
 */
public class DeferredThumbnailView extends ThumbnailView {
	
	/// Tag
	static final String TAG = "DefThumb";
	
	/// Delay in milliseconds before the thumbnail is reloaded.
	static final int RELOAD_TIMEOUT = 7000;
	
	String mThumbURL;
	Handler mHandler;

	public DeferredThumbnailView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public DeferredThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DeferredThumbnailView(Context context)
	{
		super(context);
		init();
	}
	
	private void init()
	{	
		MLog.enable(TAG);
		setUseSpinner(true);
	}

	@Override
	public void setUseSpinner(boolean spin) {
		super.setUseSpinner(spin);
	}
	
	private void reloadThumb()
	{
		// Goes straight to the parent's startDownload, skipping the override, which would only
		// store the same URL again.
		super.startDownload(mThumbURL);
	}

	@Override
	protected void startDownload(String url){
		mThumbURL = url;
		super.startDownload(url);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		if(mHandler == null){
			mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg)
				{
					MLog.i(TAG, "reloading thumb ", mThumbURL);
					reloadThumb();
				}
			};
			// handleMessage ignores the message code, so any message sent to this handler triggers
			// a reload.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(101), RELOAD_TIMEOUT);
		}
	}
}
