/*
 * Draws an android.graphics.Movie and keeps it animating by redrawing on a timer. The first onDraw
 * records the start time and posts message 100 to the Handler, whose handler invalidates the view
 * and posts itself again. onDetachedFromWindow removes pending messages, and onAttachedToWindow
 * restarts them if the animation has already begun. Each draw picks the frame from the elapsed
 * time modulo the movie's duration.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class MovieImage extends View {

	final String TAG = "movie";
	Movie _movie;
	Handler _handler;
	long _movieStart = 0;
	public MovieImage(Context context) {
		super(context);
		init();
	}

	public MovieImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MovieImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setMovie(Movie m) {
		_movie = m;
	}

	private void init() {
	    _handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            postInvalidate();
	            
	            // The message re-posts itself, so once started the view redraws every 500 ms for
	            // as long as it is attached to a window, about two frames per second.
	            _handler.sendMessageDelayed(_handler.obtainMessage(100), 500);
	        }
	    };
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the timer only after a first draw has set _movieStart; until then, onDraw is
		// what starts it.
		if (_movieStart != 0) {
			_handler.sendMessageDelayed(_handler.obtainMessage(100), 100);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		_handler.removeMessages(100);
		super.onDetachedFromWindow();
	}
	@Override
	public void onDraw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		if (_movieStart == 0) {
			_movieStart = now;
            _handler.sendMessageDelayed(_handler.obtainMessage(100), 100);
		}
		if (_movie != null) {
			int dur = _movie.duration();
			// A zero duration would make the modulo below divide by zero, so 10 seconds is used
			// instead.
			if (dur == 0) dur = 10000;
			// For example, a 1200 ms movie drawn 3500 ms after start shows frame time 3500 % 1200
			// = 1100.
			int relTime = (int)((now - _movieStart) % dur);
			
			_movie.setTime(relTime);
			// Offsetting by view size minus movie size pins the movie to the bottom-right corner.
			_movie.draw(canvas, getWidth() - _movie.width(), getHeight() - _movie.height());
		}
	}
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable mDrawable = getBackground();
        int mMinWidth = 0;
        int mMinHeight = 0;

        if (mDrawable != null) {
            mMinWidth = mDrawable.getIntrinsicWidth();
            mMinHeight = mDrawable.getIntrinsicHeight();
        }
        int movieWidth = _movie != null ? _movie.width() : 0;
        int movieHeight = _movie != null ? _movie.height() : 0;
        // The wanted size is the larger of the movie size and the background's intrinsic size,
        // raised to the suggested minimum and then fitted to the parent's spec by resolveSize.
        int dw = Math.max(movieWidth, mMinWidth);
        int dh = Math.max(movieHeight, mMinHeight);
        
        dh = Math.max(dh, getSuggestedMinimumHeight());
        dw = Math.max(dw, getSuggestedMinimumWidth());

        int w = resolveSize(dw, widthMeasureSpec);
        int h = resolveSize(dh, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }
    
}
