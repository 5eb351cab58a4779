/*
 * Base class for a toolbar extension: a button plus an optional pop-up view, built from an
 * ExtensionConfig. The constructor calls the subclass's init() to create the button and view,
 * wires the config's drawable-change callback, and starts the extension hidden. toggle, show,
 * close and hide move the extension between open and closed by changing the button's selection and
 * the view's visibility. The adapter places the button and view through addButton and addView, and
 * sends page, tab and lifecycle events to the hook methods, which subclasses override.
 */
package com.ralrara.browser.toolbar;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.widget.HLTouchText;

public abstract class MenuExtension {	
	protected HLTouchText button;
	protected View view;
	/**
	 * True from show() until close(). hide() leaves it set, so the adapter can reopen the
	 * extension later.
	 */
	protected boolean isShowing;
	/**
	 * Starts true, so a first setVisible(true) returns at once and does not call onAttach().
	 */
	protected boolean isVisible = true;
	protected ExtensionConfig extensionConfig;
	protected MainActivity context;
	protected int screenWidth;
	protected int screenHeight;
	protected float density;
	/**
	 * Slot in the adapter's list, starting at 0. addView uses index % VISIBLE_EXTS as the column
	 * within a gallery page.
	 */
	protected int index;
	private int extensionId;
	protected ExtensionDrawableChangeListener drawableChangeListener;
	

