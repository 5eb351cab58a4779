/*
 * Base for a menu-bar extension: a button and a popup view that a subclass builds in init, plus
 * show, hide and toggle state and hooks for page, tab, lifecycle and configuration events. The
 * constructor caches screen metrics, calls init for the extension's id and then hides the view.
 * isShowing records whether the panel counts as open, and toggle uses it to choose between close
 * and show. setVisible calls onAttach or onDetach only when the value actually changes.
 */
package com.ralrara.browser.core.toolbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrara.browser.R;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.widget.HLTouchText;

public abstract class MenuExtension {
    /**
     * Set once from init and reported by getId.
     */
    private int id;
    
    protected Main context;
    protected boolean isShowing;
    /**
     * Starts true, so a first setVisible(true) changes nothing and calls no hook.
     */
    protected boolean isVisible = true;
    
    protected HLTouchText button;
    protected View view;
    
    protected int screenWidth;
    protected int screenHeight;
    protected float density;
    
    public MenuExtension(Main context) {
        this.context = context;
        
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        density = context.getResources().getDisplayMetrics().density;
        
        // init must assign button and view, because hide on the next line dereferences both.
        id = init();
        hide();
    }
    
    // Implemented by derived class to initialize its view and button
    // and return the view id for menu bar.
    abstract int init();
    
    void onAttach() {
        
    }
    
    void onDetach() {
        
    }
    
    protected void show(boolean isAuto) {
        isShowing = true;
        
        button.setSelected(true);
        
        view.setVisibility(View.VISIBLE);
        animateIn(view);
        
        // Only user-initiated shows are logged; a null event id, the default, logs nothing.
        if (!isAuto) {
            String clickEventId = getClickEventId();
            if (clickEventId != null) {
                FlurryHelper.logEvent(clickEventId);
            }
        }
    }
    
    /**
     * Does not clear isShowing, so a panel hidden by MenuExtensionAdapter.hideAll still counts as
     * open and rePopupExtension can show it again.
     */
    protected void hide() {
        button.setSelected(false);
        view.setVisibility(View.GONE);
    }
    
    /**
     * Unlike hide, this also clears isShowing, so the next toggle shows the panel.
     */
    public void close() {
        hide();
        isShowing = false;
    }
    
    public void load() {
        
    }
    
    public void unload() {
        
    }
    
    public void pause() {
        
    }
    
    public void resume() {
        
    }
    
    public final void setVisible(boolean isVisible) {
        if (this.isVisible != isVisible) {
            this.isVisible = isVisible;
            if (isVisible) {
                onAttach();
            } else {
                onDetach();
            }
        }
    }
    
    /**
     * Only width and height are refreshed; density keeps its constructor value.
     */
    public void onConfigurationChanged(boolean isLandscape) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }
    
    /**
     * By default every page load start closes the panel.
     */
    public void onPageLoadStart(String url) {
        close();
    }
    
    public void onPageLoadFinish(String url) {
        
    }
    
    public void onTabChanged(String url) {

    }
    
    /**
     * Arguments are in dp and converted with dip; a FILL_PARENT argument leaves that dimension of
     * the current params untouched. The view must already have layout params, as it does after
     * addView.
     */
    protected final void setLayoutParams(int w, int h) {
        LayoutParams param = view.getLayoutParams();
        if (w != LayoutParams.FILL_PARENT) {
            w = dip(w);
            param.width = w;
        }
        
        if (h != LayoutParams.FILL_PARENT) {
            h = dip(h);
            param.height = h;
        }
        view.setLayoutParams(param);
    }
    
    /**
     * Multiplies by the current density and rounds half up by adding 0.5 before truncating; e.g.
     * 101 at density 1.5 gives 151.5 + 0.5, so 152.
     */
    final int dip(int pixel) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pixel * scale + 0.5f);
    }
    
    public void toggle(boolean isAuto) {
        if (isShowing) {
            close();
        } else {
            show(isAuto);
        }
    }
    
    public final int getId() {
        return id;
    }
    
    protected String getClickEventId() {
        return null;
    }
    
    public final HLTouchText getButton() {
        return button;
    }
    
    public final View getView() {
        return view;
    }
    
    public final boolean isVisible() {
        return isVisible;
    }
    
    /**
     * Weight 1 for every button lets MenuExtensionAdapter.add share the bar's width equally by
     * setting weightSum to the extension count.
     */
    public void addButton(ViewGroup base) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        params.weight = 1.0f;
        params.gravity = Gravity.CENTER;
        
        base.addView(button, params);
    }
    
    /**
     * The base must be a RelativeLayout containing R.id.menuitem_bar, since the view is placed
     * above it and centred horizontally.
     */
    public void addView(ViewGroup base) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.menuitem_bar);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        
        base.addView(view, params);
    }
    
    /**
     * A 250 ms slide-in; focus moves to the view only once the animation ends.
     */
    protected void animateIn(final View view) {
        final Animation ani = AnimationUtils.makeInChildBottomAnimation(context);
        ani.setDuration(250);
        view.setAnimation(ani);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                view.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
        });
        ani.start();
    }
}
