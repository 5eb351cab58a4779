package com.ralrara.browser.core.historybookmark;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralrara.browser.core.DataProvider;
import com.ralrara.browser.core.DataProvider.HistoryData;
import com.ralrara.browser.utils.MLog;

import java.io.ByteArrayOutputStream;

/**
 * The rows of the bookmarks or the history page, read from the app's DataProvider history table
 * (bookmarks by title, history newest visit first). When the bookmarks page has a current page,
 * position 0 is the tile that adds it. The static methods are the ways the rest of the program
 * records and reads history and bookmarks in that table.
 */
public class BrowserBookmarksAdapter extends BaseAdapter
{
	static final String TAG = "BMAdapter";

	static final String[] PROJECTION = { HistoryData._ID, HistoryData.TITLE, HistoryData.URL };

	private Context mContext;
	private int mType;
	private String mCurrentUrl;
	private Bitmap mCurrentThumbnail;
	private Cursor mCursor;

	/**
	 * @param type       HistoryData.TYPE_BOOKMARK or TYPE_HISTORY
	 * @param currentUrl the page the "add bookmark" tile offers, or null for no tile
	 */
	public BrowserBookmarksAdapter(Context context, int type, String currentUrl, Bitmap thumbnail)
	{
		mContext = context;
		mType = type;
		mCurrentUrl = currentUrl;
		mCurrentThumbnail = thumbnail;
		refresh();
	}

	/** Reads the rows again, after they may have changed. */
	public void refresh()
	{
		close();
		String order = mType == HistoryData.TYPE_HISTORY ? HistoryData.VISITED + " DESC" : null;
		mCursor = mContext.getContentResolver().query(HistoryData.CONTENT_URI, PROJECTION,
				HistoryData.TYPE + " = ?", new String[] { Integer.toString(mType) }, order);
		notifyDataSetChanged();
	}

	public void close()
	{
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	/** Whether the position is the tile that adds the current page. */
	public boolean isAddItem(int position)
	{
		return mCurrentUrl != null && position == 0;
	}

	private int rowPosition(int position)
	{
		return mCurrentUrl != null ? position - 1 : position;
	}

	@Override
	public int getCount()
	{
		int rows = mCursor != null ? mCursor.getCount() : 0;
		return mCurrentUrl != null ? rows + 1 : rows;
	}

	/** The URL of the entry (of the current page for the add tile). */
	@Override
	public String getItem(int position)
	{
		if (isAddItem(position))
			return mCurrentUrl;
		mCursor.moveToPosition(rowPosition(position));
		return mCursor.getString(2);
	}

	@Override
	public long getItemId(int position)
	{
		if (isAddItem(position))
			return -1;
		mCursor.moveToPosition(rowPosition(position));
		return mCursor.getLong(0);
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return isAddItem(position) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (isAddItem(position)) {
			AddGridNewBookmark add = convertView instanceof AddGridNewBookmark
					? (AddGridNewBookmark) convertView : new AddGridNewBookmark(mContext);
			add.setUrl(mCurrentUrl);
			add.setImageBitmap(mCurrentThumbnail);
			return add;
		}
		BookmarkGridItem item = convertView instanceof BookmarkGridItem
				? (BookmarkGridItem) convertView : new BookmarkGridItem(mContext);
		mCursor.moveToPosition(rowPosition(position));
		long id = mCursor.getLong(0);
		String title = mCursor.getString(1);
		String url = mCursor.getString(2);
		item.setName(title != null && title.length() > 0 ? title : url);
		item.setUrl(url);
		item.setFavicon(readImage(id, HistoryData.FAVICON));
		Bitmap thumb = readImage(id, HistoryData.THUMBNAIL);
		item.setURLImage(thumb != null ? new BitmapDrawable(mContext.getResources(), thumb) : null);
		return item;
	}

	private Bitmap readImage(long id, String kind)
	{
		return BitmapFactory.decodeFile(DataProvider.imageFile(mContext, id, kind).getPath());
	}

	// ----------------- The history and bookmarks store ------------------------------

	private static String trimSlashes(String url)
	{
		int end = url.length();
		while (end > 0 && url.charAt(end - 1) == '/')
			end--;
		return url.substring(0, end);
	}

	/**
	 * The rows (column 0 the row id, column 1 the URL) whose URL is originalUrl or url, trailing
	 * slashes aside; only bookmarks when onlyBookmarks.
	 */
	public static Cursor queryBookmarksForUrl(ContentResolver cr, String originalUrl, String url,
			boolean onlyBookmarks)
	{
		String where = "(rtrim(" + HistoryData.URL + ", '/') = ? OR rtrim(" + HistoryData.URL
				+ ", '/') = ?)";
		String[] args;
		if (onlyBookmarks) {
			where += " AND " + HistoryData.TYPE + " = ?";
			args = new String[] { trimSlashes(originalUrl != null ? originalUrl : ""),
					trimSlashes(url != null ? url : ""), Integer.toString(HistoryData.TYPE_BOOKMARK) };
		} else {
			args = new String[] { trimSlashes(originalUrl != null ? originalUrl : ""),
					trimSlashes(url != null ? url : "") };
		}
		return cr.query(HistoryData.CONTENT_URI, new String[] { HistoryData._ID, HistoryData.URL },
				where, args, null);
	}

	/** Stores the favicon with each bookmark of the url. */
	public static void updateBookmarkFavicon(ContentResolver cr, String url, Bitmap favicon)
	{
		Cursor c = queryBookmarksForUrl(cr, url, url, true);
		if (c == null)
			return;
		ContentValues values = null;
		while (c.moveToNext()) {
			if (values == null) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				favicon.compress(Bitmap.CompressFormat.PNG, 100, os);
				values = new ContentValues();
				values.put(HistoryData.FAVICON, os.toByteArray());
			}
			cr.update(ContentUris.withAppendedId(HistoryData.CONTENT_URI, c.getLong(0)), values,
					null, null);
		}
		c.close();
	}