	/***************************************
	 * Construction
	 */
	public MenuExtension(MainActivity context, ExtensionConfig extension) {
		
		this.extensionConfig = extension;
		this.context = context;		
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        density = context.getResources().getDisplayMetrics().density;
        
        // Index is used for positioning the extension's view. 
		index = extension.getPosition();

		extensionId = extensionConfig.getId();
		
		/* Refreshes the button's images on the UI thread when the
		 * config's drawable changes. 
		 **/
		drawableChangeListener = new ExtensionDrawableChangeListener() {
			
			@Override
			public void onDrawableChanged() {
				MenuExtension.this.context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
						button.setDisabledImage(extensionConfig.getButtonImage());				
						button.setSelectedImage(extensionConfig.getButtonImage(), 
								MenuExtension.this.context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight),
								-1);
					}
				});
				
			}
			
		};
		// init() must assign button, because the next lines call it. It runs before the subclass's
		// field initializers, so a field initialized in its declaration can overwrite a value set
		// in init().
		init();
		
		// Common for all extensions
		button.setSelectedBkgImage(context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight));
		
		// A subclass's init() may set the listener to null, in which case nothing is registered
		// with the config.
		if(drawableChangeListener != null)
			extensionConfig.setDrawableChangeListener(drawableChangeListener);
		button.setId( extensionId );
		
		// Do not animate at the very beginning
		hide();
	}
	
	abstract void init();
	
	/****************************************
	 * Setup
	 */
	void onAttach() {
		
	}

	void onDetach() {
		
	}
	
	public void load() {
		
	}
	
	public void unload() {
		
	}
	
	/**
	 * Hooks fire only on a real change, so repeated calls with the same value do nothing.
	 */
	public final void setVisible(boolean visible) {
		
		if(this.isVisible == visible)
			return;
		
		this.isVisible = visible;
		if(this.isVisible) {
			onAttach();
		}else {
			onDetach();
		}		
		
	}
	
	public void onConfigurationChanged(boolean landscape) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;

	}
	
	public void pause() {
		
	}
	
	public void resume() {
		
	}

	
	// @OverrideMe
	public void onPageLoadStart(String url) {
		// By default any open pop-up closes when a new page starts loading.
		close();
	}
	
	// @OverrideMe
	public void onPageLoadFinish(String url) {
		
	}
	
	// @OverrideMe
	public void onTabChanged(String url) {
		
	}

	
	/*******************************************
	 * Click Opertaions
	 */
	public void toggle(boolean isAuto) {
		if (isShowing) {
			close();
		}
		else {
			show(isAuto);
		}
	}
	
	/**
	 * isAuto is true when the adapter reopens the extension itself, so only user clicks are
	 * logged.
	 */
	protected void show(boolean isAuto) {
		isShowing = true;
		selectButton();
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			animateIn(this.view);
		}	

		if (!isAuto)
			logClickEvent();
		
	}
	
	// @OverrideMe
	protected void selectButton() {
		button.setSelected(true);
		button.getImage().setBackgroundResource(ResourceMappings.drawable.ic_menu_highlight);
	}
	
	// @OverrideMe
	protected void deselectButton() {
		button.getImage().setBackgroundResource(ResourceMappings.drawable.transbg);
		button.setSelected(false);
	}

	/**
	 * Hides the view with the bar but keeps isShowing, so MenuExtensionAdapter.rePopupExtension
	 * opens it again when the bar comes back. close() is the user closing it.
	 */
	// @OverrideMe
	protected void hide() {
		deselectButton();
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike hide(), this clears isShowing, so rePopupExtension will not reopen the extension.
	 */
	public void close() {
		deselectButton();
		
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		isShowing = false;
	}
	
	
	/*********************************************
	 * Add the Button and View to their parents once all
	 * have been created.
	 */
	public void addButton(ViewGroup btnGroup, int totalChild) {
		// Weight 1 with wrap width makes the buttons on one page share its width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		btnGroup.addView(button, lp);
	}
	
	// @OverrrideMe
	public void addView(ViewGroup buttonParent, ViewGroup parent) {
		// Extensions without a view add nothing. The view sits above the gallery; for example,
		// with four per page, indexes 0 and 4 align left, 3 and 7 align right, and 1, 2, 5 and 6
		// are centered.
		if (view != null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, buttonParent.getId());
			// The column within a gallery page decides alignment: the first column aligns left,
			// the last aligns right, and the rest are centered.
			if (index % Configurations.VISIBLE_EXTS == 0 ) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			}
			else if (index % Configurations.VISIBLE_EXTS == (Configurations.VISIBLE_EXTS - 1)) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
			else {
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
			
			parent.addView(view, lp);
		}
	}
	
	/**
	 * Takes sizes in dp, and -1 keeps the current value. It needs view to already have layout
	 * params, for example after addView.
	 */
	protected final void setLayoutParams(int width, int height) {
		if (view != null) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (width != -1) {
				lp.width = dip(width);
			}
			
			if (height != -1) {
				lp.height = dip(height);
			}
			
			view.setLayoutParams(lp);
			
		}
	}
	


	/****************************************
	 * IDs
	 */
	public final int getId() {
		return extensionId;
	}
	
	// @OverrideMe
	protected String getClickEventId() {
		return null;
	}

		
	/******************************
	 * Utilities
	 */

	protected void animateIn(final View view) {
		// A 250 ms slide-in from the bottom; the view takes focus once the animation ends.
		Animation ani = AnimationUtils.makeInChildBottomAnimation(context);
		ani.setDuration(250);
		view.setAnimation(ani);
		
		ani.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {}
			
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
				view.requestFocus();
			}
		});
		
		ani.start();		
	}
	
	/**
	 * Rounds to the nearest pixel, for example 7 dp at density 1.5 gives 10.5 + 0.5 = 11 px. It
	 * reads density fresh on each call rather than using the cached field.
	 */
	final int dip(int ndip) {
		float density = context.getResources().getDisplayMetrics().density;
		
		return (int)( (ndip * density) + 0.5f);
	}


	public final HLTouchText getButton() {
		return button;
	}


	public final View getView() {
		return view;
	}
	
	public final boolean isVisible() {
		return this.isVisible;
	}

	/**
	 * Always logs the toolbar event, adds a second event for any extension that is not a VideoExt,
	 * and adds a third only when getClickEventId() returns non-null.
	 */
	protected void logClickEvent() {
		FlurryHelper.logEvent("BUTTON_PRESSED_FROM_TOOLBAR");
		if (!(this instanceof VideoExt)) 
			FlurryHelper.logEvent("NON_VIDEO_BUTTON_PRESSED");
		String clickEvent = getClickEventId();
		if (clickEvent != null)
			FlurryHelper.logEvent(clickEvent);
	}
	
	public ExtensionConfig getExtensionConfig() {
		return this.extensionConfig;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
}
