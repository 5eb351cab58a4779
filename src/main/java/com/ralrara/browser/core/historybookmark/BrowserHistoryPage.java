package com.ralrara.browser.core.historybookmark;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrara.browser.core.DataProvider.HistoryData;

/**
 * The history tab: the visited pages, newest visit first. Tapping one returns its URL to Main; a
 * long press asks for a new tab.
 */
public class BrowserHistoryPage extends ListActivity implements AdapterView.OnItemLongClickListener
{
	static final String TAG = "HistoryPage";

	private BrowserBookmarksAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAdapter = new BrowserBookmarksAdapter(this, HistoryData.TYPE_HISTORY, null, null);
		setListAdapter(mAdapter);
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mAdapter.refresh();
	}

	@Override
	protected void onDestroy()
	{
		mAdapter.close();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		BrowserBookmarksPage.returnUrl(this, mAdapter.getItem(position), false);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		BrowserBookmarksPage.returnUrl(this, mAdapter.getItem(position), true);
		return true;
	}
}
