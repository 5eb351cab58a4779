/*
 * Shows one drawable normally, another while pressed and a third while disabled. onTouch swaps to
 * the pressed image on down, and back to the normal or disabled image on up or cancel; it does
 * nothing if no pressed image is set. setEnabled swaps between the normal and disabled images in
 * the same way. Because onTouch returns false, the view's own click handling still receives each
 * event.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/** Image button that swaps its drawable on touch events
 */
public class TouchButton extends ImageView implements View.OnTouchListener {

	static final int MSG_LONGPRESS = 111;
	static final String TAG = TouchButton.class.getName();
	
	private boolean _consumed = false;
	protected Drawable _image; 
	protected Drawable _pressedImage;
	protected Drawable _disabledImage;
	private Handler _handler;
	
	public TouchButton(Context context) {
		super(context);
		init();
	}

	public TouchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TouchButton(Context context, AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
		
		// Created only by the three-argument constructor. A MSG_LONGPRESS message marks the touch
		// as consumed and fires a long click.
		_handler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				if (msg.what == MSG_LONGPRESS)
				{
					_consumed = true;
					performLongClick();
				}
			}
			
		};
	}

	public void setDrawables(final Drawable im, final Drawable pressed, final Drawable disabled) {
		_image = im;
		setImageDrawable(im);
		_pressedImage = pressed;
		_disabledImage = disabled;		
		postInvalidate();
	}

	public void setImage(final Drawable im)
	{
		_image = im;
		setImageDrawable(im);
		postInvalidate();
	}
	
	public void setPressedImage(final Drawable im)
	{
		_pressedImage = im;
		postInvalidate();
	}

	public void setDisabledImage(final Drawable im)
	{
		_disabledImage = im;
		postInvalidate();
	}

	private void init() {
		setOnTouchListener(this);
		// Takes any drawable the view already has, for example one set by the superclass
		// constructor from layout attributes, as the normal image.
		_image = getDrawable();		
	}
	
	@Override
	public void setEnabled(final boolean enabled) {
		// Each state image is applied only if it is set, so a null disabled image leaves the
		// current drawable showing.
		if (enabled) {
			if (_image != null) {
				setImageDrawable(_image);
			} 
		} else {
			if (_disabledImage != null) {
				setImageDrawable(_disabledImage);
			}
		}
		
		super.setEnabled(enabled);
	}

	/** Handle the touch events
	 * 
	 * Swap the drawable on press/unpress
	 */
	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		ImageView view = (ImageView) v;
		if (_pressedImage != null) {
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				view.setImageDrawable(_pressedImage);
			} else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
				// The enabled state is checked again on release, so a button disabled during a
				// press shows the disabled image.
				if (view.isEnabled()) {
					view.setImageDrawable(_image);
				} else {
					view.setImageDrawable(_disabledImage);
				}
			}
		}

		return false;
	}
}
