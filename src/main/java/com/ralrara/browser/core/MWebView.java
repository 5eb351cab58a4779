/*
 * A WebView for the Main activity that runs touch events through a stack of added listeners before
 * the platform view, and fades its scrollbars 1.5 s after the finger lifts. On pages that URLUtils
 * marks as serp, scroll targets from scrollTo, onScrollChanged and computeScroll are pushed one
 * serpbar height along the scroll direction, and the SerpToolbar is shown or hidden around the
 * title bar height. These three methods share lastScrollY and adjustSerpbarLoc, and they depend on
 * isSerpUrl, which onPageStarted sets. Back first tries to hide the soft keyboard, non-directional
 * key-ups go to Main, and volume key-ups scroll by half the view height.
 */
package com.ralrara.browser.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralrara.browser.core.toolbar.SerpToolbar;
import com.ralrara.browser.extension.DownloadManager;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebViewUtil;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extend a web view to provide a method to disable the long
 * click poping up the context menu.
 */
public class MWebView extends WebViewImpl {
	/**
	 * Used as the MLog tag, and init enables logging under it.
	 */
	static final String TAG = MWebView.class.getName();

    static final int MAX_SCROLL_CHECKS = 3;
    
    static final long CHK_SCROLL_INTERVAL = 100;
    static final long CHK_SCROLL_DELAY = 250;
    
    static final long CHECK_SCROLL_DELAY = 400;
    static final long CHECK_EXPIRED_TIMEOUT = 60000;
    
    static final int SHOW_ADR_THRESHOLD = 20;
    static final int HIDE_ADR_THRESHOLD = 40;

    static final int MSG_HIDESCROLL = 101;
    static final long HIDE_SCROLL_DELAY = 1500;
    
    static final boolean NEEDS_OFFSET = Build.VERSION.RELEASE.startsWith("2.") ? false : true;

