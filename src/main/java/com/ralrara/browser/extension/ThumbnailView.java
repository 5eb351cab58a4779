/*
 * Image view that sizes itself from its suggested minimum size and, once the inherited
 * mResultReceived flag is set, paints a play icon over its centre. Every constructor calls init,
 * so the icon is loaded before any draw.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralrara.browser.toolbar.ResourceMappings;

public class ThumbnailView extends DLImageView{

	static final String TAG = "thumb";
	Drawable mPlayImage;
	
	Context mContext;
	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ThumbnailView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public ThumbnailView(Context context) {
		super(context);
		init(context);
	}
	private void init(Context ctx){
		mContext = ctx;
		mPlayImage = mContext.getResources().getDrawable(ResourceMappings.drawable.play_icon);
	}
	
	@Override
	protected synchronized void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int dh = 0;
		dh = getSuggestedMinimumHeight();

		// resolveSize keeps the minimum under an UNSPECIFIED spec, caps it at the spec size under
		// AT_MOST, and uses the spec size under EXACTLY.
		int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = resolveSize(dh, heightMeasureSpec);
		setMeasuredDimension(w, h); 
	}
	
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		//draw the play icon
		if (mResultReceived) {
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			// The icon is a centred square a quarter of the width on a side: for a 200x120 view,
			// iw is 50, giving bounds 75, 35, 125, 85.
			int iw = w/4;
			int l = w/2 - iw/2;
			int r = w/2 + iw/2;
			int t = h/2 - iw /2;
			int b = h/2 + iw/2;
			mPlayImage.setBounds(l, t, r, b);
			mPlayImage.draw(canvas);
		}
	}
	
}
