/*
 * An ImageView that draws in one of two modes chosen in onDraw. When build_version is 3 and action
 * is set, it draws the snapshot bitmap into a rect whose edges step inward on every frame,
 * invalidating itself until a threshold is crossed and then calling the RectInterfaceListener. In
 * every other case it paints a scaled picture of the top WebView of the window given to setWindow,
 * and that window's WebViews trigger a redraw whenever they produce a new picture. The listener
 * has to be registered through onRectEndListener before the animation ends; otherwise the
 * resulting NullPointerException is caught and printed.
 */
package com.ralrara.browser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralrara.browser.utils.MLog;

public class DummyWebView extends ImageView{
		static final String TAG=DummyWebView.class.getName();
		private WindowList.WebWindow _webWindow;
		/**
		 * Given in dip and converted to pixels by init; onMeasure uses only the width floor.
		 */
		int _minWidth=200;
		int _minHeight=400;

		Bitmap bitmap=null;
		
		  /**
		   * Portrait target rect in canvas pixels; onDraw moves these edges on each frame, so they
		   * act as animation state for this instance.
		   */
		  public float por_x1=42;
		  public float por_y1=9;
		  public float por_x2=294;
		  public float por_y2=396;
		 
		 
		  /**
		   * Landscape counterpart of the portrait rect, stepped by onDraw in the same way.
		   */
		  public float land_x1=70;
		  public float land_y1=10;
		  public float land_x2=420;
		  public float land_y2=290;
		  
		private Bitmap bm;
		private boolean action;
		private int build_version;
		/**
		 * 1 selects the portrait animation and 0 the landscape one; any other value draws nothing
		 * in the animation branch.
		 */
		int CONFIG_MODE;
		int heightPixels;
		
		public DummyWebView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}		
		
		
	      public DummyWebView(Context context, Bitmap bm, int orientation, int heightPixels, boolean action2, int rectBottom, int build_version) {
	            this(context, null);
	            CONFIG_MODE=orientation;
	            this.heightPixels=heightPixels;
	            this.bm=bm;
	            this.action=action2;
	            this.build_version=build_version;
			init();
	        }
		
		public DummyWebView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
			init();

		}		
		
		private void init(){
    		_minWidth=dip(200);
    		_minHeight=dip(400);
		}
		
	    private int dip(int pixels)
	    {
	        float scale = getResources().getDisplayMetrics().density;
	        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 200 at density 1.5
	        // gives 300.5 and becomes 300.
	        return (int) (pixels * scale + 0.5f);
	    }		
        
      public interface RectInterfaceListener{
    	  
    	   public void onRectEndlistener();
    	  
       }
        
          RectInterfaceListener listener;    	
        
    	public void onRectEndListener(RectInterfaceListener listener) {
    			  this.listener = listener;
    		
    	}		
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int bgh = 0;
			int dw = Math.max(_minWidth, getSuggestedMinimumWidth());
			int dh = Math.max(_minHeight, bgh);
			// Height is always 1.5 times the width, replacing the minimum-height value, e.g. dw
			// 400 gives dh 600; resolveSize then fits both values to the parent's specs.
			dh = dw * 3 / 2;
			int w = resolveSize(dw, widthMeasureSpec);
			int h = resolveSize(dh, heightMeasureSpec);
			
			setMeasuredDimension(w, h);
		
		}				

		@Override
		protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
			// Shrink the snapshot bitmap a step per frame until the end rect is reached, then notify the listener
			if(build_version==3&&action ){
	            	if(CONFIG_MODE==1){
	                // portrait
	            		RectF rect = new RectF(por_x1, por_y1, por_x2, por_y2);
	                    if(this.bm!=null){
	            		canvas.save();
	            		canvas.drawBitmap(this.bm, null, rect, null);
	            		canvas.restore();
	                    }
	            
	                    // After n frames x1 is 42+2n and y1 is 9+4.5n; at n=10 (62, 54) the check
	                    // still passes, and at n=11 (64, 58.5) it fails, so the listener fires on
	                    // the eleventh draw.
	                    por_x1++;
	                    por_x1++;
	                    
	                    por_y1=por_y1+4.5f;
	                    
	                    por_x2=por_x2-2.17f;
	            
	                    por_y2=por_y2-4.33f;
	                    
	            if(por_x1<64 && por_y1<57){
	                invalidate();
	            }
	            else{
		            	try{
	            		listener.onRectEndlistener();	
		            	}
		            	catch(NullPointerException  e){
		            		e.printStackTrace();
		            	}
      	
	            }
	            	}
	            	else if(CONFIG_MODE==0){
                    // Landscape
                    RectF rect = new RectF(land_x1, land_y1, land_x2, land_y2);
                        if(this.bm!=null){
                		canvas.save();
                		canvas.drawBitmap(this.bm, null, rect, null);
                		canvas.restore();
                        }
                
                    // After n frames x1 is 70+5n and y1 is 10+4n; x1 reaches 145 at n=15, so the
                    // listener fires on the fifteenth draw.
                    land_x1=land_x1+5;
                    land_y1=land_y1+4;
                    land_x2=land_x2-5;
                    land_y2=land_y2-4;
                    
                if(land_x1<145 && land_y1<73){
                    invalidate();
                }
                else{
	                	try{
	                		listener.onRectEndlistener();	
	                	}
	                	catch(NullPointerException  e){
	                		e.printStackTrace();
	                	}
          	
                }
                	}
			}
                	
                	
	            	else{ if(_webWindow != null) {
	            			WebView w = _webWindow.getTopWindow();
	            			if(w != null) {
			            		Picture p = w.capturePicture();
			            		canvas.save();
			            		// Maps the WebView's content onto this view's width, e.g. this
			            		// view 400 wide, WebView 800 wide at scale 1.0 gives s 0.5.
			            		float s = getWidth() * w.getScale() / w.getWidth();
			            		canvas.scale(s, s);
			            		// Shifting by the scroll offset places the currently scrolled-to
			            		// region at this view's top-left corner.
			            		canvas.translate(-w.getScrollX(), -w.getScrollY());
			            		
			            		canvas.drawPicture(p);
			            		
			            		canvas.restore();
	            			}
				}
		}
	}	
	
		public void setWindow(WindowList.WebWindow w) {
			_webWindow = w;
			// One listener serves both the main and the sub WebView, so a new picture from either
			// one invalidates this thumbnail; a null window only clears the reference.
			if(w != null && w.getWebView() != null) {
				Listener l = new Listener();
				w.getWebView().setPictureListener(l);
				if(w.getSubWebView() != null) {
					w.getSubWebView().setPictureListener(l);
				}
			}
		}
		
		private class Listener implements WebView.PictureListener {
			@Override
			public void onNewPicture(WebView view, Picture p) {
				invalidate();
			}
		}
		
		/**
		 * Logs the window title, its top WebView and the captured picture's size, for diagnostics
		 * only.
		 */
		public void printView() {
			if(_webWindow != null) {
				MLog.i(TAG, "view: " + _webWindow.getTitle());
				WebView w = _webWindow.getTopWindow();
				MLog.i(TAG, "  webview: " + w);
				if(w != null) {
					Picture p = w.capturePicture();
					MLog.i(TAG, "  pic: " + p);
					MLog.i(TAG, "  picsize: " + p.getWidth() + " " + p.getHeight());
				}
			}
		}

}
