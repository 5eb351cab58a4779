/*
 * Horizontal row of dot images in which the dot at one index can be highlighted. setTotal rebuilds
 * the row with n dots in the normal drawable. setSelected gives the selected drawable to the dot
 * at the given index and the normal one to the rest. init loads both drawables once from
 * ResourceMappings.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrara.browser.toolbar.ResourceMappings;

public class Dots extends LinearLayout {
  int total;
  Context mContext;
  Drawable dotNormal, dotSelected;
  LinearLayout.LayoutParams mDotLP;
  
  public Dots(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    init();
  }

  public Dots(Context context) {
    super(context);
    mContext = context;
    init();
  }
  
  public void setTotal(int n) {
    removeAllViews();
    total = n;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    params.leftMargin = 3;
    params.rightMargin = 3;
    params.gravity = Gravity.CENTER;
    for (int i=0;i<n;i++) {
      ImageView iv = new ImageView(mContext);
      iv.setLayoutParams(mDotLP);
      iv.setImageDrawable(dotNormal);
      // addView with params replaces the layout params set just above, so each dot gets 3-pixel
      // side margins and centre gravity.
      addView(iv, params);
    }
  }
  
  /**
   * Example: with total 4 and ix 2, only the third dot shows dotSelected. An ix outside 0 to
   * total-1 leaves every dot normal. The children must still be the total dots made by setTotal.
   */
  public void setSelected(int ix) {
    for (int i=0;i<total;i++) {
      ImageView iv = ((ImageView) getChildAt(i));
      if (i != ix) {
        iv.setImageDrawable(dotNormal);
      } else {
        iv.setImageDrawable(dotSelected);        
      }
    }
  }
  
  private void init() {
    mDotLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    setOrientation(LinearLayout.HORIZONTAL);
    
    dotNormal = mContext.getResources().getDrawable(
        ResourceMappings.drawable.off_dot);
    dotSelected = mContext.getResources().getDrawable(
        ResourceMappings.drawable.on_dot);

  }
}