    /**
     * Only handles MSG_HIDESCROLL, which hideScrollbars posts with HIDE_SCROLL_DELAY and
     * showScrollbars removes, so the bars go away 1.5 s after the last finger-up unless a new
     * touch comes first.
     */
    Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case MSG_HIDESCROLL:
    			setVerticalScrollBarEnabled(false);
    			setHorizontalScrollBarEnabled(false);
    			break;
    		}
    	}
    };
    
    /**
     * Static, so all instances share it; onTouchEvent sets it to the scroll offset on each
     * finger-up that is not consumed by shift emulation.
     */
    public static int getScrollValue;

	/**
	 * Set when scrollTo has pushed a scroll by the serpbar height; while set, the next scrollTo
	 * more than one height away from lastScrollY is pulled back by that height.
	 */
	boolean adjustSerpbarLoc;
	/**
	 * Reference position for the serp adjustments, which can sit 8 px off the real scroll offset
	 * after an adjustment.
	 */
	int lastScrollY;
	boolean longClickEnabled = true;
	boolean touchDown = false;
    int mLastTouchY;
    int mScrollCheckCount = 0;
    
    // LCTODO remove this primitive boolean and determine scroll sensitivity properly
    boolean scroll;
    
    int childY = -1;
    boolean _shiftPressed = false;
    boolean mScrollMode = false;
    boolean mProgressPassed = false;
    /**
     * Handlers are kept newest first; adding, removing and iterating all lock the list itself.
     */
    private List<OnTouchListener> touchHandlers;
	Main _main;
	/**
	 * Stays null when the reflective lookup in init fails, and getWebContentWidth then returns -1.
	 */
	private Method mContentWidthMethod;
	private boolean isSerpUrl;

	/**
	 * The context must be a Main, or the casts throw ClassCastException.
	 */
	public MWebView(Context ctx) {
		super((Main)ctx);
		_main = (Main)ctx;
		init();
	}

	public MWebView(Context context, AttributeSet attrs) {
		super((Main)context, attrs);
		_main = (Main)context;
		init();
	}

	public MWebView(Context context, AttributeSet attrs, int defStyle) {
		super((Main)context, attrs, defStyle);
		_main = (Main)context;
		init();
	}
	
    /**
     * Returns -1 both when the method was not found and when invoking it fails.
     */
    public int getWebContentWidth() {
    	try {
    		if (mContentWidthMethod != null) {
	    		return (Integer) mContentWidthMethod.invoke(this, (Object[])null);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return -1;
    }
    
    public boolean isPastProgressThreshold() {
    	return mProgressPassed;
    }
    
    public void setPastProgressThreshold(boolean threshold) {
    	mProgressPassed = threshold;
    }

    /**
     * The Explore screens' catalog result for this page. This version's CatalogService answers
     * through its notifiers and builds none, so there is none (null).
     */
    public com.ralrara.browser.extension.CatalogResult getCatalogResult() {
    	return null;
    }

	private void init() {
		MLog.enable(TAG);
		touchHandlers = Collections.synchronizedList(new ArrayList<OnTouchListener>());
		
	    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    setLongClickable(true);
	    // Plugins are forced on when the preference is not configurable; otherwise the stored
	    // preference is applied to the settings.
	    if (PreferencesSettings.getInstance().isPluginConfigurable() == false) {
	    	getSettings().setPluginsEnabled(true);
	    }else{
	    	PreferencesSettings.getInstance().setPluginEnabled(getSettings());
	    }
	    
	    
		try {
			// getMethod finds public methods only, inherited ones included.
			mContentWidthMethod = this.getClass().getMethod("getContentWidth");
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    setOnKeyListener(keyListener);


        // zoom controls follow the standard zoom preference (looked up by reflection)
        if (DeviceInfoUtil.getOsVersionNumber() > 10){
            try {

            	Method m = (this.getSettings()).getClass().getDeclaredMethod("setDisplayZoomControls", new Class[]{boolean.class});
            	if (m != null) {
            		m.invoke(this.getSettings(), PreferencesSettings.getInstance().isStandardZoom());
            	}

            } catch (Exception e) {
                // Ignoring exception
            } 
            
            try {

            	Method m = (this.getSettings()).getClass().getDeclaredMethod("setEnableSmoothTransition", new Class[]{boolean.class});
            	if (m != null) {
            		m.invoke(this.getSettings(), true);
            	}

            } catch (Exception e) {
                // Ignoring exception
            }
           
        }
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent evt) {
		// Runs before the IME sees the key, so a Back that closes the keyboard does not also
		// navigate.
		if (evt.getAction() == KeyEvent.ACTION_DOWN && evt.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (_main.tryHidingSoftKB()) {
				return true; // the keyboard was hidden, consume "back"
			}
		}
		return super.dispatchKeyEventPreIme(evt);
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER)
		{
			return super.onKeyDown(keyCode, evt);
		} else {
			return super.onKeyDown(keyCode, evt);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt) {
	  	// Directional and Enter key-ups stay with the web view, and every other key-up is handed
	  	// to Main.
	  	if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT
	   		|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
	   		|| keyCode == KeyEvent.KEYCODE_DPAD_UP
	   		|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
	   		|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
	   		|| keyCode == KeyEvent.KEYCODE_ENTER)
	  	{
	  		return super.onKeyUp(keyCode, evt);
	  	}else{
	  		return _main.onKeyUp(keyCode, evt);
	  	}
	
	}
	
	/**
	 * If the reflective lookup or call throws, a shift-left key-down is sent instead and
	 * _shiftPressed is set, so that onTouchEvent ends the emulation on the next finger-up.
	 */
	public void emulateShiftHold() {
		try { // use the platform method when it exists
			Method m = this.getClass().getMethod("emulateShiftHeld", (Class[])null);
			if (m != null) {
				m.invoke(this, (Object[])null);
			}
		} catch (Exception e) {
			_shiftPressed = true;
			super.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		}
	}
	
	public void addTouchHandler(OnTouchListener handler) {
		synchronized (touchHandlers) {
			// Inserting at index 0 means the handler added last sees each event first.
			touchHandlers.add(0, handler);
		}
	}
	
	public void removeTouchHandler(OnTouchListener handler) {
		synchronized (touchHandlers) {
			touchHandlers.remove(handler);
		}
	}
	
	public void removeTouchHandlers() {
		synchronized (touchHandlers) {
			touchHandlers.clear();
		}
	}

	/**
	 * Focus is requested on each event, then the per-action bookkeeping runs. The handlers go
	 * next, and the platform view gets the event only if no handler consumed it and no
	 * shift-emulation branch returned early.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean res = false;
		try {
			if (hasFocus() == false) {
				requestFocus();
			}
		} catch (Exception e) {}

        
		try {
			 if (scroll) {
						scroll = false; 
			 } 

			if (evt.getAction() == MotionEvent.ACTION_MOVE) {
				if (mScrollMode && getScrollY() == 0) {
					int dy = (int)(evt.getY()) - mLastTouchY;
					// LCTODO use this to determine actual scroll amount so we can respond immediately to swipe
					// it would also provide extra confidence greying out "start page", etc.
				}
			} else if (evt.getAction() == MotionEvent.ACTION_UP) {
				mScrollMode = false;
				hideScrollbars();
				
				_main.onWebViewUntouched();
				
				if (getScrollY() == 0) {
					getScrollValue = getScrollY();
				} else {
					getScrollValue  = getScrollY();
				}
				
				// Shift emulation ends on the next finger-up. Shift is released and a synthesized
				// DOWN and UP at the same point are fed to the web view. The real UP reaches neither
				// the handlers nor the web view.
				if (_shiftPressed) {
					MLog.i(TAG, "ending shift emulation");
					_shiftPressed = false;
					super.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));;
				
					// simulating mobile ups...
					MotionEvent down = MotionEvent.obtain(evt);
					down.setAction(MotionEvent.ACTION_DOWN);
					super.onTouchEvent(down);
					
					MotionEvent up = MotionEvent.obtain(evt);
					up.setAction(MotionEvent.ACTION_UP);
					super.onTouchEvent(up);
					down.recycle();
					up.recycle();
					return true;
				}
				
				// Only reached when shift emulation was not active, because that branch returns
				// before this line.
				touchDown = false;
			} else if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				mScrollMode = false; // lets not assume
				showScrollbars();
				touchDown = true;
				_main.onWebViewTouched();
				// While shift is held, a DOWN bypasses the handlers and does not update
				// mLastTouchY.
				if (_shiftPressed) {
					res = super.onTouchEvent(evt);
					MLog.i(TAG, "shift pressed ", res);
					return res;
				}
			} else if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
			    hideScrollbars();
			    _main.onWebViewUntouched();
			}
			
			mLastTouchY = (int)evt.getY();
			
			// check the touch handlers first.
			int idx = 0;
			// The first handler that returns true consumes the event, and later handlers and the
			// web view never see it.
			synchronized (touchHandlers) {
				for (OnTouchListener handler : touchHandlers) {
					res = handler.onTouch(this, evt);
					if (res) {
						break;
					} else {
						++idx;
					}
				}
			}
        	if (res) {
        		return res;
        	}
        	
        	// The first MOVE that no handler consumes turns on scroll mode, and the next DOWN or
        	// UP clears it.
        	if (mScrollMode == false && evt.getAction() == MotionEvent.ACTION_MOVE) {
        		mScrollMode = true;
        	}
        	
    		res = super.onTouchEvent(evt);
    		// Only on OS versions 7 to 10, and after every event, because the platform may restore
    		// the zoom controller.
    		if (DeviceInfoUtil.getOsVersionNumber() > 6 && DeviceInfoUtil.getOsVersionNumber() < 11){
    			if (!PreferencesSettings.getInstance().isStandardZoom())
							WebViewUtil.disableZoomController(this);	
					}
				
		} catch (Exception e) {
			MLog.e(TAG, "Exception in handling of touch event on webview.", e);
			// Any exception while handling reports the event as unhandled.
			return false;
		}
		return res;
	}
	
    /**
     * On serp pages the offsets from before and after the platform's scroll step are passed to
     * onScrollChanged, so fling steps also get the serpbar adjustment.
     */
    @Override
    public void computeScroll() {
    	try {
	        int prevY = getScrollY();
	        int prevX = getScrollX();
	        super.computeScroll();
	        
	        if (isSerpUrl) {
	            int currY = getScrollY();
	            int currX = getScrollX();
	            onScrollChanged(currX, currY, prevX, prevY);
	        }

    	} catch (Exception e) {
    		MLog.e(TAG, "Exception in compute scroll.", e);
    	}
    }

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		try {
			super.onScrollChanged(l, t, oldl, oldt);
			
	    	// On early exit lastScrollY follows the real offset. That happens off serp pages,
	    	// while the title bar shows, or when checkSerpVisibility changed nothing.
	    	if (!isSerpUrl || _main.getTitleBar().isShowing() || !checkSerpVisibility(t, oldt)){
	    		lastScrollY = t;
	    		return;
	    	}
			
	    	int h = _main.getTitleBar().getSerpbarHeight();
			
			// On serp pages the scroll is pushed one serpbar height further in its direction, and
			// lastScrollY is left 8 px short of the new position. With h=50, t=300 and
			// lastScrollY=200, t becomes 350 and lastScrollY becomes 342. The distance is measured
			// from the position before this change.
			int previousScrollY = lastScrollY;
			if (t > lastScrollY) {
		        t += h;
		        lastScrollY = t - 8;
		    } else {
		        t -= h;
		        lastScrollY = t + 8;
		    }
			
	    	// If t was greater than the old lastScrollY, the pushed t is always more than h away.
	    	// An equal t is pushed to exactly h below (t=200 becomes 150 with h=50), which fails
	    	// the test, so no scroll happens.
	    	if (Math.abs(t - previousScrollY) > h) {
	    		super.onScrollChanged(l, t, oldl, oldt);
	    		if (t > lastScrollY) {
			        super.scrollTo(l, t);
				} else {
			        super.scrollTo(l, t);
				}
		    }
		
		} catch (Exception e) {
			MLog.e(TAG, "Exception in on scroll changed.", e);
		}
	}

	/**
	 * Three cases. First, an earlier push is undone by one height without touching lastScrollY or
	 * the flag. Second, a plain scroll resets the tracking. Third, a serp scroll that changed
	 * toolbar visibility is pushed one height further.
	 */
	@Override
	public void scrollTo(int x, int y) {
		try {
			int h = _main.getTitleBar().getSerpbarHeight();
	    	// Example with h=50, lastScrollY=342 and y=500: the distance is 158, so the view
	    	// scrolls to 450. The flag stays set until a call falls into the plain branch.
	    	if (adjustSerpbarLoc && Math.abs(y - lastScrollY) > h) {
				if (y > lastScrollY) {
					y -= h;
					super.scrollTo(x, y);
			    } else {
			        y += h;
			        super.scrollTo(x, y);
			    }
	    	} else if (!isSerpUrl || _main.getTitleBar().isShowing() || !checkSerpVisibility(y, lastScrollY)) {
		        super.scrollTo(x, y);
		        lastScrollY = y;
				adjustSerpbarLoc = false;
	    	} else if (y > lastScrollY) {
				y += h;
	            lastScrollY = y - 8;
				adjustSerpbarLoc = true;
				super.scrollTo(x, y);
		    } else {
		    	y -= h;
		        lastScrollY = y + 8;
				adjustSerpbarLoc = true;
		        super.scrollTo(x, y);
		    }
		} catch (Exception e) {
			MLog.e(TAG, "Exception in scrollTo.", e);
		}
	}
	
	/**
	 * Returns true only when this call changed the toolbar's visibility. While the page loads it
	 * hides the toolbar and returns false.
	 */
	public boolean checkSerpVisibility(int newY, int oldY) {
		boolean show = false;
		final SerpToolbar serpToolbar = _main.getSerpToolbar();

		if (isLoading) {
			serpToolbar.setVisibility(View.GONE);
			return show;
		}
		
		if (newY > oldY) {
			if (newY >= _main.getTitleBar().getHeight()) {
				if (serpToolbar.getVisibility() == View.GONE){
					serpToolbar.setPressedButtonImage();
					serpToolbar.setVisibility(View.VISIBLE);
					show = true;
				}
			} else {
				if (serpToolbar.getVisibility() == View.VISIBLE) {
					serpToolbar.setVisibility(View.GONE);
					show = true;
				}
			}
		} else {
			// When the scroll goes up or stays put, the toolbar's own height raises the threshold.
			// With a title bar of 60 and a toolbar of 40, the toolbar stays shown down to 100 and
			// hides below it.
			if (newY - serpToolbar.getHeight() >= _main.getTitleBar().getHeight()) {
				if (serpToolbar.getVisibility() == View.GONE){
					serpToolbar.setPressedButtonImage();
					serpToolbar.setVisibility(View.VISIBLE);
					show = true;
				}
			} else {
				if (serpToolbar.getVisibility() == View.VISIBLE) {
					serpToolbar.setVisibility(View.GONE);
					show = true;
				}
			}
		}
					
		return show;
	}

	public void onHideFloatingTitleBar() {
		if (isSerpUrl) {
			// Passing 0 as the old offset sends any positive scroll through the downward branch,
			// and an offset of 0 through the upward one.
			checkSerpVisibility(getScrollY(), 0);
		} else {
			_main.getSerpToolbar().setVisibility(View.GONE);
		}
	}

	public void setLongClickEnabled(boolean enable) {
		longClickEnabled = enable;
	}
	
    /**
     * When long click is disabled or the platform call throws, this still returns true, so the
     * long click counts as handled.
     */
    @Override
    public boolean performLongClick() {
    	if (longClickEnabled) {
	        try {
	        	return super.performLongClick();
	        } catch (Exception e) {
	        	MLog.e(TAG, "Exception in performing long click on webview.", e);
	        }
    	}
        return true;
    }
    
    /**
     * Removing the pending message keeps a hide queued by an earlier finger-up from firing during
     * this touch.
     */
    public void showScrollbars() {
    	mHandler.removeMessages(MSG_HIDESCROLL);
    	
    	setVerticalScrollBarEnabled(true);
    	setHorizontalScrollBarEnabled(true);
    }

    private void hideScrollbars() {
    	Message msg = mHandler.obtainMessage(MSG_HIDESCROLL);
    	mHandler.sendMessageDelayed(msg, HIDE_SCROLL_DELAY);
    }
    
    /**
     * Returns null when the view has no children.
     */
    public View getChildView() {
    	return getChildCount() > 0 ? getChildAt(0) : null;
    }

	/**
	 * isSerpUrl is recomputed for each new page. computeScroll, onScrollChanged, scrollTo and
	 * onHideFloatingTitleBar read it, and the DownloadManager cache is cleared on each start.
	 */
	@Override
	public void onPageStarted(String url) {
		super.onPageStarted(url);
		MLog.i(TAG, "page started: " + getProgress());
		isSerpUrl = URLUtils.isSerpUrl(url);

		DownloadManager.clearCache(false);
	}

	public void onShouldOverride(String url) {
		MLog.i(TAG, "-------------- should override loading");
	}
	
	// volume keys scroll the page, half a view at a time
	OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent evt) {
			// Only ACTION_UP is consumed, so volume key-downs fall through to default handling.
			// With a height of 800, each press scrolls 400 px.
			if (evt.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				scrollBy(0, -getHeight() / 2);
				return true;
			} else if (evt.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				scrollBy(0, getHeight() / 2);
				return true;
			} else {
				return false;
			}
		}
	};

}
