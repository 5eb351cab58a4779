/*
 * Image view that shows a cycle of frame drawables on a Handler timer while enabled, and swaps in
 * pressed or disabled drawables on touch. setAnimationImages loads the frames, the delay and the
 * repeat count. setEnabled(true) restarts the cycle by posting MSG_ANIMATE, and each message moves
 * to the next frame and posts again until the frame list has wrapped _repeat times.
 * setEnabled(false) cancels pending frames and shows the disabled drawable. The touch listener
 * only swaps images.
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

/**
 * An ImageButton which supports multiple images which can be used for animation purposes.
 * 
 */
public class AnimatedTouchButton extends ImageView implements View.OnTouchListener {
	static final String	TAG	= AnimatedTouchButton.class.getName();

	private Drawable				_pressedImage, _disabledImage;
	private Drawable[]				_images;
	/**
	 * Milliseconds between frames; _repeat counts full passes over _images before the cycle stops.
	 */
	private long					_delay;
	private int						_repeat;

	private boolean					_consumed = false;
	private int						_animationIndex = 0, _animationCount = 0;

	static final int				MSG_LONGPRESS = 111,MSG_ANIMATE = 201;
	private Handler					_handler;
	private Context					_ctx;

	public AnimatedTouchButton(Context context) {
		super(context);
		_ctx = context;
		init();
	}

	public AnimatedTouchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;
		init();
	}

	public AnimatedTouchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_ctx = context;
		init();
	}

	/**
	 * Allows setting of multiple animation images for the button, causing it to cycle through them the given number of times when enabled.
	 */
	public void setAnimationImages(int[] resids, int delay, int repeat) {
		_delay = delay;
		_repeat = repeat;
		_images = new Drawable[resids.length];
		for (int i = 0; i < resids.length; i++) {
			_images[i] = _ctx.getResources().getDrawable(resids[i]);
		}
		// resids must hold at least one id, because frame 0 is shown at once.
		setImageDrawable(_images[0]);
	}

	/**
	 * Sets the pressed and disabled images to use if requested.
	 */
	public void setDrawables(Drawable pressed, Drawable disabled) {
		_pressedImage = pressed;
		_disabledImage = disabled;
		postInvalidate();
	}

	/**
	 * Set the image to display when pressed.
	 */
	public void setPressedImage(Drawable im) {
		_pressedImage = im;
		postInvalidate();
	}

	/**
	 * Set the image to use when disabled.
	 */
	public void setDisabledImage(Drawable im) {
		_disabledImage = im;
		postInvalidate();
	}

	private void init() {
		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_LONGPRESS) {
					_consumed = true;
					performLongClick();
				}
				else if (msg.what == MSG_ANIMATE) {
					// Example with 3 frames and _repeat 2: the shown frames go 1, 2, 0, 1, 2, 0.
					// At the second wrap _animationCount reaches 2, so nothing is posted, the
					// count resets to 0 and frame 0 stays on screen.
					_animationIndex++;
					if (_animationIndex == _images.length) {
						_animationIndex = 0;
						_animationCount++;
					}
					setImageDrawable(_images[_animationIndex]);
					postInvalidate();
					if (_animationCount < _repeat) {
						_handler.sendMessageDelayed(_handler.obtainMessage(MSG_ANIMATE), _delay);
					}
					else {
						_animationCount = 0;
					}
				}
			}
		};

		setOnTouchListener(this);
	}

	public void setEnabled(boolean f) {
		if (f) {
			if (_images != null) {
				_animationIndex = 0;
				_animationCount = 0;
				setImageDrawable(_images[_animationIndex]);
				// Removing pending messages first keeps repeated setEnabled(true) calls from
				// running two frame chains at the same time.
				_handler.removeMessages(MSG_ANIMATE);
				_handler.sendMessageDelayed(_handler.obtainMessage(MSG_ANIMATE), _delay);
			}
		}
		else {
			_handler.removeMessages(MSG_ANIMATE);
			if (_disabledImage != null) {
				setImageDrawable(_disabledImage);
			}
		}
		// The base state is set after the images, and onTouch reads it through isEnabled.
		super.setEnabled(f);
	}

	public boolean onTouch(View v, MotionEvent evt) {
		ImageView view = (ImageView) v;

		if (_pressedImage != null) {
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				view.setImageDrawable(_pressedImage);
			}
			else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
				if (view.isEnabled()) {
					// On release or cancel this restores the current frame, so _images must be set
					// whenever a pressed image is.
					view.setImageDrawable(_images[_animationIndex]);
				}
				else {
					view.setImageDrawable(_disabledImage);
				}
			}
		}

		// Returning false leaves the event to the view's own click and long-click handling.
		return false;
	}

}
