/*
 * Image button that swaps between normal, pressed and disabled drawables and shows a highlight
 * background while pressed. It registers itself as its own touch listener, and onTouch changes
 * only visuals and returns false so the platform's click handling still runs. Drawables come from
 * setDrawables or the individual setters, with the normal image first taken from whatever the view
 * already shows.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralrara.browser.R;

/**
 * 加入了touch 消息处理，背景变色
 * 使用方法， 必须调用setDrawables
 * 设置正常下的图标，pressed图标和disabled图标
 */

public class HLTouchButton extends ImageView implements View.OnTouchListener  {
	
	static final String TAG = HLTouchButton.class.getName();

	
	protected Drawable _image;
	protected Drawable _pressedImage;
	protected Drawable _disabledImage;

	protected Drawable mHighlightDrawable;
	
	private boolean _consumed = false;
	
	private Handler _handler;
	
	final static int MSG_LONGPRESS =   111;

	
	public HLTouchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HLTouchButton(Context context) {
		super(context);
		init(context);
	}
	
	public HLTouchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		// Only this constructor creates the handler, so with the other two _handler stays null; a
		// MSG_LONGPRESS message marks the touch consumed and fires a long click.
		_handler = new Handler(){
			public void handleMessage(Message m){
				if(m.what == MSG_LONGPRESS){
					_consumed = true;
					performLongClick();
				}
			}
		};
	}
	
	public void setDrawables(Drawable im, Drawable pressed, Drawable disabled){
		_image = im;
		setImageDrawable(im);
		_pressedImage = pressed;
		_disabledImage = disabled;
		
		postInvalidate();
	}
	
	public void setImage(Drawable im){
		_image = im;
		setImageDrawable(im);
		postInvalidate();
	}
	
	public void setPressedImage(Drawable im){
		_pressedImage = im;
		postInvalidate();
	}
	
	public void setDisabledImage(Drawable im){
		_disabledImage = im;
		postInvalidate();
	}
	
	private void init(Context ctx){
		
		setOnTouchListener(this);
	
		// Captures any drawable the superclass constructor already applied, such as one set
		// through layout attributes.
		_image = getDrawable();
		
		mHighlightDrawable = ctx.getResources().getDrawable(R.drawable.ic_menu_highlight);
		
	}
	
	
	@Override
	public void setEnabled(boolean f) {
		// Swaps the image before updating the enabled flag; a null stored drawable leaves the
		// current image shown.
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
		
		ImageView view = (ImageView) v;
		
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			
			setBackgroundDrawable(mHighlightDrawable);
			if(_pressedImage != null)
				view.setImageDrawable(_pressedImage);
			
		} else if (evt.getAction() == MotionEvent.ACTION_UP) {
			// Chooses by enabled state at lift time, writing the stored drawable even when it is
			// null.
			if(view.isEnabled())
				view.setImageDrawable(_image);
			else
				view.setImageDrawable(_disabledImage);
			
			setBackgroundDrawable(null);
			
		} else if (evt.getAction() == MotionEvent.ACTION_CANCEL || evt.getAction() == MotionEvent.ACTION_OUTSIDE) {
			// Restores the normal image only when a pressed image was shown.
			if(_pressedImage != null)
				view.setImageDrawable(_image);
			
			setBackgroundDrawable(null);
		}	
		
        return false;
	}
	
	
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	
}
