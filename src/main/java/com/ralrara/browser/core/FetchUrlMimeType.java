/*
 * Fills in the MIME type of a queued download that arrived without one. It takes the ContentValues
 * row built by Downloads.downloadFile and, off the UI thread, sends a HEAD request carrying the
 * row's cookie and user agent. Back on the UI thread it sets mtype and fname. It then inserts the
 * row into DataProvider and starts DLService, even when no type was learned. mValues is set in
 * doInBackground and read in onPostExecute, and AsyncTask runs these in that order.
 */
package com.ralrara.browser.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.ralrara.browser.utils.MLog;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

class FetchUrlMimeType extends AsyncTask<ContentValues, String, String> {
    static final String TAG = FetchUrlMimeType.class.getName();
    ContentValues mValues;
    Context _context;
    public FetchUrlMimeType(Context context) {
        _context = context;        
    }
    @Override
    public String doInBackground(ContentValues... values) {
        // Only the first element is used.
        mValues = values[0];
        String urlString = mValues.getAsString("url");
        // A HEAD request learns the type, and a Content-Disposition naming the file.
        try {
            HttpHead request = new HttpHead(urlString);
            String cookie = mValues.getAsString("cookie");
            if (cookie != null) {
                request.setHeader("Cookie", cookie);
            }
            String uagent = mValues.getAsString("uagent");
            if (uagent != null) {
                request.setHeader("User-Agent", uagent);
            }
            HttpResponse response = new DefaultHttpClient().execute(request);
            int rcode = response.getStatusLine().getStatusCode();
            Header type = response.getFirstHeader("Content-Type");
            // Only a 2xx response that carries a Content-Type yields a type; anything else returns
            // null.
            if (rcode >= 200 && rcode < 300 && type != null) {
                Header cdisp = response.getFirstHeader("Content-Disposition");
                if (cdisp != null) {
                    mValues.put("cdisp", cdisp.getValue());
                }
                // "text/plain; charset=utf-8" gives "text/plain".
                String mimeType = type.getValue();
                int semi = mimeType.indexOf(';');
                return (semi != -1 ? mimeType.substring(0, semi) : mimeType).trim();
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or a network error, is logged and yields null.
            MLog.e(TAG, "could not fetch the type of ", urlString, e);
        }
        return null;
    }

    @Override
    public void onPostExecute(String mimeType) {
        if (mimeType != null) {
            String url = mValues.getAsString("url");
            mValues.put("mtype", mimeType);
            // Generic types are replaced by the type of the URL's extension when MimeTypeMap knows
            // it; for example, ".../a.pdf" served as application/octet-stream becomes
            // application/pdf.
            if (mimeType.equalsIgnoreCase("text/plain") || mimeType.equalsIgnoreCase("application/octet-stream")){
                String newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                if (newMimeType != null){
                    mValues.put("mtype", newMimeType);
                }
            }

            // The name is guessed from the header's type, not from a replacement taken from the
            // extension.
            String filename = URLUtil.guessFileName(url, mValues.getAsString("cdisp"), mimeType);
            // Downloads already reserved the name guessed without a type; a different name is
            // reserved in its place.
            String reserved = mValues.getAsString("fname");
            // When the guess differs from the name Downloads reserved, a new unique name is
            // reserved and the empty placeholder file under the old name is deleted.
            if (!filename.equals(reserved)) {
                filename = Downloads.guessFileName(filename);
                if (reserved != null && Downloads.dir != null) {
                    new File(Downloads.dir, reserved).delete();
                }
            }
            mValues.put("fname", filename);
        }
        // Runs whether or not a type was found, so a failed HEAD request still queues the row with
        // a null mtype.
        Uri uri = _context.getContentResolver().insert(DataProvider.DloadData.CONTENT_URI, mValues);
        Intent intent = new Intent(_context, DLService.class);
        intent.setData(uri);
        _context.startService(intent);
    }
}
