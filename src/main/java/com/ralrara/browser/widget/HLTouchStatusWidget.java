/*
 * Small status button built from an image with a bold text label laid over its top-left corner,
 * where the label's left padding shrinks as the label grows from one to three characters.
 * updateStatus picks the image and background from the selected and enabled flags. It runs after
 * each state setter and after any touch action other than down, which shows a highlight background
 * instead. A handler loop can blink the image by alternating the selected and disabled drawables;
 * the loop is stopped on detach and resumed on reattach while blinking is still requested.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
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
 * HLTouchStatusWidget is a button, good for small sized button.
 * Support normal, enabled, and selected states.
 * message processing is handled internally
 */

public class HLTouchStatusWidget extends RelativeLayout implements View.OnTouchListener  {
	
	
	static final String TAG = HLTouchText.class.getName();

	protected Drawable mNormal;
	protected Drawable mSelected;
	protected Drawable mDisabled;

	protected int mTextColor;

	protected int mSelectedColor;



	protected Drawable mHighlight;
	protected Drawable mSelectedBG;
	protected Drawable mTransBg;

	final static int MSG_LONGPRESS =   111;


	ImageView mImage;
	TextView mText;


	private Handler mHandler;
	private boolean mBlinking;
	final static int MSG_BLINK_ON = 201;
	final static int MSG_BLINK_OFF = 202;
	final static long BLINK_ON_TIME = 500;
	final static long BLINK_OFF_TIME = 250;
	
	private static final int PADDING_LEFT_SINGLE_CHAR = 6;
	private static final int PADDING_LEFT_TWO_CHAR = 5;
	private static final int PADDING_LEFT_THREE_CHAR = 3;
	private static final int PADDING_TOP = 2;

	public HLTouchStatusWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HLTouchStatusWidget(Context context) {
		super(context);
		init(context);
	}

	public void setImageAndText(Drawable img, String txt){
		mNormal = img;

		mText.setText(txt);

		updateStatus();

		postInvalidate();
	}
	
	/**
	 * Only stores the values; they take effect on the next updateStatus, e.g. after setSelected.
	 */
	public void setSelectedImage(Drawable image, Drawable bg, int txtColor){
		mSelected = image;
		mSelectedBG = bg;
		mSelectedColor = txtColor;
	}
	
	public void setDisabledImage(Drawable im){
		mDisabled = im;
		postInvalidate();
	}

	private void init(Context ctx){

		MLog.enable(TAG);
		
		mTextColor = Color.BLACK;
		
		mImage = new ImageView(ctx);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mImage.setLayoutParams(params);
		// Id 100 lets the label's ALIGN_LEFT rule anchor to the image.
		mImage.setId(100);
		addView(mImage);

		mText = new TextView(ctx);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_LEFT, 100);
		mText.setLayoutParams(params2);
		// Starts with single-character padding; setText adjusts it to the label length.
		mText.setPadding(dip(PADDING_LEFT_SINGLE_CHAR), dip(PADDING_TOP), 0, 0);
		mText.setTextColor(Color.WHITE);
		mText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		mText.setTextSize(10);
		addView(mText);


		setOnTouchListener(this);

		mHighlight = ctx.getResources().getDrawable(R.drawable.ic_menu_highlight);
		mTransBg = 	ctx.getResources().getDrawable(R.drawable.transbg);

		mHandler = new Handler(){
			public void handleMessage(Message m){
				// Blink cycle: ON shows mSelected and schedules OFF after 500 ms, and OFF shows
				// mDisabled and schedules ON after 250 ms, giving a 750 ms period that repeats
				// until the messages are removed.
				if(m.what == MSG_BLINK_ON){

					if(mSelected != null)
						mImage.setImageDrawable(mSelected);

					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BLINK_OFF), BLINK_ON_TIME);

				}
				else if(m.what == MSG_BLINK_OFF){

					if(mDisabled != null)
						mImage.setImageDrawable(mDisabled);

					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BLINK_ON), BLINK_OFF_TIME);

				}
			}
		};

	}

	/**
	 * Stored so onAttachedToWindow can restart the loop; turning blinking off removes pending
	 * steps and leaves the disabled drawable shown.
	 */
	public void setBlinking(boolean blink){
	    mBlinking = blink;
	    if (blink) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_BLINK_ON));
	    } else {
	        mHandler.removeMessages(MSG_BLINK_OFF);
	        mHandler.removeMessages(MSG_BLINK_ON);
	        mImage.setImageDrawable(mDisabled);
	    }
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts only when no step is queued, so reattaching does not start a second loop
		// alongside a running one.
		if (mBlinking && !mHandler.hasMessages(MSG_BLINK_ON) && !mHandler.hasMessages(MSG_BLINK_OFF)) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_BLINK_ON));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing pending steps ends the self-rescheduling loop while the view is off screen.
		mHandler.removeMessages(MSG_BLINK_OFF);
		mHandler.removeMessages(MSG_BLINK_ON);
		super.onDetachedFromWindow();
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

	/**
	 * Selected takes priority over enabled; a null drawable for the chosen state leaves the
	 * current image unchanged while the background still changes.
	 */
	private void updateStatus(){
		Drawable img = null;


		if(isSelected()){
			img = mSelected;
			this.setBackgroundDrawable(mSelectedBG);
		}
		else{
			this.setBackgroundDrawable(mTransBg);
			
			if(isEnabled())
			img = mNormal;
			else
			img = mDisabled;
		}

		if(img != null)
			mImage.setImageDrawable(img);
	}


	private void setImageDrawable(Drawable img){
		mImage.setImageDrawable(img);
	}

	@Override
	public boolean onTouch(View v, MotionEvent evt){

		HLTouchStatusWidget view = (HLTouchStatusWidget) v;

		// Down shows the highlight; any later action, including up and cancel, recomputes the
		// status background.
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			setBackgroundDrawable(mHighlight);
		}
		else{
			updateStatus();
		}

		return false;
	}
	public void setText(String txt){
		mText.setText(txt);
		// Padding by length: 1 character 6 dp, 2 characters 5 dp, 3 characters 3 dp; other lengths
		// keep the previous padding.
		if (txt.length()==1) {
			mText.setPadding(dip(PADDING_LEFT_SINGLE_CHAR), dip(PADDING_TOP),0, 0);
		} else if(txt.length()==2){
			mText.setPadding(dip(PADDING_LEFT_TWO_CHAR), dip(PADDING_TOP), 0, 0);
		} else if(txt.length()==3){
			mText.setPadding(dip(PADDING_LEFT_THREE_CHAR), dip(PADDING_TOP), 0, 0);
		}
		updateStatus();
		postInvalidate();
	}

	private int dip(int dps){
		float scale = getContext().getResources().getDisplayMetrics().density;

		// Rounds to the nearest pixel; at density 1.5, 5 dp gives (int)(7.5 + 0.5) = 8.
		return (int)(dps * scale + 0.5f);    
	}
}
