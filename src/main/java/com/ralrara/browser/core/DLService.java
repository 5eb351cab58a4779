/*
 * Runs file downloads in the background for entries in the app's download content provider.
 * onStart reads a row's fields into a DownloadInfo and builds a DownloadHandler, which normalises
 * the URL, posts a notification and starts a worker thread. The worker issues an HTTP GET, streams
 * the body to a file in the download directory and writes progress back to the row through
 * updateStatus. That update also checks for cancellation: a row marked cancelled, or removed,
 * stops the transfer and the partial file is deleted. A finished file is handed to the media
 * scanner, and each worker ends by calling stopSelf with its own start id.
 */
package com.ralrara.browser.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.ralrara.browser.R;
import com.ralrara.browser.core.DataProvider.DloadData;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebAddress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DLService extends Service {

	/**
	 * Download directory from DataProvider, set in onCreate; every output file must resolve inside
	 * it.
	 */
	String _dir;
	/**
	 * The service itself, kept so the worker thread and inner class can pass it as the Context for
	 * MediaScannerConnection and Notification.Builder.
	 */
	Service _self;
	/**
	 * onStart appends each started download's info here after its handler has been built.
	 */
	ArrayList<DownloadInfo> _downloads;
	FileManager _files;


	public static final String EXTRA_URL = "url";
	public static final String EXTRA_FILE = "file";
	public static final String EXTRA_MIME = "mtype";
	public static final String EXTRA_CDISP = "cdisp";
	public static final String EXTRA_UAGENT = "uagent";
	public static final String EXTRA_COOKIE = "cookie";
	public static final String EXTRA_LENGTH = "length";
	public static final String EXTRA_DATAURI = "dburi";
	public static final String EXTRA_INFO = "info";

	static final String TAG = DLService.class.getName();
	/**
	 * Size used for both buffered streams and for the read buffer in the copy loop.
	 */
	static final int BUFFER_SIZE = 8192;
	/**
	 * Notification channel id; the channel is created again on every notification call.
	 */
	static final String CHANNEL = "downloads";

	/**
	 * Holds one download's fields as read from its provider row, plus runtime state: the handler
	 * working on it and the byte count written so far.
	 */
	static class DownloadInfo implements Serializable {
		public String url;
		public String fileName;
		public String mimeType;
		public String contentDisposition;
		public String userAgent;
		public String cookie;
		public long contentLength;
		public int status;
		public String username;
		public String password;
		public DownloadHandler downloadHandler;
		/**
		 * Bytes written so far; error paths report this value as the row's size.
		 */
		public long bytes;

		public DownloadInfo() {
		}

		public DownloadInfo(String url, String file, String mimeType,
				String cdisp, String uagent, String cookie, long length, String uname, String pword) {
			this.url = url;
			this.fileName = file;
			this.mimeType = mimeType;
			this.contentDisposition = cdisp;
			this.userAgent = uagent;
			this.cookie = cookie;
			this.contentLength = length;
			this.username = uname;
			this.password = pword;
		}
	}

	/**
	 * One instance per download; its constructor does all the work and hands the transfer to a
	 * thread, and it also receives the media scanner callbacks for the finished file.
	 */
	class DownloadHandler implements MediaScannerConnection.MediaScannerConnectionClient  {

		DownloadInfo _info;
		Uri _dburi;
		Thread _downloader;
		Handler _handler;
		/**
		 * Set from updateStatus's return value during the transfer; a true value ends the copy
		 * loop and causes the output file to be deleted.
		 */
		boolean _cancelled = false;
		File _outFile;
		MediaScannerConnection msConnection;
		RemoteViews progressNotificationView;
		PendingIntent contentIntent;
		/**
		 * Last percentage written to the row; it only moves forward in steps of two or more.
		 */
		int percent;
		/**
		 * Cast to int, this serves as the notification id, so every status update replaces the
		 * same notification.
		 */
		long dlId;
		URI _uri;

		/**
		 * startId is passed to stopSelf on every exit path, including the early return when the
		 * URL cannot be parsed.
		 */
		public DownloadHandler(Uri dburi, DownloadInfo info, final int startId) {
			_dburi = dburi;
			_info = info;
			_info.downloadHandler = this;
			

			//notification id taken from the current time
			dlId = System.currentTimeMillis();

			//sometimes the file url has invalid characters.  convert to URI and back to string to
			//clean.
			_uri = null;
			try {
				// The URL is split into components, each is decoded, and they are rebuilt through
				// the multi-argument URI constructor, which quotes characters that are illegal in
				// each component.
				WebAddress w = new WebAddress(_info.url);
				// The fragment is split off before the query because it comes after the query;
				// e.g. path "/a/f.zip?x=1#top" yields frag "top", then query "x=1", leaving path
				// "/a/f.zip".
				String frag = null;
				String query = null;
				String path = w.mPath;
				if (path.length() > 0) {
					int idx = path.lastIndexOf('#');
					if (idx != -1) {
						frag = path.substring(idx + 1);
						path = path.substring(0, idx);
					}
					idx = path.lastIndexOf('?');
					if (idx != -1) {
						query = path.substring(idx + 1);
						path = path.substring(0, idx);
					}
				}
				//extra careful with this to ensure good URI creation.
				_uri = new URI(w.mScheme, decodePart(w.mAuthInfo), w.mHost, w.mPort,
						decodePart(path), decodePart(query), decodePart(frag));
			} catch (Exception e) {
				// With no usable URI, no thread or notification is created: the row is marked as
				// an error with zero sizes and this start is stopped.
				MLog.e(TAG, "Could not parse url for download: " + _info.url, e);
				updateStatus(_dburi, 0, 0, DloadData.STATUS_ERROR);
				stopSelf(startId);
				return;
			}

			Context context = getApplicationContext();

			// The explicit class name makes tapping the notification open the download list; the
			// "fs" extra carries the status-bar preference.
			Intent intent = new Intent();
			intent.setClassName("com.ralrara.browser", 
				DownloadActivity.class.getName());
			intent.putExtra("fs", PreferencesSettings.getInstance().isShowStatusBar());
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			progressNotificationView = new RemoteViews(
			getPackageName(), R.layout.progress_notification);

			progressNotificationView.setTextViewText(R.id.filename, 
					_info.fileName);
			// Before any network work, the bar is posted as indeterminate, since percent is still
			// zero.
			showOrUpdateNotification(DloadData.STATUS_INIT);
			
			_downloader = new Thread(new Runnable() {

				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

					try {

						// A file name that would escape the download directory throws IOException
						// here, which the IOException handler below records as an error.
						_outFile = resolveDownloadFile(String.valueOf(_dir), _info.fileName);
						
						if (!_outFile.exists()) {
						}
						DefaultHttpClient client = new DefaultHttpClient();
						String cookies = _info.cookie;
						// The request uses the rebuilt, re-quoted URI rather than the raw url
						// string.
						HttpGet client_get = new HttpGet(_uri.toString());
						if (cookies != null) {
							client_get.setHeader("Cookie", cookies);
						}
						if (_info.userAgent != null) {
							client_get.setHeader("User-Agent", _info.userAgent);
						}
						// Credentials are registered if either value is present; the other may be
						// null.
						if(_info.username != null || _info.password != null){
							// These credentials apply only to the URL's host and port.
							client.getCredentialsProvider().setCredentials(
						            new AuthScope(_uri.getHost(), _uri.getPort()),
						            new UsernamePasswordCredentials(_info.username, _info.password));
							MLog.i(TAG, "setting auth token");
						}
						HttpResponse response = client.execute(client_get);
						int rcode = response.getStatusLine().getStatusCode();
						// A non-2xx response marks the row and notification as errors and closes
						// the connection without creating the output file.
						if (rcode < 200 || rcode >= 300) {
							MLog.e(TAG, "server responded with error code: ", rcode);
							updateStatus(_dburi, 0, 0, DloadData.STATUS_ERROR);
							showOrUpdateNotification(DloadData.STATUS_ERROR);
							client.getConnectionManager().shutdown();
						} else {
							// HttpEntity reports -1 when the server sends no content length.
							long length = response.getEntity().getContentLength();
							boolean unknownLength = false;
							if (length == -1) {
								unknownLength = true;
							}
							// Only with a known length is the row updated before streaming. The
							// returned flag also picks up a cancellation made before the transfer
							// began.
							if (!unknownLength) {
								_cancelled = updateStatus(_dburi, 0, length, DloadData.STATUS_RUNNING);
							}
							showOrUpdateNotification(DloadData.STATUS_RUNNING);

							BufferedInputStream in = new BufferedInputStream(
									response.getEntity().getContent(),
									BUFFER_SIZE);
							BufferedOutputStream out = null;
							try {
							out = new BufferedOutputStream(
									new FileOutputStream(_outFile), BUFFER_SIZE);

							byte[] buffer = new byte[BUFFER_SIZE];
							// Counts down from the known length; with an unknown length,
							// bytesDownloaded counts up instead.
							long remaining = length;
							long bytesDownloaded = 0;
							boolean done = false;
							percent = 0; 
							long lastUpdated = System.currentTimeMillis();
							while (!_cancelled && !done) {
								synchronized (this) {
									if (_cancelled) {
										continue;
									}
									int bread = in.read(buffer);
									if (bread > 0) {
										out.write(buffer, 0, bread);
										if (unknownLength) {
											bytesDownloaded += bread;
										} else {
											remaining -= bread;
											_info.bytes = length - remaining;
											// Multiplying before dividing keeps precision; e.g.
											// 35,000 of 1,000,000 bytes gives 3, which is at least
											// 2 above a previous 0, so the row is updated.
											int np = (int) (_info.bytes * 100 / length);
											// The row is written on each step of two percent or
											// more, but the notification is refreshed at most
											// every 2000 ms and only on those steps.
											if (np - percent >= 2) {
												percent = np;
												_cancelled = updateStatus(_dburi, _info.bytes, length, DloadData.STATUS_RUNNING);
												long currentTime = System.currentTimeMillis();
												if (currentTime - lastUpdated >= 2000) {
													showOrUpdateNotification(DloadData.STATUS_RUNNING);
													lastUpdated = currentTime;
												}
											}
											// A known-length transfer stops once that many bytes
											// are written, even if the server would send more.
											if (remaining <= 0) {
												done = true;
											}
										}
									} else {
										// Reached at end of stream. With an unknown length the
										// counted bytes become both the reported size and the
										// total; with a known length the transfer ended short.
										done = true;
										if (unknownLength) {
											_info.bytes = bytesDownloaded;
											// Overwriting length makes the final DONE status
											// record the counted total as the content length.
											length = bytesDownloaded;
										} else if (remaining > 0) {
											throw new IOException("stream ended before content length");
										}
									}
								}
							}
							} finally {
								// Both streams are closed even when the loop exits through an
								// exception; out may be null if opening the file failed.
								if (out != null) {
									out.close();
								}
								in.close();
							}
							if (!_cancelled) {
								//scan for new media
								MLog.i(TAG, "scanning for new media");
								// _info.downloadHandler is this handler, so the scan continues
								// asynchronously in onMediaScannerConnected and onScanCompleted.
								msConnection = new MediaScannerConnection(_self, _info.downloadHandler);
								msConnection.connect();
								// DONE is written without checking updateStatus's return value.
								updateStatus(_dburi, _info.bytes, length, DloadData.STATUS_DONE);
								showOrUpdateNotification(DloadData.STATUS_DONE);
							} else {
								_outFile.delete();
								showOrUpdateNotification(DloadData.STATUS_CANCELLED);
								MLog.i(TAG, "deleted cancelled file");
							}
						}
					} catch (MalformedURLException e) {
						MLog.e(TAG, "bad url: ", _info.url);
						updateStatus(_dburi, _info.bytes, 0, DloadData.STATUS_ERROR);
						showOrUpdateNotification(DloadData.STATUS_ERROR);
						e.printStackTrace();
					} catch (IOException e) {
						MLog.e(TAG, "IO error");
						updateStatus(_dburi, _info.bytes, 0, DloadData.STATUS_ERROR);
						showOrUpdateNotification(DloadData.STATUS_ERROR);
						e.printStackTrace();
					} catch (Exception x) {
						MLog.e(TAG, "download error");
						MLog.e(TAG, "download error: ", x);
						updateStatus(_dburi, _info.bytes, 0, DloadData.STATUS_ERROR);
						showOrUpdateNotification(DloadData.STATUS_ERROR);
					}
					// Deletes the output when the flag was set and the thread left through one of
					// the exception handlers, which skip the deletion above.
					if (_cancelled) {
						_outFile.delete();
					}
					// stopSelf(int) stops the service only when startId is the most recent start
					// id, so a newer download keeps the service alive.
					stopSelf(startId);
				}
			});
			_downloader.start();
		}

		/**
		 * A null MIME type lets the scanner infer the type from the file's extension.
		 */
		public void onMediaScannerConnected() {
			msConnection.scanFile(_outFile.getAbsolutePath(), null);
		}

		/**
		 * Percent-decodes one URI component through the platform default charset; any exception
		 * from a bad escape is caught by the constructor's catch.
		 */
		private String decodePart(String s) {
			return s == null ? null : new String(URLUtil.decode(s.getBytes()));
		}

		/**
		 * Compares canonical paths so that ".." or symlinks cannot leave the directory; e.g. dir
		 * "/s/dl" with name "../x" resolves to "/s/x", which lacks the "/s/dl/" prefix and throws.
		 * The trailing separator also rejects a sibling such as "/s/dl2".
		 */
		private File resolveDownloadFile(String dir, String name) throws IOException {
			String basePath = new File(dir).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separatorChar;
			}
			File f = new File(dir + File.separatorChar + name);
			if (!f.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("download file name outside download directory: " + name);
			}
			return f;
		}

		/**
		 * The scan result is only logged; the connection is released either way.
		 */
		public void onScanCompleted(String path, Uri uri) {
			MLog.i(TAG, "scan complete");
			if (uri != null) {
				MLog.i(TAG, "scan successful");
			} else {
				MLog.i(TAG, "scan error");
			}
			msConnection.disconnect();
		}

		/**
		 * CANCELLED removes the notification. Each other status mutates the shared RemoteViews, so
		 * changes build up across calls, and then reposts under the same id; a status not matched
		 * here reposts the view unchanged.
		 */
		private void showOrUpdateNotification(int status){
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence tickerText = "";
			Notification notification = null; 
			
			if(status == DloadData.STATUS_CANCELLED){
				mNotificationManager.cancel((int)dlId);
			}else{
				if(status == DloadData.STATUS_ERROR){
					tickerText = "Error in downloading " + _info.fileName;
					progressNotificationView.setViewVisibility(R.id.progressView, View.GONE);
					progressNotificationView.setViewVisibility(R.id.progress, View.GONE);
					progressNotificationView.setViewVisibility(R.id.status, View.VISIBLE);
					progressNotificationView.setTextViewText(R.id.status, "Error in download.");
				}else if(status == DloadData.STATUS_DONE){
					tickerText = "Successfully downloaded " + _info.fileName;
					progressNotificationView.setViewVisibility(R.id.progressView, View.GONE);
					progressNotificationView.setViewVisibility(R.id.progress, View.GONE);
					progressNotificationView.setViewVisibility(R.id.status, View.VISIBLE);
					progressNotificationView.setTextViewText(R.id.status, "Download completed successfully.");
				}else if(status == DloadData.STATUS_INIT){
					tickerText = "Starting download " + _info.fileName;
					progressNotificationView.setProgressBar(R.id.dl_progressBar, 100, percent, true);
				}else if(status == DloadData.STATUS_RUNNING){
					progressNotificationView.setProgressBar(R.id.dl_progressBar, 100, percent, false);
					progressNotificationView.setTextViewText(R.id.progress, percent + "%");
				}
				mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
						"Downloads", NotificationManager.IMPORTANCE_LOW));
				notification = new Notification.Builder(_self, CHANNEL)
						.setSmallIcon(R.drawable.notify_icon).setTicker(tickerText)
						.setAutoCancel(true).setCustomContentView(progressNotificationView)
						.setContentIntent(contentIntent).build();
				mNotificationManager.notify((int)dlId, notification);
			}
		}

	}

	/**
	 * Turns off logging for this class's tag and sets up shared state before any onStart call uses
	 * _dir.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		MLog.disable(TAG);
		_self = this;
		_downloads = new ArrayList<DownloadInfo>();
		_files = new FileManager(this, "ralrara");
		_dir = DataProvider.getDownloadDir(this);
	}

	@Override
	public void onDestroy() {

	}

	/**
	 * The intent's data is the provider row's Uri; a null intent is ignored.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		if ( intent != null )
		{
			Uri uri = intent.getData();
			DownloadInfo info = getDownloadInfo(uri);
			new DownloadHandler(uri, info, startid);
			// The worker thread may already be running when the info is added to the list.
			_downloads.add(info);
		}
	}

	/**
	 * Returning null means clients cannot bind; downloads are started only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		MLog.i(TAG, "onBind: no one is supposed to bind to the download service");
		return null;
	}

	/* call with the Uri of the download database entry */
	private boolean updateStatus(Uri dburi, long size, long total, int status) {
		// This returns true when the row reads STATUS_CANCELLED or no longer exists, and in that
		// case writes nothing.
		boolean cancelled = false;
		// Only the status column is read, since it is used just for the cancellation check.
		Cursor c = getContentResolver().query(dburi,new String[] {"status"}, null, null, null);
		if(c.moveToFirst()){
			int dbstatus = c.getInt(0);
			c.close();
			if (dbstatus == DloadData.STATUS_CANCELLED) {
				/* report cancelled */
				cancelled = true;
			} else {
				final ContentValues vals = new ContentValues();
				vals.put("size", size);
				vals.put("clength", total);
				vals.put("status", status);
				vals.put("last", System.currentTimeMillis());
				if(1 != getContentResolver().update(dburi, vals, null, null)){
					//expected exactly one updated row
				}
			}
		}else{
			// A missing row is reported as cancelled, which stops an in-progress transfer.
			MLog.e(TAG, "db entry for download <" + dburi + "> not found.");
			c.close();
			cancelled = true;
		}
		return cancelled;
	}

	/* call with Uri of the download database entry */
	public DownloadInfo getDownloadInfo(Uri dburi) {
		// The projection order fixes the column indices read below. If the row is missing, an info
		// with default field values is returned.
		final DownloadInfo info = new DownloadInfo();
		Cursor c = getContentResolver().query(dburi,
				new String[] { "url", 
						"fname", 
						"mtype", 
						"cdisp", 
						"uagent", 
						"cookie", 
						"clength", 
						"status",
						"uname",
						"pword"},
				null, null, null);
		if (c.moveToFirst()) {
			info.url = c.getString(0);
			info.fileName = c.getString(1);
			info.mimeType = c.getString(2);
			info.contentDisposition = c.getString(3); /* read from content-disposition header */
			info.userAgent = c.getString(4);
			info.cookie = c.getString(5);
			info.contentLength = c.getLong(6);
			info.status = c.getInt(7);
			info.username = c.getString(8);
			info.password = c.getString(9);
			info.bytes = 0;
		} else {
			MLog.e(TAG, "db entry for download <" + dburi + "> not found.");
		}
		c.close();
		return info;
	}
}
