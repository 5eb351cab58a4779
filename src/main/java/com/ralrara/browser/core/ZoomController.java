/*
 * Drives a pair of zoom-in and zoom-out buttons for the activity's current WebView. A click zooms
 * and then re-checks which button may be used. The touch listener adds auto-repeat: on press it
 * performs one click and schedules MSG_CLICK every 500 ms while the finger stays on the same
 * button. Hiding after ZOOMER_TIMEOUT works by posting MSG_HIDE_ZOOM to the activity's handler,
 * and showing, hiding and resetting all remove any pending one. isEnabled is static, so it is
 * shared by all instances, and the constructor clears it when the SDK level is above 6.
 */
package com.ralrara.browser.core;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.MLog;

public class ZoomController
{
	final static long ZOOMER_TIMEOUT = ViewConfiguration.getZoomControlsTimeout();
	final static long ZOOM_DELAY = 500;
	
	final static int MSG_CLICK = 101;
	final static int MSG_HIDE_ZOOM = 801;
	
	final static float MIN_ZOOM = 0.36f;
	final static float MAX_ZOOM = 4.0f;
	static float DEFAULT_MAX_ZOOM_SCALE;
	static float DEFAULT_MIN_ZOOM_SCALE;
	
	private final static String TAG = ZoomController.class.getName();
	
	private static boolean isEnabled = true;
	
	ViewGroup mController;
	ImageButton mZoomIn, mZoomOut;
	Main _main;
	View mDownButton;
	boolean mInside;
	
	private float mMaxZoomScale;
	private float mMinZoomScale;
	
	public ZoomController(Main main, ViewGroup controlview)
	{
		_main = main;
		mController = controlview;
		
	    mZoomOut = (ImageButton)mController.findViewById(R.id.main_zoomout);
	    mZoomIn = (ImageButton)mController.findViewById(R.id.main_zoomin);
	    mZoomIn.setOnClickListener(new View.OnClickListener() 
	    {
	      public void onClick(View v) 
	      {
	    	resetZoomTimer();  
	        _main.getCurrentWebView().zoomIn();
	        updateState();
	      }
	    });
	    mZoomOut.setOnClickListener(new View.OnClickListener() 
	    {
	      public void onClick(View v) 
	      {
	    	resetZoomTimer();
	        _main.getCurrentWebView().zoomOut();
	        updateState();
	      }
	    });
	    mZoomIn.setOnTouchListener(mTouchHandler);
	    mZoomOut.setOnTouchListener(mTouchHandler);
	    
	    initZoomValues();
	    if(Integer.parseInt(Build.VERSION.SDK) > 6)
	    	isEnabled = false;
	}
	
	private void initZoomValues()
	{
		// Scales the limits by screen density. For example, density 1.5 gives a maximum of 6.0 and
		// a minimum of 0.375.
		float density = _main.getResources().getDisplayMetrics().density;
		DEFAULT_MAX_ZOOM_SCALE = MAX_ZOOM * density;
		DEFAULT_MIN_ZOOM_SCALE = 0.25f * density;
		mMaxZoomScale = DEFAULT_MAX_ZOOM_SCALE;
		mMinZoomScale = DEFAULT_MIN_ZOOM_SCALE;
		
		MLog.i(TAG, "density: ",  density,
				" minscale: ", mMinZoomScale,
				" maxscale: ", mMaxZoomScale);
	}
	
	private void doZoomAction(View v) 
	{
	    // Repeats only while the message's view is still the pressed button, so a release, which
	    // nulls mDownButton, ends the loop. The view must also still be enabled.
	    if ((v == mDownButton) && v.isEnabled()) 
	    {
	          v.performClick();
	          mHandler.sendMessageDelayed(
	               mHandler.obtainMessage(MSG_CLICK, v), ZOOM_DELAY);
	    }
	}
	  
