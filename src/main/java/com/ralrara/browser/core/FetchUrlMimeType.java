package com.ralrara.browser.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

class FetchUrlMimeType extends AsyncTask<ContentValues, String, String> {
    ContentValues mValues;
    Context _context;
    public FetchUrlMimeType(Context content) {
        _context = content;        
    }
    @Override
    public String doInBackground(ContentValues... values) {
        mValues = values[0];
        String urlString = mValues.getAsString("url");
        return null;
    }

    @Override
    public void onPostExecute(String mimeType) {
        if (mimeType != null) {
            String url = mValues.getAsString("url");
            if (mimeType.equalsIgnoreCase("text/plain") || mimeType.equalsIgnoreCase("application/octet-stream")){
                String newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                if (newMimeType != null){
                    mValues.put("mtype", newMimeType);
                }
            }

            String filename = URLUtil.guessFileName(url, null, mimeType);
            filename = Downloads.guessFileName(filename);
            mValues.put("fname", filename);
        }
        Uri uri = _context.getContentResolver().insert(DataProvider.DloadData.CONTENT_URI, mValues);
        Intent intent = new Intent(_context, DLService.class);
        intent.setData(uri);
        _context.startService(intent);
    }
}
