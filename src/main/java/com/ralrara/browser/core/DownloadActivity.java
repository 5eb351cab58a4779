/*
 * Lists the provider's download rows and refreshes them every DELAY ms while the screen is in the
 * foreground. From the list, the user can cancel unfinished downloads, open finished ones in
 * another app, or clear everything not running. collectDownloadData rebuilds _data from a cursor
 * held in the query field, and the adapter draws from _data. onResume starts a handler loop that
 * calls update and re-posts itself while the list is non-empty; onPause stops the loop and closes
 * the cursor. onCreate also starts a low-priority thread that deletes non-running rows older than
 * EXPIRED, and the list hides such rows as well.
 */
package com.ralrara.browser.core;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrara.browser.R;
import com.ralrara.browser.core.DataProvider.DloadData;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.MimeMapper;
import com.ralrara.browser.widget.Progress;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DownloadActivity extends BaseActivity
{
	final static String TAG = DownloadActivity.class.getName();

	/**
	 * Refresh period in ms for the handler loop.
	 */
	final static long DELAY = 2000;
	final static int MSG_UPDATE = 111;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	final static long EXPIRED = 24 * 60 * 60 * 1000; // in ms

	ArrayList<DownloadItem> _data;
	DownloadAdapter _adapter;
	View _mainView;
	ListView _list;
	Button _clear;
	Handler _handler;
	/**
	 * Indexed directly by a row's status code, so the entries follow DloadData.STATUS_INIT through
	 * STATUS_DONE.
	 */
	String[] STATUS_TXT;
	String _dir;

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		MLog.disable(TAG);
		initStatusText();

		_data = new ArrayList<DownloadItem>();
		collectDownloadData();

		_adapter = new DownloadAdapter();
		_mainView = getLayoutInflater().inflate(R.layout.downloads, null);
		_list = (ListView) _mainView.findViewById(R.id.dloads_list);
		_list.setAdapter(_adapter);
		_list.setOnItemClickListener(_dlClickHandler);

		_clear = (Button) _mainView.findViewById(R.id.dloads_clear);
		_clear.setOnClickListener(clearAction);
		setContentView(_mainView);

		_dir = DataProvider.getDownloadDir(this);

		// Created on the UI thread, so update runs there. When the list comes back empty it stops
		// re-posting, and polling resumes only at the next onResume.
		_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				update();

				if (_data.size() > 0)
				{
					_handler.sendMessageDelayed(_handler.obtainMessage(MSG_UPDATE), DELAY);
				}
			}
		};
		// Runs off the UI thread and deletes through the content resolver. A row added 25 hours
		// ago and not running is deleted; a running row is kept at any age. Any exception is
		// logged and ends the pass.
		Thread cleaner = new Thread(new Runnable()
		{

			@Override
			public void run()
			{

				long now = System.currentTimeMillis();

				try
				{
					Cursor query = getContentResolver().query(DloadData.CONTENT_URI, new String[] {
					        "_id", DloadData.ADDED, DloadData.STATUS }, null, null,

					DloadData.ADDED + " DESC");

					if (query.moveToFirst())
					{
						do
						{
							DownloadItem item = new DownloadItem();

							item.id = query.getInt(0);
							item.added = query.getLong(1);
							item.status = query.getInt(2);

							if (item.status != DloadData.STATUS_RUNNING)
							{
								if ((now - item.added) > EXPIRED)
								{
									getContentResolver().delete(DloadData.CONTENT_URI,
									        "_id=" + item.id, null);
								}
							}
						}
						while (query.moveToNext());
					}

					query.close();
				}
				catch (Exception e)
				{
					MLog.e(TAG, e);
				}
			}
		});
		cleaner.setPriority(Thread.MIN_PRIORITY);
		cleaner.start();
	}

	/**
	 * Reloads _data from the provider, then redraws the list.
	 */
	public void update()
	{
		collectDownloadData();
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Only writes STATUS_CANCELLED to the row; the list shows the change on its next refresh. pos
	 * indexes _data as it stood when the row view was bound.
	 */
	public void doCancel(int pos)
	{
		DownloadItem item = _data.get(pos);
		ContentValues vals = new ContentValues();
		vals.put(DloadData.STATUS, DloadData.STATUS_CANCELLED);
		getContentResolver().update(DloadData.CONTENT_URI, vals, "_id=" + item.id, null);
	}

	/**
	 * Cursor shared between refreshes: requeried while open, closed and set to null in onPause, so
	 * the next collect opens a fresh one.
	 */
	Cursor query;

	/**
	 * Clears and refills _data newest first (ADDED DESC), keeping only rows added within EXPIRED,
	 * so old rows disappear even before the cleaner thread deletes them.
	 */
	private void collectDownloadData()
	{
		_data.clear();
		long now = System.currentTimeMillis();

		if (query != null && !query.isClosed())
		{
			query.requery();
		}
		else
		{
			query = getContentResolver().query(
			        DloadData.CONTENT_URI,
			        new String[] { "_id", DloadData.URL, DloadData.FILE, DloadData.CLENGTH,
			                DloadData.SIZE, DloadData.ADDED, DloadData.STATUS }, null, null,

			        DloadData.ADDED + " DESC");
		}

		if (query.moveToFirst())
		{
			do
			{
				DownloadItem item = new DownloadItem();

				item.id = query.getInt(0);
				item.url = query.getString(1);
				item.file = query.getString(2);
				item.clength = query.getLong(3);
				item.size = query.getLong(4);
				item.added = query.getLong(5);
				item.status = query.getInt(6);

				if ((now - item.added) <= EXPIRED)
				{
					_data.add(item);
				}
			}
			while (query.moveToNext());
		}

	}

	/**
	 * Deletes every row that is not running, whatever its age. It uses a local cursor, separate
	 * from the shared query field.
	 */
	private void clearDownloadList()
	{
		try
		{
			Cursor query = getContentResolver().query(
			        DloadData.CONTENT_URI,
			        new String[] { "_id", DloadData.ADDED, DloadData.STATUS }, null, null,

			        DloadData.ADDED + " DESC");

			if (query.moveToFirst())
			{
				do
				{
					DownloadItem item = new DownloadItem();

					item.id = query.getInt(0);
					item.added = query.getLong(1);
					item.status = query.getInt(2);

					if (item.status != DloadData.STATUS_RUNNING)
					{
						MLog.i(TAG, "deleting: ", item.id);

						int res = getContentResolver().delete(DloadData.CONTENT_URI,
						        "_id=" + item.id, null);

						MLog.i(TAG, "deleted ", res);
					}
				}
				while (query.moveToNext());
			}

			query.close();
		}
		catch (Exception e)
		{
			MLog.e(TAG, e);
		}
	}

	/**
	 * Only finished rows react to a click. The MIME type comes from the extension including its
	 * dot, so "a.pdf" passes ".pdf" to MimeMapper; a name without a dot leaves mime null.
	 */
	private OnItemClickListener _dlClickHandler = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			DownloadItem item = _data.get(pos);

			if (item.status == DloadData.STATUS_DONE)
			{
				String fname = item.file;
				String mime = null;

				int dot = fname.lastIndexOf('.');

				if (dot > -1)
				{
					String ext = fname.substring(dot);
					mime = MimeMapper.getMimeType(ext);
				}

				// A file Uri is refused across apps (FileUriExposedException); the row's own
				// content Uri is served by DataProvider.openFile, readable by the viewer.
				Uri furi = ContentUris.withAppendedId(DloadData.CONTENT_URI, item.id);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(furi, mime);
				// Lets the viewer app read the content Uri that DataProvider.openFile serves.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					MLog.e(TAG, e);
					Toast.makeText(DownloadActivity.this, "No application found to open this file",
					        Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private OnClickListener clearAction = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Deletes first, then refreshes, so the list reflects the removal at once.
			clearDownloadList();
			update();
		}
	};

	@Override
	public void onPause()
	{
		// Dropping pending MSG_UPDATE messages ends the polling loop before the cursor is closed.
		_handler.removeMessages(MSG_UPDATE);

		if (query != null)
		{
			query.close();
		}

		query = null;
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// An immediate message refreshes the list and restarts the loop.
		_handler.sendMessage(_handler.obtainMessage(MSG_UPDATE));
	}

	private void initStatusText()
	{
		STATUS_TXT = new String[] {
		        getResources().getString(R.string.dlstatus_init),
		        getResources().getString(R.string.dlstatus_run),
		        getResources().getString(R.string.dlstatus_cancel),
		        getResources().getString(R.string.dlstatus_error),
		        getResources().getString(R.string.dlstatus_done) };
	}

	/**
	 * Reads _data directly, so the list and _data must be changed together on the UI thread.
	 */
	class DownloadAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return _data.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _data.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View dloadView, ViewGroup parentView)
		{
			final DownloadItem item = _data.get(position);

			if (dloadView == null)
			{
				dloadView = getLayoutInflater().inflate(R.layout.dl_progress, null);
			}

			TextView lbl = (TextView) dloadView.findViewById(R.id.dl_filename);
			lbl.setText(item.file);

			TextView status = (TextView) dloadView.findViewById(R.id.dl_status);
			status.setText(STATUS_TXT[item.status]);

			Progress pro = (Progress) dloadView.findViewById(R.id.dl_progress);

			// Percent is size * 100 / clength, computed in long before the cast: 512 of 2048 bytes
			// gives 25. The zero check avoids dividing by zero.
			if (item.clength != 0)
			{
				pro.setProgress((int) (item.size * 100 / item.clength));
			}
			else
			{
				pro.setProgress(0);
			}

			ImageView cancel = (ImageView) dloadView.findViewById(R.id.dl_cancel);

			// The cancel icon shows only for STATUS_INIT and STATUS_RUNNING. Its listener is set
			// on each bind because recycled views keep the listener of a previous position.
			if (item.status == DloadData.STATUS_DONE || item.status == DloadData.STATUS_CANCELLED
			        || item.status == DloadData.STATUS_ERROR)
			{
				cancel.setVisibility(View.INVISIBLE);
			}
			else
			{
				cancel.setVisibility(View.VISIBLE);

				cancel.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						doCancel(position);
					}
				});
			}
			return dloadView;
		}

	}

	/**
	 * Plain holder for one download row's columns as read by the queries above.
	 */
	class DownloadItem
	{
		public int id;
		public String url;
		public String file;
		public long clength;
		public long size;
		public long added;
		public int status;
		public long last;

	}

	DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd  HH:mm:ss");

}
