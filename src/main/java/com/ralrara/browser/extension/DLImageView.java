/*
 * An ImageView that fetches its picture through DownloadManager by URL and shows a bitmap only
 * when it still matches the URL currently set. setURL stores the URL, optionally shows a
 * placeholder or spinner drawable, and queues a download. The result comes back through a listener
 * and is applied by showDownloadResult, which then reapplies the chosen scaling. Flags set
 * beforehand (cache use, recyclability, spinner, missing placeholder) shape how the next download
 * is queued and displayed.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.MLog;

public class DLImageView 
	extends ImageView
	implements DownloadManager.DownloadListener
{

	static final String TAG = "DLImage";
	
	/**
	 * Codes for setScaling: SCALE_CROP maps to CENTER_CROP, and any other value maps to
	 * FIT_CENTER.
	 */
	public static final int SCALE_CROP = 1;
	public static final int SCALE_FIT = 2;
	
	String url;
	
	/**
	 * Once set, setURL(String, Drawable) stops starting new downloads until setDownloaded(false)
	 * clears it.
	 */
	boolean downloaded = false;
	boolean useMinimumSize = false;
	boolean useMissing = false;
	boolean useCache = true;
	boolean mResultReceived = false;
	boolean mUseSpinner = false;
	/**
	 * Passed on to DownloadManager; false puts the URL on its exclude list, so clearing the cache
	 * keeps that bitmap.
	 */
	boolean mRecyclable = true;
	Drawable mSpinner = null;
	Handler mHandler;
	Context mContext;
	Bitmap mBitmap;
	Paint mBorderPaint;
	int mScaling = SCALE_CROP;
	
	public DLImageView(Context context) {
		super(context);
		init(context);
	}

	public DLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DLImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	private void init(Context context){
		MLog.disable(TAG);
		// Matches mScaling's initial SCALE_CROP.
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		//store context
		mContext = context;
		
		//set-up border paint
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(1f);
		p.setColor(Color.LTGRAY);
		mBorderPaint = p;
	}
	
	@Override
	public void setScaleType(ImageView.ScaleType scaling){
		MLog.i(TAG, "scaling: ", scaling);

		super.setScaleType(scaling);
	}
	
	public void setScaling(int scaling){
		ImageView.ScaleType scale = ImageView.ScaleType.FIT_CENTER;
		if(scaling == SCALE_CROP){
			scale = ImageView.ScaleType.CENTER_CROP;
		}
		// Remembered so that each new bitmap can be given the same scaling again.
		mScaling = scaling;
		super.setScaleType(scale);		
	}
	
	public void setUseCache(boolean cache){
		useCache = cache;
	}
	
	public void setRecyclable(boolean flag){
		mRecyclable = flag;
	}
	
	public void setEnableMissing(boolean enabled){
		MLog.i("image", "set missing: " + enabled);
		useMissing = enabled;
	}
	
	public void setUseSpinner(boolean spin){
		mUseSpinner = spin;
		if(mUseSpinner){
		}
	}
	
	protected void useMinimumSize(){
		useMinimumSize = true;
	}
	
	public void setDownloaded(boolean flag){
		downloaded = flag;
	}

	public void setURL(String newUrl, Drawable missing){
		MLog.i(TAG, "set url and store");
		url = newUrl;
		// With a null URL the missing drawable is shown only if useMissing is set; otherwise only
		// the url field changes.
		if(url != null || useMissing){
			setImageDrawable(missing);
			if(!downloaded){
				// A null URL leaves the flag unset, so a later real URL still downloads.
				downloaded = url != null;
				if(url != null) startDownload(url);
			}
		}
	}
	
	public void setURL(String newUrl){
		MLog.i(TAG, "set url", newUrl);
		url = newUrl;
		if(url != null){
			if(mUseSpinner){
				mSpinner = getResources().getDrawable(ResourceMappings.drawable.explore_generic_thumb);
				// The placeholder is stretched with FIT_XY; setScaling after a result restores the
				// chosen scaling.
				setScaleType(ImageView.ScaleType.FIT_XY);
				setImageDrawable(mSpinner);
			}
			if(url != null){
				startDownload(url);
			}
		}
	}
	

	/**
	 * Accepts a bitmap only for the current URL, then reapplies mScaling, since the spinner path
	 * may have switched the scale type.
	 */
	public void setImage(String imageurl, Bitmap bitmap){
		if(url != null && url.equals(imageurl)){
			setImageBitmap(bitmap);
			setScaling(mScaling);
		}
	}
	
	
	boolean firstDraw = true;
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
	}

	protected void startDownload(final String url){
		// The suggested minimum size is passed as the target width and height. Each download
		// answers with the url it was for.
		DownloadManager.addTask(url, getSuggestedMinimumWidth(), getSuggestedMinimumHeight(), 
				useCache, mRecyclable, new DownloadManager.DownloadListener() {
					@Override
					public void onDownloadResult(Object result) {
						// Passes this request's own url, so the result is compared with the url
						// field as it stands at delivery time.
						showDownloadResult(url, result);
					}
				});
	}
	
	@Override
	public void onDownloadResult(Object result) {
		showDownloadResult(url, result);
	}

	/**
	 * Shows the image only if it belongs to the URL currently set, so a late result for an
	 * earlier URL does not overwrite a newer one.
	 */
	private void showDownloadResult(String forUrl, Object result) {
		MLog.i(TAG, "callback from downloader");
		// A null result from a failed download leaves the current drawable, spinner included,
		// unchanged.
		if(result != null) {
			mBitmap = (Bitmap)result;
			MLog.i(TAG, " set image");
			if(url != null && url.equals(forUrl)){
				if(mBitmap != null){
					MLog.i(TAG, "clear background");
					setBackgroundDrawable(null);
				}
				mResultReceived = true;
				mSpinner = null;
				setImageBitmap(mBitmap);
				setScaling(mScaling);
				// postInvalidate schedules the redraw through the view's message queue, so it also
				// works when called from a thread other than the UI thread.
				postInvalidate();
			}
		}
	}

}
