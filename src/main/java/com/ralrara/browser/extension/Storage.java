package com.ralrara.browser.extension;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.TimingLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Storage manages the storage of local resources used by the app
 */
public class Storage {

	static final String TAG = Storage.class.getName();

	static final String STORAGE_DIR = "/extstore";

	static final String MISSING = "file://missing.png";

	static final int MAX_TRIES = 3;

	Context _ctx;

	static long _file_counter = 1;

	/*
	 * map of downloaded file URLs to file names Only valid for the lifetime of
	 * this process
	 */
	HashMap<String,String> _fileMap;

	/** map of bitmaps we have loaded */
	HashMap<String,Bitmap> mImages;

	File _dir;

	AssetManager _assets;
	
	public Storage(Context ctx) {
		_ctx = ctx;
		init();
		MLog.enable(TAG);
	}
	
	public void clearFromCache(String resid) {
		// The next getResourceBitmap call for this id loads it again.
		mImages.remove(resid);
	}

	/**
	 * return the bitmap associated with the given resource id to init this, from the
	 * assets area, prefix the name with file://
	 *
	 * @param resid
	 * @return the bitmap or null if not available
	 */
	public Bitmap getResourceBitmap(String resid, int width, int height) {

		MLog.i(TAG, "loading image ", resid, " w/h: ", width,"/",height);

		Bitmap res = null;
		// The cache key is the resource id alone, so a cached bitmap is returned whatever width
		// and height are asked for.
		res = mImages.get(resid);

		if (res == null) {
			MLog.i(TAG,"not cached, downloading");
			// load it up
			InputStream is = null;
			int count = 0;
			try {
				// An attempt fails when no stream comes back or the decoded bitmap is null or zero
				// wide. After MAX_TRIES (3) failures the MISSING asset is used instead.
				while (count < MAX_TRIES) {
					MLog.i(TAG, "attempt: ", count + 1);
					TimingLogger logger = new TimingLogger("downloadtimer","start");
					is = getResourceStream(resid);
					logger.addSplit("after http request");
					if (is != null) {

						BitmapFactory.Options opts = new BitmapFactory.Options();
						res = BitmapFactory.decodeStream(is, null, opts);
						if (res != null && width > 0 && height > 0) {
							res = Bitmap.createScaledBitmap(res, width, height, true);
						}
						logger.addSplit("after decode");
						logger.dumpToLog();
					}
					if (is != null) {
						is.close();
						MLog.i(TAG, "retrieved image ", resid, " result: ", res);
						if (res != null && res.getWidth() > 0) {
							MLog.i(TAG, "image size: ", res.getWidth(), "/",
									res.getHeight());
							mImages.put(resid, res);
							return res;
						}
					}
					count++;
				}
				// too many tries, give up.
				MLog.i(TAG, "giving up after ", MAX_TRIES, " attempts");
				if (res == null) {
					res = getResourceBitmap(MISSING);
				}
			} catch (IOException iox) {
				// An IOException ends the remaining attempts and skips the MISSING fallback, so
				// the caller gets null.
				MLog.e(TAG, "error reading bitmap file: ", iox);
			}
		}

		return res;
	}

	/**
	 * return the bitmap associated with the given resource id.
	 * to init this, from the assets area, prefix the name with file://
	 * e.g. asset/images/mylogo.png => file://images/mylogo.png
	 * @param resid
	 * @return the bitmap or null if not available
	 */
	public Bitmap getResourceBitmap(String resid) {

		MLog.i(TAG, "loading image ", resid);

		Bitmap res = null;
		res = mImages.get(resid);

		if (res == null) {
			MLog.i(TAG,"not cached, downloading");
			// load it up
			InputStream is = null;
			int count = 0;
			try {
				while (count < MAX_TRIES) {
					MLog.i(TAG, "attempt: ", count + 1);
					TimingLogger logger = new TimingLogger("downloadtimer","start");
					is = getResourceStream(resid);
					logger.addSplit("after http request");
					if (is != null) {

						BitmapFactory.Options opts = new BitmapFactory.Options();

						res = BitmapFactory.decodeStream(is, null, opts);
						logger.addSplit("after decode");
						logger.dumpToLog();
					}
					if (is != null) {
						is.close();
						MLog.i(TAG, "retrieved image ", resid, " result: ", res);
						if (res != null && res.getWidth() > 0) {
							MLog.i(TAG, "image size: ", res.getWidth(), "/",
									res.getHeight());
							mImages.put(resid, res);
							return res;
						}
					}
					count++;
				}
				// too many tries, give up.
				MLog.i(TAG, "giving up after ", MAX_TRIES, " attempts");
				if (res == null) {
					res = getResourceBitmap(MISSING);
				}
			} catch (IOException iox) {
				MLog.e(TAG, "error reading bitmap file: ", iox);
			}
		}

		return res;
	}

