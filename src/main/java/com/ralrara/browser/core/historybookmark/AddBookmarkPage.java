package com.ralrara.browser.core.historybookmark;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrara.browser.R;
import com.ralrara.browser.core.DataProvider.HistoryData;
import com.ralrara.browser.utils.MLog;

import java.io.ByteArrayOutputStream;

/**
 * Saves a bookmark: the name and address start from the "title" and "url" extras and may be
 * edited; a "thumbnail" extra is kept with it.
 */
public class AddBookmarkPage extends Activity
{
	static final String TAG = "AddBookmark";

	private EditText mTitle;
	private EditText mAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_add_bookmark);

		mTitle = (EditText) findViewById(R.id.addbm_title);
		mAddress = (EditText) findViewById(R.id.addbm_url);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		if (title != null)
			mTitle.setText(title);
		if (url != null)
			mAddress.setText(url);

		findViewById(R.id.addbm_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (save()) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		findViewById(R.id.addbm_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/* Stores the bookmark; false (with the field marked) when the name or address is empty. */
	boolean save()
	{
		String title = mTitle.getText().toString().trim();
		String url = mAddress.getText().toString().trim();
		if (title.length() == 0) {
			mTitle.setError(getText(R.string.bookmark_needs_title));
			return false;
		}
		if (url.length() == 0) {
			mAddress.setError(getText(R.string.bookmark_needs_url));
			return false;
		}

		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(HistoryData.TYPE, HistoryData.TYPE_BOOKMARK);
		values.put(HistoryData.TITLE, title);
		values.put(HistoryData.URL, url);
		values.put(HistoryData.CREATED, System.currentTimeMillis());
		Uri row = cr.insert(HistoryData.CONTENT_URI, values);

		Bitmap thumbnail = getIntent().getParcelableExtra("thumbnail");
		if (thumbnail != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, os);
			ContentValues image = new ContentValues();
			image.put(HistoryData.THUMBNAIL, os.toByteArray());
			cr.update(row, image, null, null);
		}
		MLog.i(TAG, "bookmark saved ", row);
		Toast.makeText(this, R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
		return true;
	}
}