	public  void updateState() 
	{
	    if (_main.getCurrentWebView().getUrl() == null) 
	    {
	      mZoomIn.setVisibility(View.GONE);
	      mZoomOut.setVisibility(View.GONE);
	    } 
	    else 
	    {
	      mZoomIn.setVisibility(View.VISIBLE);
	      mZoomOut.setVisibility(View.VISIBLE);
	    }
	    float scale = _main.getCurrentWebView().getScale();
	    
	    // When the content width is known, zoom-out stays allowed while the scaled content is
	    // wider than the view. For example, 800 × 1.0 > 480 gives true. When the width is -1, the
	    // rule falls back to a scale of at least 0.4.
	    int contentWidth = _main.getWebView().getWebContentWidth();
	    boolean canZoomOut;
	    if (contentWidth != -1) 
	    {
	      canZoomOut = (contentWidth * scale > _main.getWebView().getWidth());
	    }
	    else
	    {
	      canZoomOut = (scale >= 0.4f);
	    }
	    // Zoom-in stops at 80% of the maximum. With density 1.5 that is 6.0 × 0.8 = 4.8.
	    boolean canZoomIn = (scale <= mMaxZoomScale * 0.8f);
	    mZoomIn.setEnabled(canZoomIn);
		if (!canZoomIn)
			mZoomIn.setPressed(false);
	    
	    mZoomOut.setEnabled(canZoomOut);
		if (!canZoomOut)
			mZoomOut.setPressed(false);
		
	    // Clearing mInside stops an auto-repeat that has reached a limit.
	    if (!canZoomIn || !canZoomOut)
	    {
	    	mInside = false;
	    }
	}
	
	public void showFade()
	{
		// The controller appears only if the preference asks for standard zoom and isEnabled is
		// set; in every other case it is hidden at once. The fade-in runs only from GONE, so
		// repeated calls do not restart the animation.
		if(PreferencesSettings.getInstance().isStandardZoom() && isEnabled)
		{
			updateState();
			_main.getMessageHandler().removeMessages(MSG_HIDE_ZOOM);
			if (mController.getVisibility() == View.GONE)
				fade(View.VISIBLE, 0.0f, 1.0f);
		}	
		else
			mController.setVisibility(View.GONE);
	}

	public void hide()
	{
		_main.getMessageHandler().removeMessages(MSG_HIDE_ZOOM);
		mController.setVisibility(View.GONE);
	}
	
	public void hideFade()
	{
		_main.getMessageHandler().removeMessages(MSG_HIDE_ZOOM);
		fade(View.GONE, 1.0f, 0.0f);
	}
	
	private void fade(int visibility, float startAlpha, float endAlpha) 
	{
	    AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
	    // Visibility changes right away, and the 500 ms alpha animation plays over it.
	    anim.setDuration(500);
	    mController.startAnimation(anim);
	    mController.setVisibility(visibility);
	}
	
	
	public void startTimer()
	{
		Handler msgHandler = _main.getMessageHandler();
		
		msgHandler.sendMessageDelayed(msgHandler.obtainMessage(MSG_HIDE_ZOOM), ZOOMER_TIMEOUT); 
	}
	
	public void resetZoomTimer()
	{
		// Removing first keeps a single hide message pending, so the countdown restarts from the
		// latest click.
		_main.getMessageHandler().removeMessages(MSG_HIDE_ZOOM);
		startTimer();
	}
	
	public  static void enable()
	{
		isEnabled = true;
	}
	
	
	public  static void disable()
	{
		isEnabled = false;
	}
	
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds this controller.
	 */
	private Handler mHandler= new Handler()
	{
		  @Override 
		  public void handleMessage(Message msg) 
		  {
		      if (msg.what == MSG_CLICK) 
		      {
		         if (mInside) {
		              View v = (View) msg.obj;
		              doZoomAction(v);
		         }
		      }
		  }
	};	
	
	private View.OnTouchListener mTouchHandler = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent evt)
		{
		      // Returning true below consumes every event, so the click listeners run only through
		      // performClick in doZoomAction.
		      if (evt.getAction() == MotionEvent.ACTION_DOWN) 
		      {
		            mDownButton = v;
		            mInside = true;
		            v.setPressed(true);
		            doZoomAction(v);
		      } 
		      else	
		      if (evt.getAction() == MotionEvent.ACTION_MOVE) 
		      {
		    	if (isInside(evt, v))
		    		mInside = true;
		    	else
		    		mInside = false;
		      }
		      else 
		      if ((evt.getAction() == MotionEvent.ACTION_UP) || 
				  (evt.getAction() == MotionEvent.ACTION_CANCEL) ||
			      (evt.getAction() == MotionEvent.ACTION_OUTSIDE)) 
		      {
		            mInside = false;
		            v.setPressed(false);
		            mDownButton = null;
		      }
		      return true;
		}
		
		// getHitRect is in parent coordinates, while the event is relative to the view, so the
		// offsets convert it. For example, left 100, top 50 and a touch at (10, 20) test (110,
		// 70).
		boolean isInside(MotionEvent evt, View v)
		{
			Rect rect = new Rect();
			v.getHitRect(rect);
					
			float x = evt.getX() + v.getLeft();
			float y = evt.getY() + v.getTop();
			
			return rect.contains((int)x, (int)y);
		}
	};
}
