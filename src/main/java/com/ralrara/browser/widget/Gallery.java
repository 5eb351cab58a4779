/*
 * Wraps the platform Gallery to reshape its touch handling. Horizontal drags below a pixel slop
 * are flattened to zero unless smooth scrolling is on, and a fast horizontal fling moves the
 * selection by exactly one item. When a finger lifts far from where it went down, a cancel is sent
 * first so the touched item is not clicked. init, which every constructor calls, scales the
 * thresholds from density-independent values to pixels, and dispatchTouchEvent records the down
 * event and selected position that onFling and the cancel check later compare against. A
 * GestureDetector path, reached through dispatchTouchEventNew, classifies each gesture as
 * horizontal or vertical and forwards events through superDispatch to skip the override.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralrara.browser.utils.MLog;

/**
 * extends android.widget.Gallery 
 * 
 * improve the touch event handling
 *
 */


public class Gallery extends android.widget.Gallery {

	static final String TAG = "Gallery";
	
    /**
     * Static, so each instance's init overwrites it with its own density-scaled value; for density
     * 1.5 it becomes (int)(1500 + 0.5) = 1500 pixels per second.
     */
    static int FLING_SPEED = 1000;      // speed that
                                        // triggers a fling
    static int LOCK_SCROLL_DIST = 40;   // amount pixels that must be
                                        // scrolled before entering a
                                        // scroll mode
    int mScrollSlop = 45;

    /**
     * Selected position at the last ACTION_DOWN; onFling only acts while the selection still
     * equals this index, so one gesture moves at most one item.
     */
    int mDownIndex;

    boolean mScroll;

    boolean mFling;

    int mFlingStartPos;
    
    GestureDetector mGestures;
    
    boolean useSmoothScrolling = false;

    /**
     * Own copy of the latest ACTION_DOWN, obtained so it outlives the event passed in; the
     * previous copy is recycled before being replaced.
     */
    MotionEvent mLastDown;
    
    public Gallery(Context context) {
        super(context);
        init();
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    
    private void init() {
    	
    	MLog.disable(TAG);
    	
    	// Converts the constants to pixels with rounding; at density 2.0 the slop becomes (int)(90
    	// + 0.5) = 90 and the lock distance 80.
    	float scale = this.getResources().getDisplayMetrics().density;
        LOCK_SCROLL_DIST = (int) (40 * scale + .5f);
        mScrollSlop = (int) (45 * scale + .5f);
        FLING_SPEED = (int) (1000 * scale + .5f);
        mGestures = new GestureDetector(getContext(), gestureListener);
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
    	
        boolean handled = false;

        int i = getSelectedItemPosition();
        MLog.i(TAG, "fling ", velocityX, " pos ",  i);
        // Requires the selection unchanged since the down, horizontal velocity dominant, and speed
        // above FLING_SPEED; anything else returns false, and because super.onFling is never
        // called, no default fling runs.
        if (i == mDownIndex && Math.abs(velocityX) > Math.abs(velocityY)
                        && Math.abs(velocityX) > FLING_SPEED) {
            // Marked handled even at the first or last item, where the selection cannot move.
            handled = true;
            // Negative velocity means the finger moved left, which advances to the next item; e.g.
            // velocityX -2000 at position 3 selects 4 with animation.
            if (velocityX < 0) {
                if (i < getCount() - 1) {
                    handled = true;
                    setSelection(i + 1, true);
                }
            } else {
                if (i > 0) {
                    handled = true;
                    setSelection(i - 1, true);
                }
            }
        }
        
        return handled;
    }



    @Override
    public boolean onSingleTapUp(MotionEvent evt) {
    	
    	MLog.i(TAG, "single tap up");
        return super.onSingleTapUp(evt);
    }


	@Override
	public boolean onScroll(MotionEvent start, MotionEvent now, float dx,
			float dy) {
		MLog.i(TAG, "scroll");
		
	    
		mScroll = true;
		// With smooth scrolling off, horizontal steps smaller than mScrollSlop are passed as 0;
		// e.g. dx 20 with slop 45 scrolls nothing sideways, while dx 60 passes through unchanged.
		return useSmoothScrolling? super.onScroll(start, now, dx, dy) : super.onScroll(start, now, Math.abs(dx) < mScrollSlop ? 0 : dx, dy);
	}

	public void setUseSmoothScrolling(boolean yes){
		useSmoothScrolling = yes;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		
		MLog.i(TAG, "touch evt: ", evt);
		
		return super.onTouchEvent(evt);
	}

    /**
     * Hands an event to the platform dispatch without this class's down recording and cancel
     * logic; the gesture listener relies on this so it does not re-enter the override.
     */
    public void superDispatch(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
    }
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;

        MLog.i(TAG, "dispatch touch");
        
        // Resets the scroll flag and snapshots the down event and selection for the later UP and
        // fling checks.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        	
            mScroll = false;
            if (mLastDown != null) {
                mLastDown.recycle();
            }
            mLastDown = MotionEvent.obtain(ev);
            mDownIndex = getSelectedItemPosition();
        }

        
        if (ev.getAction() == MotionEvent.ACTION_UP) {
        	
        	//Cancel event, if necessary, for touched item
        	//in case the down event happened
        	//on this item but the up event happened on the other
        	
        	float xDiff = Math.abs(ev.getX() - mLastDown.getX());
        	// Relies on an earlier ACTION_DOWN having set mLastDown. Example: down at x 100 and up
        	// at x 160 with slop 45 give xDiff 60, so a cancel copy of the UP goes out first.
        	if(xDiff > mScrollSlop){
        		MLog.i(TAG, "cancel event : ", xDiff);
        		
	            MotionEvent cancelEvent = MotionEvent.obtain(ev);
	            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
	            // Sent through superDispatch before the real UP is processed, so the platform sees
	            // the cancel first.
	            superDispatch(cancelEvent);
	            cancelEvent.recycle();
        		
        	}
        	
        }
        

