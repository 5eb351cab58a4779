/*
 * Full-screen viewer that pages through a list of image DOs passed in the launching Intent.
 * onCreate reads the list and the start index, places a DLImageView in the inflated gallery
 * layout, and wires the left and right arrows and horizontal flings to prevImage and nextImage.
 * All paging goes through loadImage, which sets mCurrentPos and mURL and then updates the arrows'
 * visibility. The screen is kept on with a wake lock that follows the keep-on preference in
 * onCreate and onResume and is released in onPause.
 */
package com.ralrara.browser.extension;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrara.browser.R;
import com.ralrara.browser.core.historybookmark.BookmarkTabActivity;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public class ImageGalleryActivity extends Activity {

	static final String TAG = "IGActivity";
	LinearLayout 		mContent;
	DLImageView			mImageView;
	ImageView			mLeft;
	ImageView			mRight;
	ImageView			mOpen;
	ArrayList<DO>		mImageData;
	int					mCurrentPos;
	GestureDetector		mGesture;

	View				mMainView;
	String				mURL;

	PowerManager.WakeLock 		mScreenLock;

	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		MLog.disable(TAG);
		
		Intent intent = getIntent();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    boolean showStatusBar = PreferencesSettings.getInstance().isShowStatusBar();
		if (!showStatusBar)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		boolean keepOn =  PreferencesSettings.getInstance().isKeepOn();
		setKeepScreenOn(keepOn);
		MLog.i(TAG, "step1");
		// Expects the extras "datalist", a serializable list of DO, and "itempos". The position
		// defaults to 0 and is range-checked in loadImage.
		mImageData = (ArrayList<DO>)intent.getSerializableExtra("datalist");
		MLog.i(TAG, "step2");
		mCurrentPos = intent.getIntExtra("itempos", 0);
		MLog.i(TAG, "step3");
		mMainView = LayoutInflater.from(this).inflate(R.layout.explore_gallery, null);
		mContent = (LinearLayout)mMainView.findViewById(R.id.exgallery_content);
		mImageView = new DLImageView(this);
		// Fits each image to the view, shows a spinner while it loads, and skips the cache.
		mImageView.setScaling(DLImageView.SCALE_FIT);
		mImageView.setUseSpinner(true);
		mImageView.setUseCache(false);
		mContent.addView(mImageView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setContentView(mMainView);
		mLeft = (ImageView)mMainView.findViewById(R.id.exgallery_left);
		mRight = (ImageView)mMainView.findViewById(R.id.exgallery_right);
		mOpen = (ImageView)mMainView.findViewById(R.id.exgallery_open);
		mOpen.setVisibility(View.GONE);
		mLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prevImage();
			}
		});
		mRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nextImage();
			}
		});
		// Opens the image currently on screen, because every loadImage call replaces mURL.
		mOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browseImage(mURL);
			}
		});
		mGesture = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 
					float velocityY) {
				MLog.i(TAG, "fling: ", velocityX, " ", velocityY);
				// Only flings faster than 1200 pixels per second change the page. A velocityX of
				// 1500 (rightward) goes back; -1500 (leftward) goes forward.
				if (Math.abs(velocityX) > 1200) {
					if (velocityX > 0)
						prevImage();
					else
						nextImage();
				}
			return true;
			}
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				MLog.i(TAG, "onScroll");
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		});
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the image goes to the detector, and its result decides whether
				// the view consumes the event.
				return mGesture.onTouchEvent(event);
			}
			
		});

		loadImage(mCurrentPos);
	}
	/**
	 * Taps and flings at either end do nothing because of these edge checks.
	 */
	private void prevImage() {
		if (mCurrentPos > 0) {
			loadImage(mCurrentPos - 1);
		}
	}
	private void nextImage() {
		if (mCurrentPos < (mImageData.size() - 1)) {
			loadImage(mCurrentPos + 1);
		}
	}
	public void loadImage(int ix) {
		MLog.i(TAG, "loading image ", ix);
		// A bad index returns before any state changes, so mCurrentPos and mURL keep their old
		// values.
		if (ix < 0 || ix >= mImageData.size())
			return;
		DO image = mImageData.get(ix);

		mCurrentPos = ix;
		
		// The image address is read from the item's "/url" path.
		final String url = image.getPathData("/url");
		MLog.i(TAG, "image url: ", url);
		mURL = url;
		
		mImageView.setURL(url);
		update();
	}
	/**
	 * With three images, index 0 hides the left arrow, index 2 hides the right arrow, and index 1
	 * shows both. A single image hides both arrows.
	 */
	private void update() {
		if (mCurrentPos == 0)
			mLeft.setVisibility(View.GONE);
		else
			mLeft.setVisibility(View.VISIBLE);
		if (mCurrentPos == mImageData.size() - 1)
			mRight.setVisibility(View.GONE);
		else
			mRight.setVisibility(View.VISIBLE);
	}
	/**
	 * Names the browser's Main activity explicitly, so the URL opens in this app and not in
	 * another app that handles the link.
	 */
	private void browseImage(String url) {
		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setClassName("com.ralrara.browser", Main.class.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setData(Uri.parse(url)); 
		try {
			startActivity(intent);	
		} catch (ActivityNotFoundException anfe) {
			MLog.e(TAG, "activity not found for intent ", intent);
		}
	}

	/**
	 * The screen is not held on while the gallery is in the background; onResume reads the
	 * preference again and reacquires the lock if needed.
	 */
	public void onPause() {
		releaseScreenWakeLock();
		super.onPause();
	}
	public void onResume() {
		super.onResume();
		boolean keepOn =  PreferencesSettings.getInstance().isKeepOn();
		setKeepScreenOn(keepOn);
	}

    private void setKeepScreenOn(boolean f) {
    	if (f) acquireScreenWakeLock();
    	else releaseScreenWakeLock();
    }
    /**
     * The null check stops a second call from creating and acquiring another lock. Release clears
     * the field, so the next acquire starts fresh.
     */
    private void acquireScreenWakeLock() {
    	if (mScreenLock == null) {
    		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    		mScreenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, BookmarkTabActivity.class.getName());
    		mScreenLock.acquire();
    	}
    }
    private void releaseScreenWakeLock() {
    	if (mScreenLock != null) {
    		mScreenLock.release();
    		mScreenLock = null;
    	}  
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        FlurryHelper.startSession(this, "YOUR_FLURRY_API_KEY");
    }
    @Override
    protected void onStop() {
    	FlurryHelper.endSession(this);
    	super.onStop();
    }

}
