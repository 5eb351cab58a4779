/*
 * A content provider over one SQLite database file with three tables: history rows (visits and
 * bookmarks), name/value settings, and download records. A static UriMatcher maps each Uri under
 * AUTHORITY to a table code, either the whole table or one row by numeric id, and insert, query,
 * update, delete and getType all switch on that code. Writes notify the content resolver, and
 * query registers the requested Uri on its cursor, so open cursors see those changes. History
 * favicons and thumbnails are stored as PNG files beside the database rather than in columns: a
 * single-row history update moves them out into files, and history deletes remove them. openFile
 * serves the file named by a download row from the downloads directory.
 */
package com.ralrara.browser.core;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SQLiteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataProvider extends ContentProvider
{
	final static String TAG = DataProvider.class.getName();

	public final static String AUTHORITY = "com.ralrara.browser.data";
	final static String HISTORY_TABLE = "history";
	final static String SETTINGS_TABLE = "settings";
	final static String DLOADS_TABLE = "dloads";
	/**
	 * Handed to DatabaseHelper; onUpgrade only logs, so raising this number changes no schema.
	 */
	final static int DATABASE_VERSION = 1;
	static final int HISTORY = 1;
	static final int HISTORY_ID = 2;
	static final int SETTINGS = 3;
	static final int SETTINGS_ID = 4;
	static final int DLOADS = 5;
	static final int DLOADS_ID = 6;
	/**
	 * Shared by every instance and filled once by the static block below; unmatched Uris give
	 * NO_MATCH, which each switch turns into IllegalArgumentException.
	 */
	private static UriMatcher _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private DatabaseHelper _dbHelper;

	/**
	 * The "#" entries match only a numeric last segment. For example, history/7 gives HISTORY_ID,
	 * while history/abc matches nothing.
	 */
	static
	{
		_uriMatcher.addURI(AUTHORITY, HISTORY_TABLE, HISTORY);
		_uriMatcher.addURI(AUTHORITY, HISTORY_TABLE + "/#", HISTORY_ID);
		_uriMatcher.addURI(AUTHORITY, SETTINGS_TABLE, SETTINGS);
		_uriMatcher.addURI(AUTHORITY, SETTINGS_TABLE + "/#", SETTINGS_ID);
		// The Uri path is "downloads" while the table is named "dloads", so Uris and SQL use
		// different names for the same data.
		_uriMatcher.addURI(AUTHORITY, "downloads", DLOADS);
		_uriMatcher.addURI(AUTHORITY, "downloads/#", DLOADS_ID);
	}

	/**
	 * Column names, Uri and MIME types of the history table; TYPE separates plain visits
	 * (TYPE_HISTORY) from bookmarks (TYPE_BOOKMARK).
	 */
	public static final class HistoryData implements BaseColumns
	{
		private HistoryData()
		{

		}
		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/history");
		public static final int TYPE_HISTORY = 1;
		public static final int TYPE_BOOKMARK = 2;
		public static final String TITLE = "title";
		public static final String URL = "url";
		public static final String TYPE = "type";
		public static final String TAGS = "tags";
		public static final String CREATED = "created";
		public static final String VISITED = "visited";
		public static final String COUNT = "count";
		// Not columns: PNG bytes given under these keys to an update of one row are kept in
		// files beside the database (see imageFile).
		public static final String FAVICON = "favicon";
		public static final String THUMBNAIL = "thumbnail";
		/**
		 * Used by query only when the caller passes a null or empty sort order.
		 */
		public static final String DEFAULT_SORT_ORDER = TITLE + " ASC";
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.ralrara.history";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.ralrara.history";
	}

	public static final class SettingsData implements BaseColumns
	{
		private SettingsData()
		{

		}

		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");
		public static final String NAME = "name";
		public static final String VALUE = "value";
		public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.ralrara.settings";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.ralrara.settings";
	}

	/**
	 * Column names and status codes of the downloads table. Several constants differ from their
	 * column names, for example MIMETYPE is "mtype" and FILE is "fname".
	 */
	public final static class DloadData implements BaseColumns
	{
		private DloadData()
		{

		}

		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");
		public static final String URL = "url";
		public static final String MIMETYPE = "mtype";
		public static final String FILE = "fname";
		public static final String CDISPOSITION = "cdisp";
		public static final String UAGENT = "uagent";
		public static final String COOKIE = "cookie";
		/**
		 * Created with default -1, so a row inserted without this value has a length of -1.
		 */
		public static final String CLENGTH = "clength";
		public static final String SIZE = "size";
		public static final String STATUS = "status";

		public static final String ADDED = "added";

		public static final String LAST = "last";
		public static final String USERNAME = "uname";
		public static final String PASSWORD = "pword";

		/**
		 * The status codes run 0 to 4 in this order. DownloadActivity indexes its status labels by
		 * them, so the two orders must stay the same.
		 */
		public static final int STATUS_INIT = 0;

		public static final int STATUS_RUNNING = 1;

		public static final int STATUS_CANCELLED = 2;

		public static final int STATUS_ERROR = 3;
		public static final int STATUS_DONE = 4;
		public static final String DEFAULT_SORT_ORDER = URL + " ASC";
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.ralrara.downloads";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.ralrara.downloads";
	}

	/**
	 * Only builds the helper around the database file path; DatabaseHelper.onCreate defines the
	 * tables.
	 */
	public boolean onCreate()
	{
		MLog.i(TAG, "Creating data provider");
		File dbFile = getContext().getDatabasePath("ralrara.db");
		_dbHelper = new DatabaseHelper(dbFile);
		return true;
	}

	/**
	 * Only collection Uris are accepted here; a row Uri such as history/7 falls to default and
	 * throws.
	 */
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		Uri returnUri = null;

		switch (_uriMatcher.match(uri))
		{
		case HISTORY:
			returnUri = insertHistory(initialValues);
			break;
		case SETTINGS:
			returnUri = insertSettings(initialValues);
			break;
		case DLOADS:
			returnUri = insertDloads(initialValues);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return returnUri;
	}

	/**
	 * Copies the caller's values before inserting. Passing URL as the null-column hack lets an
	 * empty ContentValues still insert a row, with URL set to NULL. SQLiteDatabase.insert returns
	 * -1 on failure, so anything not positive becomes an SQLException. On success, the new row's
	 * Uri is notified and returned.
	 */
	private Uri insertDloads(ContentValues initialValues)
	{
		ContentValues values;

		if (initialValues != null)
		{
			values = new ContentValues(initialValues);
		}
		else
		{
			values = new ContentValues();
		}

		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		long rowId = db.insert(DLOADS_TABLE, DloadData.URL, values);

		if (rowId > 0)
		{
			Uri dloadUri = ContentUris.withAppendedId(DloadData.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(dloadUri, null);
			return dloadUri;
		}

		throw new SQLException("Failed to insert row into " + DloadData.CONTENT_URI);
	}

	/**
	 * Same scheme as insertDloads, with TITLE as the null-column hack.
	 */
	private Uri insertHistory(ContentValues initialValues)
	{
		ContentValues values;

		if (initialValues != null)
		{
			values = new ContentValues(initialValues);
		}
		else
		{
			values = new ContentValues();
		}

		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		long rowId = db.insert(HISTORY_TABLE, HistoryData.TITLE, values);

		if (rowId > 0)
		{
			Uri historyUri = ContentUris.withAppendedId(HistoryData.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(historyUri, null);
			return historyUri;
		}

		throw new SQLException("Failed to insert row into " + HistoryData.CONTENT_URI);
	}

	/**
	 * Same scheme as insertDloads, with NAME as the null-column hack.
	 */
	private Uri insertSettings(ContentValues initValues)
	{
		ContentValues values;

		if (initValues != null)
		{
			values = new ContentValues(initValues);
		}
		else
		{
			values = new ContentValues();
		}

		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		long rowId = db.insert(SETTINGS_TABLE, SettingsData.NAME, values);

		if (rowId > 0)
		{
			Uri settingsUri = ContentUris.withAppendedId(SettingsData.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(settingsUri, null);
			return settingsUri;
		}

		throw new SQLException("Failed to insert row into " + SettingsData.CONTENT_URI);
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String defaultSortOrder;
		switch (_uriMatcher.match(uri))
		{
		case HISTORY:
			qb.setTables(HISTORY_TABLE);
			defaultSortOrder = HistoryData.DEFAULT_SORT_ORDER;
			break;
		case HISTORY_ID:
			qb.setTables(HISTORY_TABLE);
			qb.appendWhere(HistoryData._ID + "=" + uri.getPathSegments().get(1));
			defaultSortOrder = HistoryData.DEFAULT_SORT_ORDER;
			break;
		case SETTINGS:
			qb.setTables(SETTINGS_TABLE);
			defaultSortOrder = SettingsData.DEFAULT_SORT_ORDER;
			break;
		case SETTINGS_ID:
			qb.setTables(SETTINGS_TABLE);
			qb.appendWhere(SettingsData._ID + "=" + uri.getPathSegments().get(1));
			defaultSortOrder = SettingsData.DEFAULT_SORT_ORDER;
			break;
		case DLOADS:
			qb.setTables(DLOADS_TABLE);
			defaultSortOrder = DloadData.DEFAULT_SORT_ORDER;
			break;
		case DLOADS_ID:
			qb.setTables(DLOADS_TABLE);
			qb.appendWhere(DloadData._ID + "=" + uri.getPathSegments().get(1));
			defaultSortOrder = DloadData.DEFAULT_SORT_ORDER;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// if no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder))
		{
			orderBy = defaultSortOrder;
		}
		else
		{
			// custom ordering
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = _dbHelper.getReadableDatabase();
		// No group-by or having clause; the caller's projection and selection pass straight
		// through.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * For row Uris, the id condition is combined with the caller's where, wrapped in parentheses
	 * so an OR inside it cannot widen the match. Every matched case notifies the Uri afterwards.
	 */
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		int count;
		SQLiteDatabase db = _dbHelper.getWritableDatabase();

		switch (_uriMatcher.match(uri))
		{
		case HISTORY:
			count = db.update(HISTORY_TABLE, values, where, whereArgs);
			break;

		case HISTORY_ID:
			String rowId = uri.getPathSegments().get(1);
			// Copied because saveImages removes the image keys, which would otherwise change the
			// caller's ContentValues.
			values = new ContentValues(values);
			// count starts as the number of rows found for the id. If the values held only image
			// keys, nothing is left to update and that number is returned: {favicon} for existing
			// row 5 writes the file and returns 1. Otherwise count is replaced by the SQL update
			// result.
			count = saveImages(db, Long.parseLong(rowId), values);
			if (values.size() > 0)
				count = db.update(HISTORY_TABLE, values, HistoryData._ID + "=" + rowId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;

		case SETTINGS:
			count = db.update(SETTINGS_TABLE, values, where, whereArgs);
			break;
		case SETTINGS_ID:
			rowId = uri.getPathSegments().get(1);
			count = db.update(SETTINGS_TABLE, values, SettingsData._ID + "=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case DLOADS:
			count = db.update(DLOADS_TABLE, values, where, whereArgs);
			break;
		case DLOADS_ID:
			rowId = uri.getPathSegments().get(1);
			count = db.update(DLOADS_TABLE, values, DloadData._ID + "=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies the Uri as requested, even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * For row Uris, concatenateWhere builds "_id = ?" plus the caller's where, and idArgs puts the
	 * id first so the placeholders line up. History deletes go through deleteHistory so the image
	 * files go with the rows.
	 */
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		int count;
		SQLiteDatabase db = _dbHelper.getWritableDatabase();

		switch (_uriMatcher.match(uri))
		{
		case HISTORY:
			count = deleteHistory(db, where, whereArgs);
			break;
		case HISTORY_ID:
			count = deleteHistory(db, DatabaseUtils.concatenateWhere(HistoryData._ID + " = ?", where),
					idArgs(uri, whereArgs));
			break;
		case SETTINGS:
			count = db.delete(SETTINGS_TABLE, where, whereArgs);
			break;
		case SETTINGS_ID:
			count = db.delete(SETTINGS_TABLE, DatabaseUtils.concatenateWhere(SettingsData._ID + " = ?", where),
					idArgs(uri, whereArgs));
			break;
		case DLOADS:
			count = db.delete(DLOADS_TABLE, where, whereArgs);
			break;
		case DLOADS_ID:
			count = db.delete(DLOADS_TABLE, DatabaseUtils.concatenateWhere(DloadData._ID + " = ?", where),
					idArgs(uri, whereArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * The downloads folder, the one place that computes it: "downloads" in the app's external
	 * files dir (shared storage is refused under scoped storage), created when missing. Null when
	 * that storage is not mounted or the path cannot be resolved.
	 */
	static String getDownloadDir(Context ctx)
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return null;
		}
		File df = ctx.getExternalFilesDir("downloads");
		if (df == null)
		{
			return null;
		}
		try
		{
			if (!df.exists())
			{
				df.mkdirs();
			}
			// openFile compares a file's parent with this canonical path, so both must come from
			// here.
			return df.getCanonicalPath();
		}
		catch (IOException e)
		{
			MLog.e(TAG, "could not create downloads directory", e);
			return null;
		}
	}

	/**
	 * Serves a download row's file (downloads/#), read only, so a viewer app is handed the row's
	 * content Uri instead of a file Uri.
	 */
	public android.os.ParcelFileDescriptor openFile(Uri uri, String mode)
			throws java.io.FileNotFoundException
	{
		// Only single download rows (downloads/#) have a file; any other Uri is refused.
		if (_uriMatcher.match(uri) != DLOADS_ID)
		{
			throw new java.io.FileNotFoundException("no file for " + uri);
		}
		String dir = getDownloadDir(getContext());
		// Reads the row's fname column through this provider's own query. A row that does not
		// exist leaves name null.
		Cursor c = query(uri, new String[] { DloadData.FILE }, null, null, null);
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		// String.valueOf keeps the File constructor from receiving null; null dir or name is
		// rejected just below.
		File f = new File(dir, String.valueOf(name));
		// Accepts only a file directly inside the downloads folder. For example, "a.pdf" has the
		// folder as its parent, but "../a.pdf" or "sub/a.pdf" does not and is refused.
		if (dir == null || name == null || !f.getAbsoluteFile().getParent().equals(dir))
		{
			throw new java.io.FileNotFoundException("no file for " + uri);
		}
		return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/* The row id of the Uri, then the caller's arguments. */
	private static String[] idArgs(Uri uri, String[] whereArgs)
	{
		// Example: downloads/9 with whereArgs {"x"} gives {"9", "x"}, matching "_id = ? AND
		// (where)".
		String[] id = { uri.getPathSegments().get(1) };
		return whereArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, whereArgs);
	}

	/**
	 * The favicon or thumbnail (HistoryData.FAVICON / THUMBNAIL, a PNG) of one history row.
	 */
	public static File imageFile(Context context, long id, String kind)
	{
		// Sits in history_images next to the database file, for example
		// history_images/12.favicon.png for row 12.
		File dir = new File(context.getDatabasePath("ralrara.db").getParentFile(), "history_images");
		return new File(dir, id + "." + kind + ".png");
	}

	/* Moves the favicon and thumbnail out of values into their files, when the row exists;
	 * returns the number of rows found. */
	private int saveImages(SQLiteDatabase db, long id, ContentValues values)
	{
		// Counts rows with this id, which is 0 or 1 because _id is the primary key.
		int found = (int) DatabaseUtils.queryNumEntries(db, HISTORY_TABLE, HistoryData._ID + " = ?",
				new String[] { Long.toString(id) });
		for (String kind : new String[] { HistoryData.FAVICON, HistoryData.THUMBNAIL })
		{
			byte[] png = values.getAsByteArray(kind);
			// Removed even when nothing is written, because these keys are not table columns and
			// must not reach the SQL update.
			values.remove(kind);
			if (png == null || found == 0)
				continue;
			File file = imageFile(getContext(), id, kind);
			// Creates history_images on first use.
			file.getParentFile().mkdirs();
			try
			{
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					out.write(png);
				}
				finally
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				// A failed write is only logged; the row count is still returned and the column
				// update still runs.
				MLog.e(TAG, "saving " + file, e);
			}
		}
		return found;
	}

	/* Deletes history rows together with their favicon and thumbnail files. */
	private int deleteHistory(SQLiteDatabase db, String where, String[] whereArgs)
	{
		// First selects the ids matching the same where and args, so each row's files can be found
		// before the rows are gone. Deleting a missing file simply returns false. The returned
		// count comes from the row delete alone.
		Cursor c = db.query(HISTORY_TABLE, new String[] { HistoryData._ID }, where, whereArgs, null,
				null, null);
		while (c.moveToNext())
		{
			imageFile(getContext(), c.getLong(0), HistoryData.FAVICON).delete();
			imageFile(getContext(), c.getLong(0), HistoryData.THUMBNAIL).delete();
		}
		c.close();
		return db.delete(HISTORY_TABLE, where, whereArgs);
	}

	/**
	 * Collection Uris get the dir MIME type and row Uris get the item type; anything else throws.
	 */
	public String getType(Uri uri)
	{
		String type;
		switch (_uriMatcher.match(uri))
		{
		case HISTORY:
			type = HistoryData.CONTENT_TYPE;
			break;
		case HISTORY_ID:
			type = HistoryData.CONTENT_ITEM_TYPE;
			break;
		case SETTINGS:
			type = SettingsData.CONTENT_TYPE;
			break;
		case SETTINGS_ID:
			type = SettingsData.CONTENT_ITEM_TYPE;
			break;
		case DLOADS:
			type = DloadData.CONTENT_TYPE;
			break;
		case DLOADS_ID:
			type = DloadData.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	/**
	 * Creates the schema on first use of a new database file.
	 */
	private static final class DatabaseHelper extends SQLiteHelper
	{
		public DatabaseHelper(File dbFile)
		{
			super(dbFile, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) throws SQLiteException
		{
			MLog.i(TAG, "Creating database");
			// Counts and timestamps default to 0, clength to -1 and status to 0, which is
			// STATUS_INIT.
			db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (" + HistoryData._ID
					+ " INTEGER PRIMARY KEY," + HistoryData.TYPE + " INTEGER," + HistoryData.TITLE
					+ " TEXT," + HistoryData.URL + " TEXT," + HistoryData.TAGS + " TEXT,"
					+ HistoryData.CREATED + " INTEGER DEFAULT 0," + HistoryData.VISITED
					+ " INTEGER DEFAULT 0," + HistoryData.COUNT + " INTEGER DEFAULT 0" + ");");
			db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " (" + SettingsData._ID
					+ " INTEGER PRIMARY KEY," + SettingsData.NAME + " TEXT," + SettingsData.VALUE
					+ " TEXT" + ");");

			db.execSQL("CREATE TABLE " + DLOADS_TABLE + " (" + DloadData._ID
					+ " INTEGER PRIMARY KEY," + DloadData.URL + " TEXT," + DloadData.FILE + " TEXT,"
					+ DloadData.MIMETYPE + " TEXT," + DloadData.CDISPOSITION + " TEXT,"
					+ DloadData.UAGENT + " TEXT," + DloadData.COOKIE + " TEXT,"
					+ DloadData.CLENGTH + " INTEGER DEFAULT -1," + DloadData.SIZE
					+ " INTEGER DEFAULT 0," + DloadData.STATUS + " INTEGER DEFAULT 0,"
					+ DloadData.ADDED + " INTEGER DEFAULT 0," + DloadData.LAST
					+ " INTEGER DEFAULT 0," + DloadData.USERNAME + " TEXT," + DloadData.PASSWORD
					+ " TEXT" + ");");

		}

		/**
		 * Keeps existing tables unchanged.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				throws SQLiteException
		{
			MLog.i(TAG, "Updating database.");
		}
	}

}
