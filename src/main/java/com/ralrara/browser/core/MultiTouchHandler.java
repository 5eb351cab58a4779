/*
 * Turns two-finger pinches into stepwise zoomIn and zoomOut calls on the main web view. It counts
 * pointers going down and up, and when two are down it records their distance. On each move, a
 * change of at least OFFSET pixels updates that baseline and posts a zoom message, delayed by
 * DELAY ms, to a handler that performs the zoom. Pointer action constants and per-pointer getters
 * are looked up by reflection, so construction throws if any is missing. The handler is created
 * with the object, on the constructing thread's looper.
 */
package com.ralrara.browser.core;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.ralrara.browser.utils.MLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MultiTouchHandler implements View.OnTouchListener {
	
	private static final int MSG_ZOOM = 0;
	private static final double OFFSET = 30.0;
	private static final String TAG = "MTH";
	private static final int DELAY = 20;
	/**
	 * Action codes read by reflection in init; onTouch compares getAction against them by exact
	 * value.
	 */
	int DOWN_1;
	int DOWN_2;
	int UP_1;
	int UP_2;
	/**
	 * Becomes true once a pinch move is seen, so the final ACTION_UP is reported as consumed and
	 * the gesture is not treated as a tap.
	 */
	boolean mUpRetrun;
	Field field = null;
	
	private double distance;
	private int numOfPointersDown;
	private boolean isMultiTouch;
		
	private static final int ZOOM_IN = 1;
	private static final int ZOOM_OUT = 2;
	private Main _main;
	
	
	float firstX = 0;
	float secondX = 0;
	float firstY = 0;
	float secondY = 0;
	
	
	public MultiTouchHandler(Main main) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
	    MLog.disable(TAG);
		_main = main;
		init();
	}
	
	private void init() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException {
	
		Class<?> motionEventClass = MotionEvent.class;
		field = motionEventClass.getField("ACTION_POINTER_1_DOWN");
		// These are static fields, so the object passed to getInt is ignored.
		DOWN_1 = field.getInt(motionEventClass);
		
		field=motionEventClass.getField("ACTION_POINTER_2_DOWN");
		DOWN_2= field.getInt(motionEventClass);
		
		field=motionEventClass.getField("ACTION_POINTER_1_UP");
		UP_1= field.getInt(motionEventClass);
		
		field=motionEventClass.getField("ACTION_POINTER_2_UP");
		UP_2= field.getInt(motionEventClass);
		
		
		getPointerIdmethod=motionEventClass.getMethod("getPointerId", new Class[]{int.class});
		getXmethod=motionEventClass.getMethod("getX", new Class[]{int.class});
		getYmethod=motionEventClass.getMethod("getY", new Class[]{int.class});
		
	}

	@Override
	public boolean onTouch(View view, MotionEvent mEvent) {
		
		
	
		 boolean ret = false;
			
			if (mEvent.getAction() == DOWN_1) {
				MLog.i(TAG, "down1");
				checkMultiTouchEnabled(mEvent);
				
			} else if (mEvent.getAction() == DOWN_2) {
				MLog.i(TAG, "down2");
				checkMultiTouchEnabled(mEvent);
			} else if (mEvent.getAction() == UP_1) {
				MLog.i(TAG, "up1");
				checkMultiTouchDisabled(mEvent);
				
			} else if (mEvent.getAction() == UP_2) {
				MLog.i(TAG, "up2");
				checkMultiTouchDisabled(mEvent);
			} else if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
				MLog.i(TAG, "down");
				mUpRetrun = false;
				// A new gesture starts from a clean count, so a missed up event cannot leave a
				// stale pointer count.
				numOfPointersDown = 0;
				isMultiTouch = false;
				checkMultiTouchEnabled(mEvent);
			} else if (mEvent.getAction() == MotionEvent.ACTION_UP) {
				MLog.i(TAG, "up");
				checkMultiTouchDisabled(mEvent);
				ret = mUpRetrun;
			}
			
			else if (mEvent.getAction() == MotionEvent.ACTION_MOVE) {
				MLog.i(TAG, "move");
				if (isMultiTouch) {
					mUpRetrun = true;
					double prevDistance = distance;
					double currDistance = calculateDistance(mEvent);
					// Example: with a baseline of 200, a move to 225 changes by 25 and is ignored.
					// A move to 235 changes by 35, sets the baseline to 235 and queues ZOOM_IN. A
					// later move to 200 queues ZOOM_OUT.
					if((Math.abs(currDistance - prevDistance)) >= OFFSET) {
						distance = currDistance;
						if (currDistance > prevDistance) {
							handler.sendMessageDelayed(handler.obtainMessage(MSG_ZOOM, ZOOM_IN, 0), DELAY);	
						} 
						else {
							handler.sendMessageDelayed(handler.obtainMessage(MSG_ZOOM, ZOOM_OUT, 0), DELAY);	
						}
				}
			}
		}
			return ret;
			
	}
	
	
	private Method getPointerIdmethod;
	private Method getXmethod;
	private Method getYmethod;
		
	private void checkMultiTouchEnabled(MotionEvent mEvent) {
		numOfPointersDown ++;
		if (numOfPointersDown == 2) {
			isMultiTouch = true;
			distance = calculateDistance(mEvent);
		}
	}
	
	private void checkMultiTouchDisabled(MotionEvent mEvent) {
		numOfPointersDown--;
		Integer.parseInt(Build.VERSION.SDK);
		// Example: with two fingers down, lifting one leaves 1, which ends the pinch and drops any
		// queued zoom. With three down, lifting one leaves 2 and the pinch continues.
		if ((numOfPointersDown != 2)) {
			 handler.removeMessages(MSG_ZOOM);
			 isMultiTouch = false;
			 distance = 0;
			
			 }
		
	}
	
	
	private double calculateDistance(MotionEvent mEvent) {
		
		try {
			
			
	
			int firstPointerId = (Integer) getPointerIdmethod.invoke(mEvent, 0);
			
			int secondPointerId = (Integer) getPointerIdmethod.invoke(mEvent, 1);
			
	
			 // Coordinates of pointer indexes 0 and 1 are stored in fields. If a reflective call
			 // throws, the values from the previous call stay in place and feed the distance.
			 firstX = (Float) getXmethod.invoke(mEvent, 0);
		 
			 secondX = (Float) getXmethod.invoke(mEvent, 1);
		 
			 firstY = (Float) getYmethod.invoke(mEvent, 0);
		 
			 secondY = (Float) getYmethod.invoke(mEvent, 1);
		
		
		} catch (SecurityException e) { 
		
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (InvocationTargetException e) {
			
		}
		
		// Euclidean distance; for example, points (0,0) and (30,40) give 50.
		return Math.sqrt(Math.pow(firstX - secondX,2) + Math.pow(firstY - secondY, 2));
		
		}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ZOOM) {
				// Any arg1 other than ZOOM_IN zooms out.
				if (msg.arg1 == ZOOM_IN) {
					_main.getWebView().zoomIn();
				} else {
					_main.getWebView().zoomOut();
					
				}
			}
		}
	};

}
