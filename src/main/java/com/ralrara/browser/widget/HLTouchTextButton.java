/*
 * Button made of an image with a short bold label centered on top of it, with normal, pressed and
 * disabled images and a highlight background while touched. The view listens to its own touches.
 * Down shows the highlight and the pressed image, up restores the image for the enabled state and
 * clears the background, and cancel or outside also clears it. onTouch returns false, so click
 * handling continues to the platform.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.MLog;

/**
 * 
 * HLTouchTextButton is a button. It has a different text.
 * Good for small sized button.
 * message processing is handled internally
 */

public class HLTouchTextButton extends RelativeLayout implements View.OnTouchListener  {
	
	
	static final String TAG = HLTouchText.class.getName();

	protected int mTextColor;


	protected Drawable mHighlightDrawable;

	final static int MSG_LONGPRESS =   111;


	ImageView mImage;
	TextView mText;

	final static int MSG_BLINK_ON = 201;
	final static int MSG_BLINK_OFF = 202;
	final static long BLINK_ON_TIME = 500;
	final static long BLINK_OFF_TIME = 250;

	private static final int PADDING_LEFT_SINGLE_CHAR = 6;
	private static final int PADDING_LEFT_TWO_CHAR = 5;
	private static final int PADDING_LEFT_THREE_CHAR = 3;
	private static final int PADDING_TOP = 4;
	
	public HLTouchTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HLTouchTextButton(Context context) {
		super(context);
		init(context);
	}

	
	/**
	 * All null until setDrawables or the individual setters run; ACTION_UP writes _image or
	 * _disabledImage straight to the image view, so set them before use to keep the image from
	 * being cleared.
	 */
	protected Drawable _disabledImage;
	protected Drawable _pressedImage;
	protected Drawable _image;

    public void setDrawables(Drawable im, Drawable pressed, Drawable disabled) {
        _image = im;
        setImageDrawable(im);
        _pressedImage = pressed;
        _disabledImage = disabled;

        postInvalidate();
    }

    public void setImage(Drawable im) {
        _image = im;
        setImageDrawable(im);
        postInvalidate();
    }

    public void setPressedImage(Drawable im) {
        _pressedImage = im;
        postInvalidate();
    }

    public void setDisabledImage(Drawable im) {
        _disabledImage = im;
        postInvalidate();
    }

    /**
     * Replaces the background shown while the button is touched.
     */
    public void setHighlightImage(Drawable im) {
        // Read at each ACTION_DOWN, so a new highlight applies from the next touch.
        mHighlightDrawable = im;
    }

    /**
     * Applied to the label immediately and also kept in mTextColor.
     */
    public void setTextColor(int color) {
        mTextColor = color;
        mText.setTextColor(color);
    }

    public void setTextSize(float size) {
        mText.setTextSize(size);
    }

	private void init(Context ctx){
	
		MLog.enable(TAG);
		
		mTextColor = Color.BLACK;

		/* a textbutton consists of a bitmap showing some word
		 * and a text appearing at the same location as  a supplement
		 * such as a badge */
		mImage = new ImageView(ctx);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Image and text are both centered, so the text draws over the image.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE) ;
		mImage.setLayoutParams(params);
		mImage.setId(100);
		addView(mImage);

		mText = new TextView(ctx);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mText.setLayoutParams(params2);
		// Top padding only, nudging the label down from the image's center; 4 dp at density 2 is 8
		// px.
		mText.setPadding(0, dip(PADDING_TOP), 0, 0);
		mText.setTextColor(Color.WHITE);
		mText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		mText.setTextSize(11);
		addView(mText);


		setOnTouchListener(this);

		// Default highlight, replaceable with setHighlightImage.
		mHighlightDrawable = ctx.getResources().getDrawable(R.drawable.ic_menu_highlight);

} 
	
	@Override
	public void setEnabled(boolean f) {
		// Swaps the image before the enabled flag changes; a null stored drawable keeps the
		// current image.
		if(f){
			if(_image != null)
				setImageDrawable(_image);
		}
		else {
			if(_disabledImage != null)
				setImageDrawable(_disabledImage);
		}
		super.setEnabled(f);
	}



	@Override
	public boolean onTouch(View v, MotionEvent evt){
		
		HLTouchTextButton view = (HLTouchTextButton) v;
		
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			setBackgroundDrawable(mHighlightDrawable);
			if(_pressedImage != null)
				view.setImageDrawable(_pressedImage);
				
		} else if (evt.getAction() == MotionEvent.ACTION_UP) {
			// Image chosen by the enabled state at lift time.
			if(view.isEnabled())
				view.setImageDrawable(_image);
			else
				view.setImageDrawable(_disabledImage);

			setBackgroundDrawable(null);
			
		} else if (evt.getAction() == MotionEvent.ACTION_CANCEL || evt.getAction() == MotionEvent.ACTION_OUTSIDE) {
			// Normal image restored only when a pressed image was shown.
			if(_pressedImage != null)
				view.setImageDrawable(_image);
			
			setBackgroundDrawable(null);
		}	
		
        return false;
	}
	

	
	public void setText(String txt){
		mText.setText(txt);
		// Re-applies the fixed top padding; unlike HLTouchStatusWidget, the label length does not
		// change it.
		mText.setPadding(0, dip( PADDING_TOP),0, 0);
		
		postInvalidate();
	}

	private void setImageDrawable(Drawable d){
		mImage.setImageDrawable(d);
	}
	
	private int dip(int dps){
		float scale = getContext().getResources().getDisplayMetrics().density;

		// Rounds to the nearest pixel, e.g. 4 dp at density 1.5 gives (int)(6.0 + 0.5) = 6.
		return (int)(dps * scale + 0.5f);    
	}

}
