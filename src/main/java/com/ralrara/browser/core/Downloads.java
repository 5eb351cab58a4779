/*
 * Handles download requests from the WebView. onDownloadStart packs the URL, the cookie, the
 * headers and any stored HTTP auth for the host into a DLService.DownloadInfo. For mp4 video it
 * may first offer to open the URL in another app; otherwise it goes straight to download. download
 * checks external storage and reserves a unique file name. downloadFile then inserts a row into
 * DataProvider and starts DLService with that row's URI, or hands the row to FetchUrlMimeType when
 * the type is unknown. The static dir is filled by a background thread, and until then isReady is
 * false and download shows the no-sdcard alert.
 */
package com.ralrara.browser.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

import java.io.File;
import java.text.MessageFormat;

public class Downloads implements DownloadListener{

    final static String TAG = Downloads.class.getName();
    /**
     * Written by the constructor's thread and read on the UI thread and by FetchUrlMimeType, hence
     * volatile; null until DataProvider.getDownloadDir returns.
     */
    static volatile String dir;
    Main _ctx;

    public Downloads(Main ctx) {
        _ctx = ctx;
        MLog.enable(TAG);
        // The directory lookup runs off the UI thread; as a daemon, the thread does not keep the
        // process alive.
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                dir = DataProvider.getDownloadDir(_ctx);
            }});
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onDownloadStart(final String url, String userAgent,
            final String contentDisposition, final String mimetype,
            final long contentLength) {
        // An unknown or non-positive length is stored as 1024, so a server reporting -1 gives a
        // contentLength of 1024.
        long length = contentLength;
        if (contentLength <= 0) {
            length = 1024;
        }
        String cookie = CookieManager.getInstance().getCookie(url);
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Index 0 is the user name and index 1 the password; only the name is logged.
        String[] auth = _ctx.getHttpAuthData(host);
        if (auth != null) {
            MLog.i(TAG, "uname: ", auth[0]);
            MLog.i(TAG, "passwd: ", "<hidden>");
        } else {
            MLog.i(TAG, "no auth found");
        }
        // fileName is left null here and set later by download or confirmDialog.
        final DLService.DownloadInfo info = new DLService.DownloadInfo(url, null, mimetype, contentDisposition, userAgent, cookie, length,
                auth != null ? auth[0] : null, auth != null? auth[1]: null);
        // Only a response with no Content-Disposition and a type of video/mp4 or video/mpeg4 is
        // offered for viewing.
        if (contentDisposition == null && info.mimeType != null && (info.mimeType.equalsIgnoreCase("video/mp4") || info.mimeType.equalsIgnoreCase("video/mpeg4"))){
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            // If no activity can take the view intent, control falls through to a plain download.
            if (_ctx.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY).size() != 0){
                openOrDownloadDialog(intent, info);
                return;
            }
        }
        download(info);
    }
    
    /**
     * Both buttons dismiss the dialog before acting, so the dialog never stays open behind the
     * viewer or the download toast.
     */
    private void openOrDownloadDialog(final Intent intent,final DLService.DownloadInfo info) {
        final Dialog dialog =  new BrowserDialog(_ctx, BrowserDialog.BOTTOM);
        View diaview = _ctx.getLayoutInflater().inflate(R.layout.viewordownload, null);
        dialog.setContentView(diaview);
        Button viewButton = (Button)diaview.findViewById(R.id.vod_view);
        viewButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openInViewer(intent, info);
            }});
        
        Button downloadButton = (Button)diaview.findViewById(R.id.vod_download);
        downloadButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                download(info);
            }});

        dialog.show();
    }

    private void download(final DLService.DownloadInfo info) {
           // URLUtil builds the name from the URL, the Content-Disposition and the MIME type.
           final String fname = getFilename(info.url, info.contentDisposition, info.mimeType);
            String status = Environment.getExternalStorageState();
            // Queuing needs both mounted storage and a known directory; with either missing, the
            // alert is shown instead.
            if (status.equals(Environment.MEDIA_MOUNTED) && dir != null) {
                // guessFileName creates an empty file under the chosen name, so a second download
                // of the same name gets a numbered name.
                info.fileName = guessFileName(fname);
                downloadFile(info);
                Toast.makeText(_ctx, R.string.download_pending, Toast.LENGTH_SHORT).show();
            } else {
                int title;
                String msg;

                // Check to see if the sdcard is shared (busy) or missing.
                if (status.equals(Environment.MEDIA_SHARED)) {
                    msg = _ctx.getString(R.string.download_sdcard_busy_dlg_msg);
                    title = R.string.download_sdcard_busy_dlg_title;
                } else {
                    msg = MessageFormat.format(_ctx.getString(R.string.download_no_sdcard_dlg_msg), fname);
                    title = R.string.download_no_sdcard_dlg_title;
                }
                new AlertDialog.Builder(_ctx).setTitle(title)
                        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg)
                        .setPositiveButton(R.string.ok, null).show();
            }

    }

    /**
     * Lets the user edit the name. A name that already exists in dir only changes the label and
     * keeps the dialog open; cancel just closes it.
     */
    private void confirmDialog(final DLService.DownloadInfo info) {
        final Dialog dialog =  new BrowserDialog(_ctx, BrowserDialog.BOTTOM);
        View view = _ctx.getLayoutInflater().inflate(R.layout.dl_save, null);
        final EditText name = (EditText) view.findViewById(R.id.dload_name);
        final TextView label = (TextView) view.findViewById(R.id.dl_label);
        Button cancel = (Button) view.findViewById(R.id.dload_cancel);
        Button dload = (Button) view.findViewById(R.id.dload_download);
        name.setText(info.fileName);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.START);
        dialog.setContentView(view);
        dload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String fname = name.getText().toString();
                File out = new File(dir + File.separatorChar + fname);
                if (out.exists()) {
                    label.setText("File already exists. New name:");
                } else {
                    dialog.dismiss();
                    info.fileName = fname;
                    downloadFile(info);
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Keys are the DataProvider column names; each row starts with STATUS_INIT and the current
     * time in milliseconds.
     */
    private void downloadFile(DLService.DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("url", info.url);
        values.put("fname", info.fileName);
        values.put("mtype", info.mimeType);
        values.put("cdisp", info.contentDisposition);
        values.put("clength", info.contentLength);
        values.put("cookie", info.cookie);
        values.put("uagent", info.userAgent);
        values.put("status", DataProvider.DloadData.STATUS_INIT);
        values.put("added", System.currentTimeMillis());
        values.put("uname", info.username);
        values.put("pword", info.password);
        // With no type known, FetchUrlMimeType inserts the row and starts DLService itself after
        // its HEAD request; otherwise both happen here at once.
        if (info.mimeType == null) {
            new FetchUrlMimeType(_ctx).execute(new ContentValues[] { values });
        } else {
            Uri uri = _ctx.getContentResolver().insert(DataProvider.DloadData.CONTENT_URI, values);
            Intent intent = new Intent(_ctx, DLService.class);
            intent.setData(uri);
            _ctx.startService(intent);

        }
    }

    /**
     * mimeType is non-null here because this is reached only through the mp4 check in
     * onDownloadStart.
     */
    private void openInViewer(Intent intent, DLService.DownloadInfo info)
    {
        MLog.i(TAG, "Mime type is ", info.mimeType);
        if (info.mimeType.equalsIgnoreCase("video/mp4") || info.mimeType.equalsIgnoreCase("video/mpeg4")){
            FlurryHelper.logEvent(Events.WATCHED_MP4_VIDEO);
        }
 
        // Starting the activity can still fail after the earlier query, and that failure falls
        // back to a normal download.
        try {
            _ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app was able to handle the intent that
            // we sent, so fallback to downloads UI.
            download(info);
        }
    }

    /**
     * True once the constructor's thread has set dir.
     */
    public boolean isReady() {
       return dir != null;
    }

    private String getFilename(String url, String cdisp, String mimetype) {
        return URLUtil.guessFileName(url, cdisp, mimetype);
    }

    /**
     * Static so that FetchUrlMimeType can reserve a name. When storage is not mounted or dir is
     * null, the name is returned unchanged and nothing is created.
     */
    public static String guessFileName(String fname) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) && dir != null) {
            //FIXME: should check for available storage also...
            // check to see if it exists...
            File out = new File(dir + File.separatorChar + fname);
            int i = 1;
            // Tries name-1, name-2 and so on, first stripping the previous suffix. For "a.txt":
            // "a.txt" exists, so "a-1.txt" is tried; if that exists, "-1" is cut off and "a-2.txt"
            // is tried.
            while (out.exists()) {
                String ext = "";
                String name;
                // The last dot splits off the extension, so "x.tar.gz" keeps ".gz", and "readme"
                // becomes "readme-1" with no extension.
                int mark = fname.lastIndexOf(".");
                if (mark == -1) {
                    name = fname;
                } else {
                    ext = fname.substring(mark);
                    name = fname.substring(0, mark);
                }
                String appender = "-" + (i - 1);
                if (name.endsWith(appender)) {
                    name = name.substring(0, name.length() - appender.length());
                }
                fname = name + "-" + i + ext;
                out = new File(dir + File.separatorChar + fname);
                i++;
            }
            try {
                // Creating the empty file reserves the name. A failure is only printed and the
                // name is still returned.
                out.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fname;
    }

    /**
     * Sets only the URL, so the null type sends this row through FetchUrlMimeType.
     */
    private void test() {
        DLService.DownloadInfo info = new DLService.DownloadInfo();
        info.url = "http://files.example/downloads/test2.mov";
        downloadFile(info);
    }
}
