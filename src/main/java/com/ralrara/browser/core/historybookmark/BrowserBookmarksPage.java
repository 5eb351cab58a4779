package com.ralrara.browser.core.historybookmark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.DataProvider.HistoryData;
import com.ralrara.browser.utils.MLog;

/**
 * The bookmarks tab: a grid of the bookmarks, led by a tile that bookmarks the current page (the
 * "title", "url" and "thumbnail" extras) when there is one. Tapping a bookmark returns its URL to
 * Main; a long press asks for a new tab.
 */
public class BrowserBookmarksPage extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{
	static final String TAG = "BMPage";

	private BrowserBookmarksAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_bookmarks_page);

		Intent intent = getIntent();
		mAdapter = new BrowserBookmarksAdapter(this, HistoryData.TYPE_BOOKMARK,
				intent.getStringExtra("url"), (Bitmap) intent.getParcelableExtra("thumbnail"));

		GridView grid = (GridView) findViewById(R.id.grid_view);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A bookmark may have been added meanwhile
		mAdapter.refresh();
	}

	@Override
	protected void onDestroy()
	{
		mAdapter.close();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (mAdapter.isAddItem(position)) {
			Intent i = new Intent(this, AddBookmarkPage.class);
			i.putExtras(getIntent());
			startActivity(i);
		} else {
			returnUrl(this, mAdapter.getItem(position), false);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (mAdapter.isAddItem(position))
			return false;
		returnUrl(this, mAdapter.getItem(position), true);
		return true;
	}

	/**
	 * Hands the URL to Main (as the result's action, through the tab screen that hosts the page)
	 * and closes the screen. A long press opens it in a new tab, unless the maximum of tabs is
	 * open ("maxTabsOpen").
	 */
	static void returnUrl(Activity page, String url, boolean longPress)
	{
		boolean newWindow = longPress && !page.getIntent().getBooleanExtra("maxTabsOpen", false);
		MLog.i(TAG, "open ", url, " new window ", newWindow);
		Intent result = new Intent().setAction(url);
		result.putExtra("new_window", newWindow);
		Activity host = page.getParent() != null ? page.getParent() : page;
		host.setResult(RESULT_OK, result);
		page.finish();
	}
}
