/*
 * Text view used as a checkbox whose checked state is shown only by the text color: yellow when
 * checked, grey when not. A click flips _checked at once and plays a vertical shrink. After
 * ANIMATION_DELAY it recolors the text, plays a grow, then calls _listener if one is set.
 * isSelected and setSelected are overridden to read and write this checked state instead of the
 * view's selection, and setSelected plays the same shrink and grow.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class Checkbox extends TextView {
	static final String	TAG				= Checkbox.class.getName();
	boolean							_checked		= false;
	int								_checkedFG		= Color.argb(255, 255, 225, 0);
	int								_uncheckedFG	= Color.argb(255, 192, 192, 192);
	int								_checkedBG		= Color.argb(255, 0, 0, 1);
	int								_uncheckedBG	= Color.argb(255, 0, 0, 1);
	static final long				ANIMATION_DELAY	= 100;
	static final int				MIN_HEIGHT		= 42;
	View.OnClickListener			_listener;
	Checkbox						_myself;

	public Checkbox(Context context) {
		super(context);
		init();
	}

	public Checkbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Checkbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Gives the anonymous listener and runnables a direct reference to this view.
		_myself = this;
		setGravity(Gravity.CENTER_VERTICAL);
		setMinHeight(MIN_HEIGHT);
		update();
		// update runs first, so a new box starts grey because _checked starts false.
		setOnClickListener(_clickHandler);
	}

	private void animateSelection() {
		// Shrink scales the height from 1 to 0.1 and grow scales it from 0 back to 1, both
		// pivoting on the left edge and the vertical centre; the width stays at 1.
		final Animation shrinkAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, .1f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		final Animation growAnim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		shrinkAnim.setDuration(ANIMATION_DELAY);
		growAnim.setDuration(ANIMATION_DELAY);
		_myself.startAnimation(shrinkAnim);
		// The recolor waits for the shrink to finish, so the color changes while the text is
		// squashed.
		postDelayed(new Runnable() {
			public void run() {
				_myself.setVisibility(View.INVISIBLE);
				update();
				_myself.setVisibility(View.VISIBLE);
				_myself.startAnimation(growAnim);
			}
		}, ANIMATION_DELAY);
	}

	private void update() {
		if (_checked) {
			setTextColor(_checkedFG);
		}
		else {
			setTextColor(_uncheckedFG);
		}
	}

	/**
	 * _checked flips right away, so the delayed update shows the new state. _listener, when set, is
	 * called 100 ms later.
	 */
	private View.OnClickListener _clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			final Animation shrinkAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, .1f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			final Animation growAnim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			shrinkAnim.setDuration(ANIMATION_DELAY);
			growAnim.setDuration(ANIMATION_DELAY);
			_myself.startAnimation(shrinkAnim);
			postDelayed(new Runnable() {
				public void run() {
					_myself.setVisibility(View.INVISIBLE);
					update();
					_myself.setVisibility(View.VISIBLE);
					_myself.startAnimation(growAnim);
					if (_myself._listener != null) {
						_myself._listener.onClick(_myself);
					}
				}
			}, ANIMATION_DELAY);
			_checked = !_checked;
		}
	};

	@Override
	public boolean isSelected() {
		return _checked;
	}

	@Override
	public void setSelected(boolean checked) {
		_checked = checked;
		update();
		// update has already recolored, so the delayed update inside animateSelection sets the
		// same color again while the view is squashed.
		animateSelection();
	}
}
