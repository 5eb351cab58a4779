/*
 * Hosts a title bar above a web view inside a vertical scroll view, so the title scrolls away
 * before the page itself scrolls. onMeasure sizes the web view to the container's height, offsets
 * it by the measured title height and stores that height in mTitleHeight. dispatchTouchEvent uses
 * drag direction and both scroll positions to decide whether the container may scroll.
 * dispatchTouch then routes the event to the title or to container scrolling, and always hands the
 * same event, moved into web view coordinates, to the web view. setTitleBar and setWebView must
 * run before the first measure, because onMeasure dereferences both.
 */
package com.ralrara.browser.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ScrollView;

import com.ralrara.browser.utils.MLog;

public class WebContainer extends ScrollView{
	final static String tag = "webcon"; 
	Context mContext;
	
	/**
	 * mTitleHeight is set in onMeasure and is the scroll offset at which the title is fully
	 * hidden.
	 */
	int mTitleHeight, mWindowHeight, mWindowWidth;
	int windowH, windowW;
	MWebView mWeb;
	View mTitle, mOverlayTitle, mFindView;
	AbsoluteLayout mContent;
	Main mMain;
	/**
	 * mLastY holds the previous event's Y, used to tell an upward drag from a downward one.
	 */
	float mLastY = 0;
	/**
	 * Set on a down press in the title area and cleared on up or cancel, so a whole gesture stays
	 * routed to the title even after it leaves that area.
	 */
	boolean mStartedInTitle = false;
	
	public WebContainer(Context context) {
		super(context);
		init(context);
	}
	
	public WebContainer(Context context, AttributeSet att) {
		super(context, att);
		init(context);
	}	
	
	public void prepareForFind() {
		// scroll past webpage title to the start of body
		scrollTo(0, mTitleHeight);
	}
	
	private void init(Context context){
		MLog.disable("webcon");
		mContext = context;
		mContent = new MAbsLayout(mContext);
		
		addView(mContent, ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
		
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		setVerticalFadingEdgeEnabled(false);
	}

	public void setContext(Main main){
		mMain = main;
	}
	
	public void setTitleBar(View title){
		
		mTitle = title;
		
		mTitle.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.FILL_PARENT, 
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
		
		mContent.addView(mTitle);
	}

	public void setWebView(MWebView webview){
		
		// Removing the old view first keeps only one web view in the layout.
		if(mWeb != null)
			mContent.removeView(mWeb);
		mWeb = webview;
		
		// This height is a placeholder that the next onMeasure replaces with the container height.
		mWeb.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,
				100, 0, 0));
		
		mContent.addView(mWeb);
		scrollTo(0, 0);
	}
	
	public void removeWebView(View v){

		if(v == mWeb){
			mContent.removeView(v);
			mWeb = null;
		} else{
			MLog.e(tag, "webview removal mismatch");
		}
	}
	
	public MWebView getWebView(){
		return mWeb;
	}
	
	private void initSmartGridView(){
		
	    new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, 
	    								AbsoluteLayout.LayoutParams.FILL_PARENT, 
	    								0, 58);
	}
	
	public void showOverlayTitleBar(TitleBar bar) {
		
		mOverlayTitle = bar;

        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
										AbsoluteLayout.LayoutParams.FILL_PARENT, 
										AbsoluteLayout.LayoutParams.FILL_PARENT,
										0, 0);
		
		mContent.addView(bar, lp);
	}
	
	public void hideOverlayTitleBar(){
		
		if(mOverlayTitle != null){
			mContent.removeView(mOverlayTitle);
			mOverlayTitle = null;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// resolveSize returns the spec size for an exact spec. For an exact height of 800, the web
		// view becomes 800 tall, so the container can scroll exactly one title height.
		int width = resolveSize(10, widthMeasureSpec);
		int height = resolveSize(10, heightMeasureSpec);
		
		mWeb.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, height, 0, 0));
		
		// This first pass only gives the title its measured height. The second pass places the web
		// view below it.
		measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
		
		int titleh = mTitle.getMeasuredHeight();
		
		// place the web view below the title bar and measure again
		mWeb.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, height, 0, titleh));
		
		measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
		
		mWeb.getMeasuredHeight();

		mTitleHeight = titleh;

        super.setMeasuredDimension(width, height);
    }
	
	@Override
	public void scrollTo(int x, int y) {
		
		MLog.i(tag, "scroll to: ", x, "/", y);
		super.scrollTo(x, y);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		boolean done = false;
		float currentY = event.getY();
		
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			MLog.i(tag, "------------------------------------------------");
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			
			MLog.i(tag, "scroll: ", getScrollY());
			
			if (currentY < mLastY) {
				MLog.i(tag, "move up");
				
				// With a title 60 high, scrollY 60 means the title is gone, so upward drags stop
				// scrolling the container.
				if(getScrollY() >= mTitleHeight){
					
					MLog.i(tag, "title is gone");
					done = true;
				}
				
			} else if (currentY > mLastY){
				MLog.i(tag, "moving down");
				
				// A downward drag leaves the container still when it is already at the top, or
				// when the page has its own scroll to undo first.
				if(getScrollY() == 0 || mWeb.getScrollY() > 0){
					
					done = true;
				}				
			}			
		}
		
		mLastY = currentY;
		
		return dispatchTouch(event, done);
	}
	
	private boolean dispatchTouch(MotionEvent event, boolean done){
			
		boolean handled = false;
		
		float x = event.getX();
		// Adding the container's scroll turns the touch point into layout coordinates.
		float y = event.getY() + getScrollY();
		
		if(!done){

			// A point above the web view's top lies in the title area.
			if(y < mWeb.getTop() || mStartedInTitle){
				
				MLog.i(tag, "in title");
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					mStartedInTitle = true;
				} else if(event.getAction() == MotionEvent.ACTION_UP ||
						  event.getAction() == MotionEvent.ACTION_CANCEL){

					mStartedInTitle = false;
				}
				
				handled = super.dispatchTouchEvent(event);
				
			}else{
				// onTouchEvent scrolls the container without dispatching to children, so the web
				// view still gets this event only once, below.
				handled = super.onTouchEvent(event);
			}
		} 
		
		// translate the event into web view coordinates and always pass it on
		x = getScrollX() + x - mWeb.getLeft();
		// Example: container scrolled 30, title 60, touch at 100. Layout y is 130, and the web
		// view sees 70.
		y = y - mWeb.getTop();
		
		event.setLocation(x, y);

		handled |= mWeb.dispatchTouchEvent(event);
		return handled;
	}
	
	/**
	 * An absolute layout that only logs each dispatch and its result.
	 */
	class MAbsLayout extends AbsoluteLayout{
		
		public MAbsLayout(Context context) {
			super(context);
			init();
		}
		
		public void init(){
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			
			MLog.i(tag, " mabs dispatch te");
			
			boolean handled = super.dispatchTouchEvent(ev);
			MLog.i(tag, "handled: ", handled);
			
			return handled;
		}
	}
	
}
