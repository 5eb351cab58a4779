package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrara.browser.toolbar.ResourceMappings;

/** Overloaded view for drawing the volume navigator
 * 
 */
public class VolumeBar extends View {

	static final String TAG = VolumeBar.class.getName();
	
	/**
	 * Treated as a percentage, 0 to 100, of the bar height.
	 */
	int _level;
	Drawable _backgroundDraw;
	Drawable _foregroundDraw;
	LayerDrawable _barDraw;
	Drawable _sliderThumbDraw;
	int _minWidth;
	int _minHeight;
	
	Context _ctx;
	final int MIN_WIDTH = 8;
	
	public VolumeBar(Context context) {
		super(context);
		_ctx = context;
		init();
	}

	public VolumeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;
		init();
	}

	public VolumeBar(Context context, AttributeSet attrs, int defStyle) {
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
	 * indicator, then we draw the background, the foreground 
	 * drawable and thumb slider 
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
		
		// Top of the filled part, with the bar centred vertically. Example: height 200, barHeight
		// 120, upLevel 60 give 40 + 120 - 60 = 100.
		int filledBarY = ((height-barHeight)/2 + barHeight - upLevel);
		
		// Draw the foreground next (if > 0)
		if (upLevel != 0) {		
			// Skipped at level 0, where the fill bounds would have no height.
			canvas.clipRect(0, 0, width, height);			
			_foregroundDraw.setBounds((width-barWidth)/2, filledBarY,
									    (width-barWidth)/2 + barWidth,
									    (height-barHeight)/2 + barHeight);
			_foregroundDraw.draw(canvas);
		}
		 
		// Draw the thumb last
		 canvas.clipRect(0, 0, width, height);
		 // The thumb is centred on the fill line, so at 0 or 100 half of it hangs past the bar's
		 // end.
		 _sliderThumbDraw.setBounds((width-thumbWidth)/2, filledBarY - thumbHeight/2,
		                                           (width - thumbWidth)/2 + thumbWidth,
		                                           thumbHeight/2 + filledBarY);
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
		
		// volumebar must be a layer-list holding the background, slider_frg and volume_level
		// layers, or later calls fail on null.
		_barDraw = (LayerDrawable)_ctx.getResources().getDrawable(ResourceMappings.drawable.volumebar);
		_backgroundDraw = _barDraw.findDrawableByLayerId(android.R.id.background);
		_foregroundDraw = _barDraw.findDrawableByLayerId(ResourceMappings.id.slider_frg);		
		_sliderThumbDraw = _barDraw.findDrawableByLayerId(ResourceMappings.id.volume_level);	
		// Level 10000 is the drawable maximum, so these layers draw in full. How much is filled is
		// set by the bounds in onDraw.
		_foregroundDraw.setLevel(10000);
		_sliderThumbDraw.setLevel(10000);
	}
	
	/** Get the total height of the bar, excluding the slider
	 * 
	 * @return The height of the bar
	 */
	public int getBarHeight() {
		// Intrinsic size, not the size on screen.
		return _backgroundDraw.getIntrinsicHeight();
	}
			
}
