package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrara.browser.R;

/** Overloaded view for drawing the zoom navigator
 * 
 */
public class ZoomBar extends View {

	static final String TAG = ZoomBar.class.getName();
	
	/**
	 * Treated as a percentage, 0 to 100, of the bar height.
	 */
	int _level;
	Drawable _backgroundDraw;
	LayerDrawable _barDraw;
	Drawable _sliderThumbDraw;
	int _minWidth;
	int _minHeight;
	
	Context _ctx;
	final int MIN_WIDTH = 8;
	
	public ZoomBar(Context context) {
		super(context);
		_ctx = context;
		init();
	}

	public ZoomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;
		init();
	}

	public ZoomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_ctx = context;
		init();
	}
	
	public void setLevel(int level) {
		_level = level;
		postInvalidate();
	}
	
	public int getLevel() {
		return _level;
	}

	// //////////////////////
	// View overloads //
	// //////////////////////

	/** Overload the onDraw method
	 * 
	 * We need to measure the Drawable in order to get the percent of the level
	 * indicator, then we draw the background and the thumb slider 
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
				
		// First measure the total bar height
		int barWidth  = _backgroundDraw.getIntrinsicWidth();
		int barHeight = _backgroundDraw.getIntrinsicHeight();
		int width    = this.getWidth();
		int height   = this.getHeight();				
		int thumbWidth  = _sliderThumbDraw.getIntrinsicWidth();
		int thumbHeight = _sliderThumbDraw.getIntrinsicHeight();
		
		// Figure out how tall the up level should be		
		int upLevel = (_level * barHeight / 100);
		
		// Draw the background first
		_backgroundDraw.setBounds((width-barWidth)/2, (height-barHeight)/2, 
	                                       (width-barWidth)/2 + barWidth, 
	                                       (height-barHeight)/2 + barHeight);
		_backgroundDraw.draw(canvas);
		
		// Y of the current level, with the bar centred vertically. Example: height 120, barHeight
		// 80, upLevel 20 give 20 + 80 - 20 = 80.
		int barTopY = (height-barHeight)/2 + barHeight - upLevel;
				
		// Draw the thumb last
		canvas.clipRect(0, 0, width, height);
		// The thumb is centred on barTopY, so at 0 or 100 half of it hangs past the bar's end.
		_sliderThumbDraw.setBounds((width-thumbWidth)/2, barTopY - thumbHeight/2,
		                                          (width - thumbWidth)/2 + thumbWidth,
		                                          thumbHeight/2 + barTopY);
		_sliderThumbDraw.draw(canvas);		
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		
		int dw = 0;
		int dh = 0;
		Drawable bg = _backgroundDraw;
		Drawable sliderDraw = _sliderThumbDraw;
		if (bg != null) {
			// Adds the thumb height so the overhanging half-thumbs at either end fit.
			dh = Math.max(dh, bg.getIntrinsicHeight() + sliderDraw.getIntrinsicHeight());
		}
		// bg now points at the thumb too, so the width is twice the thumb's intrinsic width.
		bg = _sliderThumbDraw;
		if (bg != null) {
			dw = Math.max(dw, bg.getIntrinsicWidth() + sliderDraw.getIntrinsicWidth());
		}
		
		dw = Math.max(_minWidth, dw);
		dh = Math.max(_minHeight, dh);
		dw = Math.max(dw, getSuggestedMinimumWidth());
		dh = Math.max(dh, getSuggestedMinimumHeight());

		// Reconcile our calculated size with the measure specs
        int w = resolveSize(dw, widthMeasureSpec);
        int h = resolveSize(dh, heightMeasureSpec);
        setMeasuredDimension(w, h);		
	}

	///////////////////////////
	// Private methods       //
	///////////////////////////
	
	/** Initialize the class variables and load drawables
	 * 	 
	 */
	private void init() {		
		_level = 0;		
		_minWidth = MIN_WIDTH;
		_minHeight = MIN_WIDTH;
		
		// zoombar must be a layer-list holding the background and zoom_level layers, or later
		// calls fail on null.
		_barDraw = (LayerDrawable)_ctx.getResources().getDrawable(R.drawable.zoombar);
		_backgroundDraw = _barDraw.findDrawableByLayerId(android.R.id.background);
		_sliderThumbDraw = _barDraw.findDrawableByLayerId(R.id.zoom_level);	
		// Level 10000 is the drawable maximum, so the thumb draws in full. Its position comes from
		// the bounds in onDraw.
		_sliderThumbDraw.setLevel(10000);
	}
	
	/** Get the total height of the bar, excluding the slider
	 * 
	 * @return The height of the bar
	 */
	public int getBarHeight() {
		return _backgroundDraw.getIntrinsicHeight();
	}
	
}
