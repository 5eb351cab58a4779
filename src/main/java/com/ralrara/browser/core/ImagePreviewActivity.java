package com.ralrara.browser.core;

import android.app.Activity;
import android.os.Bundle;

import com.ralrara.browser.R;
import com.ralrara.browser.extension.DLImageView;
import com.ralrara.browser.utils.MLog;

/**
 * Shows the image at the intent's data URL (Action's "gallery" intent) in layout image_preview,
 * fitted into imagepreview_image, a DLImageView that downloads it.
 */
public class ImagePreviewActivity extends Activity {

	private static final String TAG = ImagePreviewActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MLog.enable(TAG);
		setContentView(R.layout.image_preview);
		DLImageView image = (DLImageView) findViewById(R.id.imagepreview_image);
		image.setScaling(DLImageView.SCALE_FIT);
		String url = getIntent().getDataString();
		MLog.i(TAG, "preview image: ", url);
		image.setURL(url);
	}
}