	/**
	 * pre-fetch a resource into the storage directory
	 *
	 * @param resid
	 */
	public void prefetchResource(String resid) {
		// Matches both http and https. Any other resid is ignored, and a null resid throws
		// NullPointerException.
		if (resid.startsWith("http")) {

			Uri uri = Uri.parse(resid);

			String file = uri.getLastPathSegment();

			// skip if we already have it
			String fname = _fileMap.get(resid);

			if (fname == null) {
				// filename alg
				file = "file" + getFileCounter() + "-" + file;
				Downloader dloader = new Downloader(_ctx, resid, _dir
						+ File.separator + file);
				dloader.prefetch();
			}
		}
	}

	/**
	 * get an InputStream for a given resource
	 *
	 * @param resid
	 * @return the stream. Remember to close it after use
	 * @throws java.io.IOException
	 */
	public InputStream getResourceStream(String resid) throws IOException {
		InputStream is = null;

		// A null resid, or one that is neither http nor file, gives a null stream rather than an
		// exception.
		if (resid == null) {

		} else if (resid.startsWith("http")) {

			Downloader dloader = new Downloader(_ctx, resid, null);

			is = dloader.getAsStream();

		} else if (resid.startsWith("file")) {
			MLog.i(TAG,"loading asset ",resid);
			String s = resid.substring(7); // strip off file://
			InputStream in = _assets.open(s);
			MLog.i(TAG, "retrieved asset: ",s, " result: ",in);
			is = in;
		}

		return is;
	}

	/**
	 * get an InputStream for a given resource
	 *
	 * @param resid
	 * @return the stream. Remember to close it after use
	 * @throws java.io.IOException
	 */
	public InputStream getResourceStreamOld(String resid) throws IOException {
		InputStream is = null;

		if (resid == null) {

		} else if (resid.startsWith("http")) {

			Uri uri = Uri.parse(resid);

			String file = uri.getLastPathSegment();

			// reuse the file if we already have it
			String fname = _fileMap.get(resid);

			if (fname != null) {
				// return the stream to the existing file
				is = new FileInputStream(_dir.getAbsolutePath() + File.separator
						+ fname);
			} else {
				// filename alg
				file = "file" + getFileCounter() + "-" + file;
				Downloader dloader = new Downloader(_ctx, resid, _dir
						+ File.separator + file);

				is = dloader.getAsStream();
				// The name is recorded only when a stream was obtained, so a failed download is
				// tried again on the next call.
				if (is != null) {
					_fileMap.put(resid, file);
				}
			}
		} else if (resid.startsWith("file")) {
			String s = resid.substring(7);
			is = _assets.open(s);
		}

		return is;
	}

	/**
	 * purge the cache, removing all downloaded files.
	 */
	public void purgeCache() {
		clean();
		// The file map is cleared along with the files so no entry names a deleted file.
		_fileMap.clear();
		mImages.clear();
	}

	/** do the clean for app start up. */
	private void clean() {
		// remove old temp files
		File[] contents = _dir.listFiles();
		// listFiles returns null when the directory is missing or unreadable, e.g. after mkdirs
		// failed.
		if (contents == null) {
			return;
		}

		for (File f : contents) {
			// Subdirectories are kept; only plain files are deleted.
			if (!f.isDirectory()) {
				f.delete();
			}
		}
	}

	/**
	 * initialize: remove old files from the downloads dir
	 */
	private void init() {
		// create a private download directory
		String ds = _ctx.getFilesDir().getAbsolutePath() + STORAGE_DIR;

		_dir = new File(ds);
		if (!_dir.exists() && !_dir.mkdirs()) {

			// can't create the download dir, we are toast
			MLog.e(TAG, "failed to create storage dir");
		}

		// Needs _dir set first; it touches only files, not the maps built below.
		clean();

		mImages = new HashMap<String, Bitmap>();

		_fileMap = new HashMap<String, String>();

		_assets = _ctx.getAssets();
	}

	/**
	 * Static and synchronized so every Storage in the process draws distinct numbers, giving names
	 * like file1-logo.png, then file2-logo.png. The count restarts at 1 in each process, and init
	 * empties the directory so new names meet no leftover files.
	 */
	synchronized static long getFileCounter() {
		return _file_counter++;
	}

}