	/* Stamps the url's history row with the time, adding visits; inserts the row when missing. */
	private static synchronized void recordHistory(ContentResolver cr, String url, int visits)
	{
		long now = System.currentTimeMillis();
		Cursor c = cr.query(HistoryData.CONTENT_URI,
				new String[] { HistoryData._ID, HistoryData.COUNT },
				HistoryData.URL + " = ? AND " + HistoryData.TYPE + " = ?",
				new String[] { url, Integer.toString(HistoryData.TYPE_HISTORY) }, null);
		try {
			ContentValues values = new ContentValues();
			values.put(HistoryData.VISITED, now);
			if (c.moveToFirst()) {
				values.put(HistoryData.COUNT, c.getInt(1) + visits);
				cr.update(ContentUris.withAppendedId(HistoryData.CONTENT_URI, c.getLong(0)), values,
						null, null);
			} else {
				values.put(HistoryData.TYPE, HistoryData.TYPE_HISTORY);
				values.put(HistoryData.URL, url);
				values.put(HistoryData.TITLE, url);
				values.put(HistoryData.CREATED, now);
				values.put(HistoryData.COUNT, visits);
				cr.insert(HistoryData.CONTENT_URI, values);
			}
		} finally {
			c.close();
		}
		MLog.i(TAG, "history ", url);
	}

	/** Records a visit of the url. */
	public static void updateVisitedHistory(ContentResolver cr, String url)
	{
		recordHistory(cr, url, 1);
	}

	/** Keeps the url of a page that got its title in the history, without counting a visit. */
	public static void addSearchUrl(ContentResolver cr, String url)
	{
		recordHistory(cr, url, 0);
	}

	/** Deletes the history rows visited from begin to end (inclusive); bookmarks stay. */
	public static void deleteHistoryTimeFrame(ContentResolver cr, long begin, long end)
	{
		cr.delete(HistoryData.CONTENT_URI, HistoryData.TYPE + " = ? AND " + HistoryData.VISITED
				+ " BETWEEN ? AND ?", new String[] { Integer.toString(HistoryData.TYPE_HISTORY),
				Long.toString(begin), Long.toString(end) });
	}

	/** Deletes all history rows; bookmarks stay. */
	public static void clearHistory(ContentResolver cr)
	{
		cr.delete(HistoryData.CONTENT_URI, HistoryData.TYPE + " = ?",
				new String[] { Integer.toString(HistoryData.TYPE_HISTORY) });
	}

	/** All bookmarks: column 0 the row id, column 1 the URL. */
	public static Cursor getAllBookmarks(ContentResolver cr)
	{
		return cr.query(HistoryData.CONTENT_URI, new String[] { HistoryData._ID, HistoryData.URL },
				HistoryData.TYPE + " = ?", new String[] { Integer.toString(HistoryData.TYPE_BOOKMARK) },
				null);
	}
}
