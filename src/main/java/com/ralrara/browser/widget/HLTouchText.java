/*
 * Compact button laid out vertically, with an icon above a centered bold caption. updateStatus
 * picks the icon and caption color from three states in priority order: blinking first, then
 * selected, then enabled or disabled. It always sets the transparent background. Each state setter
 * and every touch action other than down call it, and blinking here is a static drawable rather
 * than a timed loop.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.MLog;

/**
 * 
 * HLTouchText is a button, good for small sized button.
 * Support normal, enabled, selected,  and blinking states.
 * message processing is handled internally
 */

public class HLTouchText extends LinearLayout implements View.OnTouchListener  {
	
	
	static final String TAG = HLTouchText.class.getName();

	protected Drawable mNormal;
	protected Drawable mSelected;
	protected Drawable mDisabled;
	protected Drawable mBlinking;

	protected int mTextColor;

	protected int mSelectedColor;


	protected Drawable mHighlight;
	protected Drawable mSelectedBG;
	protected Drawable mTransBg;

	final static int MSG_LONGPRESS =   111;


	ImageView mImage;
	TextView mText;

	private boolean isBlinking;

	private Handler mHandler;
	final static int MSG_BLINK_ON = 201;
	final static int MSG_BLINK_OFF = 202;
	final static long BLINK_ON_TIME = 500;
	final static long BLINK_OFF_TIME = 250;

	public HLTouchText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HLTouchText(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Goes through setText, so a null or empty caption keeps the previous one while the icon still
	 * updates.
	 */
	public void setImageAndText(Drawable img, String txt){
		mNormal = img;

		setText(txt);

		updateStatus();

		postInvalidate();
	}
	
	/**
	 * Stores values only; the new image applies on the next updateStatus.
	 */
	public void setSelectedImage(Drawable image, Drawable bg, int txtColor){
		mSelected = image;
		mSelectedBG = bg;
		mSelectedColor = Color.BLACK; // the given text color is ignored
	}
	
	public void setSelectedBkgImage(Drawable bg){
		mSelectedBG = bg;
	}
	
	public void setDisabledImage(Drawable im){
		mDisabled = im;
		postInvalidate();
	}
	
	public void setBlinkingImage(Drawable im){
		mBlinking = im;
	}

	private void init(Context ctx){

		MLog.enable(TAG);
		
		setOrientation(VERTICAL);
		mTextColor = Color.BLACK;
		
		mImage = new ImageView(ctx);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mImage.setLayoutParams(params);
		
		addView(mImage);

		mText = new TextView(ctx);
		mText.setTextColor(Color.BLACK);
		mText.setTextSize(9);
		mText.setTypeface(Typeface.DEFAULT_BOLD);
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_HORIZONTAL;
		// Leaves a 5 dp gap below the caption, converted to pixels.
		params2.bottomMargin = dip(mText.getContext(), 5) ;
		mText.setLayoutParams(params2);
		
		addView(mText);


		setOnTouchListener(this);

		mHighlight = ctx.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight);
		mTransBg = 	ctx.getResources().getDrawable(ResourceMappings.drawable.transbg);


	}


	/**
	 * Blinking overrides the selected and enabled images until turned off; a blinking drawable
	 * must be set first, since a null one leaves the current icon.
	 */
	public void setBlinking(boolean blink){
		isBlinking = blink;
		
		updateStatus();
	}
	
	public void setText(String text){
		// Null or empty input is ignored so the existing caption stays.
		if(text == null || text.equals("")){
			return;
		}
		
		mText.setText(text);
		
		postInvalidate();
	}
	
	public boolean isBlinking(){
		return isBlinking;
	}

	@Override
	public void setEnabled(boolean f) {
		super.setEnabled(f);
		updateStatus();
	}

	@Override
	public void setSelected(boolean s) {
		super.setSelected(s);
		updateStatus();
	}

	private void updateStatus(){
		Drawable img = null;

		// Blinking keeps the default caption color, while the selected state uses mSelectedColor,
		// which setSelectedImage always sets to black.
		if(isBlinking){
			img = mBlinking;
			
			setBackgroundDrawable(mTransBg);
			
			mText.setTextColor(mTextColor);
		}
		else if(isSelected()){
			img = mSelected;
			
			setBackgroundDrawable(mTransBg);
			
			mText.setTextColor(mSelectedColor);
		}
		else{
			setBackgroundDrawable(mTransBg);
			
			mText.setTextColor(mTextColor);
			
			if(isEnabled())
			img = mNormal;
			else
			img = mDisabled;
			
		}

		// A null drawable for the chosen state leaves the previous icon in place.
		if(img != null)
			mImage.setImageDrawable(img);
	}


	@Override
	public boolean onTouch(View v, MotionEvent evt){

		HLTouchText view = (HLTouchText) v;

		// Down changes nothing; any later action re-applies the current status.
		if (evt.getAction() != MotionEvent.ACTION_DOWN) {
			updateStatus();
		}

		return false;
	}

	
	public ImageView getImage(){
		return mImage;
	}
	
	public void setImage(Drawable buttonImage){
		mNormal = buttonImage;
		updateStatus();
		
		postInvalidate();
	}
	
	/**
	 * Unlike setImage, this does not refresh; it takes effect on the next status update.
	 */
	public void setSelectedImage(Drawable buttonImage){
		mSelected = buttonImage;
	}
	
    private int dip(Context context, int dps){
       float scale = context.getResources().getDisplayMetrics().density;
       
       return (int)(dps * scale + 0.5f);    
    }

}
