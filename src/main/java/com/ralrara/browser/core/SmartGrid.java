/*
 * Builds an HTML page of clickable thumbnails for the most visited sites in browser history.
 * fetchHistroy reduces each visited row's URL to scheme and host, merges rows for the same host by
 * adding their visits, and sorts by total visits. config picks the rows, columns and cell template
 * from the screen's orientation. getSmartGridHTMLData then fills cells until the grid or the
 * history runs out. Each thumbnail is embedded as a base64 data URL, taken from the thumbnail
 * column on SDK 5 and later, or otherwise from a cached image file named by the row id.
 */
package com.ralrara.browser.core;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.provider.Browser;

import com.ralrara.browser.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class SmartGrid {

	/**
	 * SDK level parsed from Build.VERSION.SDK; from 5 up the thumbnail comes from the query,
	 * otherwise from a file.
	 */
	private static final int version = Integer.parseInt(Build.VERSION.SDK);
	private static String TABLE = "<html><body bgcolor='#000000'><table CELLSPACING='10'>{0}</table></body></html>";
	private static String TR = "<tr>{0}</tr>";
	/**
	 * Set by config on every build, because the cell size depends on orientation.
	 */
	private String TD = null;

	public static String  SMARTGRID_BEGIN = "data:text/html;utf-8";

	private String urlType = "ralrara:smartgrid";

	private StringBuffer html;
	private int row;
	private int column;
	private List<History> history;
	private Main mContext;
	private int position;
	private int historyCount;

	public SmartGrid(Main context) {
		mContext = context;
	}

	public String getSmartGridURL() {
		return this.urlType;
	}

	public String getSmartGridHTMLData() {
		// config must run first, since row, column and TD come from it. Example: portrait at 480
		// pixels wide gives 4 rows of 4 cells, and 6 history entries fill one full row and two
		// cells of the next before the loop stops.
		config();
		this.history = fetchHistroy();
		historyCount = this.history.size();
		this.html = new StringBuffer();
		String trTemp = "";
		// Shared cursor into history; getTD advances it, and both loops stop once it reaches
		// historyCount.
		position = 0;
		for (int i = 0; i < row; i++) {
			if (historyCount == position)
				break;
			trTemp += MessageFormat.format(TR, getTD(column));
		}
		this.html.append(MessageFormat.format(TABLE, trTemp));

		return html.toString();
	}

	private String getTD(int column) {
		String tdTemp = "";
		History obj;
		for (int i = 0; i < column; i++) {
			if (historyCount == position)
				break;
			obj = history.get(position);
			// The URL is HTML-escaped for the href, and the thumbnail is already a quoted string.
			tdTemp += MessageFormat.format(TD, TextUtils.htmlEncode(obj.url), obj.thumbnail);
			position++;
		}
		return tdTemp;
	}

	/**
	 * Returns the thumbnail of the history entry as a quoted base64 data URL,
	 * falling back to the default thumbnail when none is stored.
	 */
	private String getImageByte(Cursor cursor, History history) {

		byte[] blob;
		// 0 means a stored image was found; -1 means the default image was used, so a later row
		// for the same host may replace it.
		history.thumbnailSts = 0;
		if (version >= 5) {
			blob = cursor.getBlob(5);
		} else {
			// Before SDK 5 the image is read from a cached file named by the _id column.
			blob = getBytes(cursor.getInt(3));
		}
		if (blob == null) {
			history.thumbnailSts = -1;
			try {
				Bitmap bm = BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.browser_thumbnail);
				ByteArrayOutputStream byteArrayos = new ByteArrayOutputStream();
				// The default drawable is compressed as JPEG at quality 75.
				bm.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayos);
				byteArrayos.flush();
				blob = byteArrayos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String jpegString = "";
		if (blob != null)
			jpegString = Base64.encodeToString(blob, Base64.NO_WRAP);

		// Quoted here because the cell template inserts it into src without quotes.
		return "'data:image/png;base64," + jpegString + "'";
	}

	private byte[] getBytes(int id) {
		// Reads the file in 10 KB chunks; a missing file or read error returns null, and the
		// caller then uses the default image.
		byte[] bb = new byte[10240];
		FileInputStream fis = null;
		File file = new File("/sdcard/ralrara/catch/" + id + ".png");
		if (file.isFile()) {
			try {
				fis = new FileInputStream(file);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int n;
				while ((n = fis.read(bb)) != -1)
					out.write(bb, 0, n);
				return out.toByteArray();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private void config() {

		int height = mContext.getResources().getDisplayMetrics().heightPixels;
		int width = mContext.getResources().getDisplayMetrics().widthPixels;
		// Portrait uses 4 rows and width/100 columns; landscape uses 2 rows and width/110, so 800
		// pixels gives 7 columns.
		if (height > width) {
			row = 4;
			column = width / 100;
			TD = "<td><a href=\"{0}\"><img border='0' src={1} width='85' height='85' /></a></td>";
		} else {
			row = 2;
			column = width / 110;
			TD = "<td><a href=\"{0}\"><img border='0' src={1} width='95' height='85' /></a></td>";
		}
	}

	/**
	 * Fetches all the URLs visited from history, merged per host
	 */
	private List<History> fetchHistroy() {
		String[] array;
		if (version >= 5) {
			// Columns are read by index: 0 url, 3 _id, 4 visits, 5 thumbnail.
			array = new String[] { "url", "title", "bookmark", "_id", "visits",
					"thumbnail" };
		} else {
			array = new String[] { "url", "title", "bookmark", "_id", "visits" };
		}
		String strWhere = "visits != 0";

		// Within a host, the first row seen has the most visits, and that row supplies the
		// record's id and thumbnail.
		String orderBy = "visits DESC ,date DESC ";
		Cursor mCursor = mContext.managedQuery(Browser.BOOKMARKS_URI, array,
				strWhere, null, orderBy);
		mCursor.moveToFirst();
		int count = mCursor.getCount();
		Vector<String> vecURL = new Vector<String>();
		Vector<History> vecHistory = new Vector<History>();
		String urlTemp;
		int position;
		History historyInstance;
		for (int i = 0; i < count; i++) {
			urlTemp = parseURL(mCursor.getString(0));
			int visits = mCursor.getInt(4);
			// vecURL and vecHistory are kept parallel, so the index of a host in one is its record
			// in the other.
			position = vecURL.indexOf(urlTemp);
			if (position != -1) {
				historyInstance = vecHistory.get(position);
				historyInstance.visits += visits;
				// A later row for the host replaces the thumbnail only if the current one is the
				// default; that row may itself fall back to the default again.
				if (historyInstance.thumbnailSts == -1) {
					historyInstance.thumbnail = getImageByte(mCursor,
							historyInstance);
				}
			} else {
				vecURL.add(urlTemp);
				historyInstance = new History();
				historyInstance.id = mCursor.getInt(3);
				historyInstance.url = urlTemp;
				historyInstance.visits = visits;
				historyInstance.thumbnail = getImageByte(mCursor,
						historyInstance);
				vecHistory.add(historyInstance);
			}

			mCursor.moveToNext();
		}

		/** Sort the fetched history based on the visits count **/
		Collections.sort(vecHistory, new Comparator<History>() {

			// Sorts by merged visits, highest first; Collections.sort is stable, so ties keep the
			// query order.
			public int compare(History object1, History object2) {
				if (object1.visits > object2.visits) {
					return -1;
				} else if (object1.visits < object2.visits) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		mCursor.deactivate();

		return vecHistory;
	}

	/**
	 * Keeps only scheme and host, dropping port, path and query, so pages of one site merge; a
	 * string that URL cannot parse is returned unchanged.
	 */
	private String parseURL(String strURL) {
		URL url = null;
		String s;
		try {
			url = new URL(strURL);
		} catch (MalformedURLException e) {

		}
		if (url == null) {
			s = strURL;
		} else {
			String host = url.getHost();
			String scheme = url.getProtocol();
			s = scheme + "://" + host;
		}
		return s;
	}

	/**
	 * thumbnail holds the quoted data URL, and thumbnailSts holds 0 or -1 as set in getImageByte.
	 */
	class History {
		int id;
		String url;
		String thumbnail;
		int visits;
		int thumbnailSts;
	}

}
