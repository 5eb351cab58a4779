/*
 * Builds the confirmation view from a layout, wires Cancel to close the activity and OK to run
 * doClear before closing, and brackets the screen's visible lifetime with an analytics session
 * opened in onStart and ended in onStop.
 */
package com.ralrara.browser.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;

import com.ralrara.browser.R;
import com.ralrara.browser.core.historybookmark.BrowserBookmarksAdapter;
import com.ralrara.browser.utils.FlurryHelper;

/**
 * Confirmation screen. OK wipes the WebView cache, the stored form data and the browser's history
 * and then closes. Cancel only closes.
 */
public class ClearData extends Activity{
		
		@Override
		public void onCreate(Bundle state){
			super.onCreate(state);
			// The activity is captured in a final local so the anonymous click listeners below can
			// call doClear and finish on it.
			final ClearData data=this;
			LayoutInflater inflater = getLayoutInflater();
			final View v = inflater.inflate(R.layout.cleardata,null);

            Button cancel = (Button)v.findViewById(R.id.cd_cancel);
            Button ok = (Button)v.findViewById(R.id.cd_ok);

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	data.finish();
                }
            });
            
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	data.doClear();
                	data.finish();
                }
            });
            
			setContentView(v);			            
		}
		
		public void doClear(){
			// A fresh WebView exists only to reach clearCache; passing true removes the disk cache
			// files too, and the view is destroyed once the clearing calls return.
			WebView wv = new WebView(this);
			wv.getSettings();
			wv.clearCache(true);
			// Form data and history are the browser's stored ones, not this throwaway view's.
			WebViewDatabase.getInstance(this).clearFormData();
			BrowserBookmarksAdapter.clearHistory(getContentResolver());
			wv.destroy();

            // doClear is called from the OK click handler, so this pause blocks the UI thread and
            // delays finish by two seconds.
            try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}       
		
		@Override
		protected void onStart() {
		    super.onStart();
		    FlurryHelper.startSession(this, "YOUR_FLURRY_API_KEY");
		  }
		   @Override
		  protected void onStop() {
		    // Ending the session before super.onStop mirrors onStart, which opens it after
		    // super.onStart.
		    FlurryHelper.endSession(this);
		    super.onStop();
		  }
		
}