        // Runs before the superclass dispatch; the result is true if either path reports the event
        // handled, and the super call on the left of || always runs.
        handled = onTouchEvent(ev);
    
        
        MLog.i(TAG, " scroll: ", mScroll, " handled: ", handled);
        
        MLog.i(TAG, "super dispatch");
		return  super.dispatchTouchEvent(ev) || handled;
			
    }

    /**
     * Alternative dispatch that routes every event through the GestureDetector only; the listener
     * below decides what reaches the platform.
     */
    public boolean dispatchTouchEventNew(MotionEvent ev) {
        boolean handled = false;
        

        MLog.i(TAG, "dispatch touch");
        
    
        
        handled = mGestures.onTouchEvent(ev);
        
        return handled;
    }

    
    
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Gesture direction lock: 0 undecided, 1 horizontal, -1 vertical; reset on each down.
        int mLockScroll = 0;
        
        // Separate from the outer mLastDown; a fresh copy is taken on each down and replayed in
        // onSingleTapUp.
        MotionEvent mLastDown;
        
		@Override
		public boolean onDown(MotionEvent e) {
			MLog.i(TAG, " gd down");
			mLockScroll = 0;
			mLastDown = MotionEvent.obtain(e);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			MLog.i(TAG, " gd fling");
			// Fast horizontal flings go to the outer onFling; any other fling replays its start
			// and current events to the platform.
			if (Math.abs(velocityX) > Math.abs(velocityY)
	                        && Math.abs(velocityX) > FLING_SPEED) {
				Gallery.this.onFling(e1, e2, velocityX, velocityY);
			}
			else{
				Gallery.this.superDispatch(e1);
		    	Gallery.this.superDispatch(e2);
				
			}
			
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			
			MLog.i(TAG, "gd scroll ");
			
			
	        // Classifies the gesture once a step exceeds LOCK_SCROLL_DIST; e.g. distanceX 50 and
	        // distanceY 10 with a lock of 40 lock it horizontal, but that step itself does not
	        // scroll. Smaller steps leave it undecided and dispatch nothing.
	        if (mLockScroll == 0) {
	            MLog.i(TAG, "   scroll not locked");
	            if (Math.abs(distanceX) > Math.abs(distanceY)
	                            && Math.abs(distanceX) > LOCK_SCROLL_DIST) {
	                mLockScroll = 1;
	                MLog.i(TAG, "   scroll locked h");
	            } else if (Math.abs(distanceY) > LOCK_SCROLL_DIST) {
	                MLog.i(TAG, "   scroll locked v");
	                mLockScroll = -1;
	    			Gallery.this.superDispatch(e1);
	    	    	Gallery.this.superDispatch(e2);
	            }
	        } else if (mLockScroll == 1) {
	            
	            MLog.i(TAG, "   scroll locked h");
	            // Horizontal lock drops vertical movement by passing 0 for distanceY.
	            Gallery.this.onScroll(e1, e2, distanceX, 0);
	        } else {
	            
	            MLog.i(TAG, "   scroll locked v");
	        	Gallery.this.superDispatch(e1);
	        	Gallery.this.superDispatch(e2);
	        }
	        return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			MLog.i(TAG, "gd single up");
			
			
			// Replays the stored down and then the up so the platform registers a tap.
			Gallery.this.superDispatch(mLastDown);
			Gallery.this.superDispatch(e);
			
			return true;
		}
    	
    };
    
    

}
