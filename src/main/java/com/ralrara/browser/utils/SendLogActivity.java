/*
 * Collects the device log by running logcat in the background and hands the text to another app
 * through a chooser. onCreate builds the outgoing send intent, either from the caller's extras
 * when started with ACTION_SEND_LOG or as a default plain-text ACTION_SEND. collectAndSendLog
 * turns the format, buffer and filter settings into logcat arguments and starts CollectLogTask.
 * The task shows a progress dialog, reads a one-shot logcat dump, keeps the newest 50000
 * characters, prepends any additional info and opens the chooser. onPause cancels a running task
 * and closes the dialogs.
 */
package com.ralrara.browser.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.ralrara.browser.R;
import com.ralrara.browser.core.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Collects log and send it via user's preferred communication client (chooser dialog
 * will be shown if more than one client installed).
 */
public class SendLogActivity extends BaseActivity
{
    /**
     * Only this action makes onCreate read the caller's extras; any other action, or no start
     * intent, leads to the default plain-text send.
     */
    public static final String ACTION_SEND_LOG = "com.ralrara.logcollector.intent.action.SEND_LOG";
    public static final String EXTRA_DATA = "com.ralrara.logcollector.intent.extra.DATA";
    /**
     * Names the action of the outgoing intent; when ACTION_SEND_LOG is used without it, the
     * activity finishes at once without collecting anything.
     */
    public static final String EXTRA_SEND_INTENT_ACTION = "com.ralrara.logcollector.intent.extra.SEND_INTENT_ACTION";
    public static final String EXTRA_ADDITIONAL_INFO = "com.ralrara.logcollector.intent.extra.ADDITIONAL_INFO";
    /**
     * String array of logcat filter specs, appended after the -v and -b options in their given
     * order.
     */
    public static final String EXTRA_FILTER_SPECS = "com.ralrara.logcollector.intent.extra.FILTER_SPECS";
    public static final String EXTRA_FORMAT = "com.ralrara.logcollector.intent.extra.FORMAT";
    public static final String EXTRA_BUFFER = "com.ralrara.logcollector.intent.extra.BUFFER";
    public static final String EXTRA_SHOW_UI = "com.ralrara.logcollector.intent.extra.SHOW_UI";
    private final static String TAG = SendLogActivity.class.getName();

    /**
     * Intent handed to the chooser; onCreate always leaves it non-null before collection starts,
     * and onPostExecute puts the log into its EXTRA_TEXT.
     */
    private Intent mSendIntent;
    /**
     * Optional text placed ahead of the log, separated from it by one line separator.
     */
    private String mAddiitonalInfo;
    private AlertDialog mMainDialog;
    private CollectLogTask mCollectLogTask;
    private ProgressDialog mProgressDialog;
    private String[] mFilterSpecs;
    private String mFormat;
    private boolean mShowUi;
    private String mBuffer;
    /**
     * Appended after every logcat line, since readLine strips line endings, and between the
     * additional info and the log.
     */
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Upper bound, in characters, on the logcat text put into EXTRA_TEXT; the oldest lines are
     * dropped first.
     */
    final int MAX_LOG_MESSAGE_LENGTH = 50000;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSendIntent = null;
        Intent startIntent = getIntent();

        if (startIntent != null)
        {
            String action = startIntent.getAction();

            if (ACTION_SEND_LOG.equals(action))
            {
                String sendActionName = startIntent.getStringExtra(EXTRA_SEND_INTENT_ACTION);

                if (sendActionName == null)
                {
                    Log.e(TAG, "Quiting, EXTRA_SEND_INTENT_ACTION is not supplied");
                    finish();
                    return;
                }
                // The caller chooses the send action; the data URI, recipient lists and subject
                // are copied only when present, so missing extras simply leave the intent without
                // them.
                mSendIntent = new Intent(sendActionName);

                Uri uri = (Uri) startIntent.getParcelableExtra(EXTRA_DATA);
                if (uri != null)
                {
                    mSendIntent.setData(uri);
                }

                String[] emails = startIntent.getStringArrayExtra(Intent.EXTRA_EMAIL);
                if (emails != null)
                {
                    mSendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
                }

                String[] ccEmails = startIntent.getStringArrayExtra(Intent.EXTRA_CC);
                if (ccEmails != null)
                {
                    mSendIntent.putExtra(Intent.EXTRA_CC, ccEmails);
                }

                String[] bccEmails = startIntent.getStringArrayExtra(Intent.EXTRA_BCC);
                if (bccEmails != null)
                {
                    mSendIntent.putExtra(Intent.EXTRA_BCC, bccEmails);
                }

                String subjecString = startIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (subjecString != null)
                {
                    mSendIntent.putExtra(Intent.EXTRA_SUBJECT, subjecString);
                }

                mAddiitonalInfo = startIntent.getStringExtra(EXTRA_ADDITIONAL_INFO);

                mShowUi = startIntent.getBooleanExtra(EXTRA_SHOW_UI, false);

                mFilterSpecs = startIntent.getStringArrayExtra(EXTRA_FILTER_SPECS);

                // logcat output format (-v)
                mFormat = startIntent.getStringExtra(EXTRA_FORMAT);

                // logcat buffer (-b)
                mBuffer = startIntent.getStringExtra(EXTRA_BUFFER);
            }
        }

        // Fallback for a missing start intent or another action: a plain-text ACTION_SEND with the
        // app's subject and "time" format, and with no buffer, filters or additional info.
        if (mSendIntent == null)
        {
            mShowUi = true;
            mSendIntent = new Intent(Intent.ACTION_SEND);
            mSendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_subject));
            mSendIntent.setType("text/plain");
            mFormat = "time";
        }

        // Runs on every onCreate, so each creation of the activity starts a fresh logcat run.
        collectAndSendLog();
    }

    void collectAndSendLog()
    {
        // Example: format "time", buffer "main" and specs {"*:W"} give -v time -b main *:W; the
        // task puts "logcat -d" in front.
        ArrayList<String> args = new ArrayList<String>();

        if (mFormat != null)
        {
            args.add("-v");
            args.add(mFormat);
        }

        if (mBuffer != null)
        {
            args.add("-b");
            args.add(mBuffer);
        }

        if (mFilterSpecs != null)
        {
            for (String filterSpec : mFilterSpecs)
            {
                args.add(filterSpec);
            }
        }

        // execute hands the list to doInBackground as args[0]; the task is kept so onPause and the
        // progress dialog's cancel listener can stop it.
        mCollectLogTask = (CollectLogTask) new CollectLogTask().execute(args);
    }

    void showErrorDialog(String message)
    {
        // The OK button finishes the activity, so this dialog is the last thing the user sees on
        // failure.
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        finish();
                    }
                }).show();
    }

    void dismissMainDialog()
    {
        // The reference is cleared after dismissing, so a second call does nothing.
        if (mMainDialog != null && mMainDialog.isShowing())
        {
            mMainDialog.dismiss();
            mMainDialog = null;
        }
    }

    void showProgressDialog(String message)
    {
        // Indeterminate because the size of the logcat output is not known ahead; cancelling it
        // stops the task and closes the activity.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                cancellCollectTask();
                finish();
            }
        });
        mProgressDialog.show();
    }

    private void dismissProgressDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    void cancellCollectTask()
    {
        // Only a running task is cancelled; cancel(true) may interrupt the background thread, and
        // AsyncTask then skips onPostExecute, so no chooser opens.
        if (mCollectLogTask != null && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            mCollectLogTask.cancel(true);
            mCollectLogTask = null;
        }
    }

    @Override
    protected void onPause()
    {
        // Leaving the activity stops collection and closes both dialogs before super.onPause, so
        // no dialog is left over the departing window.
        cancellCollectTask();
        dismissProgressDialog();
        dismissMainDialog();
        super.onPause();
    }

    /**
     * doInBackground runs on a worker thread; onPreExecute and onPostExecute run on the UI thread
     * and may touch the dialogs and the activity.
     */
    private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder>
    {
        @Override
        protected void onPreExecute()
        {
            showProgressDialog(getString(R.string.acquiring_log_progress_dialog_message));
        }

        @Override
        protected StringBuilder doInBackground(ArrayList<String>... args)
        {
            StringBuilder log = new StringBuilder();
            try
            {
                Process process;
                MLog.i(TAG, "CollectLogTask.doInBackground started");
                ArrayList<String> commandLine = new ArrayList<String>();
                commandLine.add("logcat");
                // -d makes logcat dump the current buffer and exit, so the read loop below ends at
                // end of stream instead of waiting for new entries.
                commandLine.add("-d");

                ArrayList<String> filters = null;

                // Varargs parameter; only the first list is used, and a missing list runs plain
                // "logcat -d".
                if (args != null && args.length > 0)
                {
                    filters = args[0];
                }

                if (filters != null)
                {
                    commandLine.addAll(filters);
                }

                // Starts logcat as a separate process; its standard output is read line by line
                // below.
                process = Runtime.getRuntime().exec(commandLine.toArray(new String[] {}));

                MLog.i(TAG, "process lauched");
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                try
                {
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        log.append(line);
                        log.append(LINE_SEPARATOR);
                    }
                } finally
                {
                    // The nested finally makes destroy and waitFor run even when closing one of
                    // the streams throws.
                    try
                    {
                        bufferedReader.close();
                        process.getOutputStream().close();
                        process.getErrorStream().close();
                    } finally
                    {
                        process.destroy();
                        process.waitFor();
                    }
                }
            } catch (Exception e)
            {
                MLog.e(TAG, "CollectLogTask.doInBackground failed", e);
                // logcat could not run: onPostExecute shows the failure message.
                return null;
            }

            // When logcat prints nothing this is an empty builder, not null, so it still goes to
            // the chooser with empty text.
            return log;
        }

        @Override
        protected void onPostExecute(StringBuilder log)
        {
            MLog.i(TAG, "CollectLogTask.onPostExecute started");

            try
            {
                if (log != null)
                {
                    // Cut the head of the log if it exceeds the limit
                    int cutIndex = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
                    // Example: a 62000-character log gives cutIndex 12000, so the first 12000
                    // characters are deleted and the newest 50000 kept; at or under the limit
                    // cutIndex is 0 and nothing is removed.
                    if (cutIndex > 0)
                    {
                        log.delete(0, cutIndex);
                    }

                    // Inserted after trimming, so the additional info does not count toward the
                    // limit; inserting the separator first, then the info, at index 0 yields info,
                    // separator, log.
                    if (mAddiitonalInfo != null)
                    {
                        log.insert(0, LINE_SEPARATOR);
                        log.insert(0, mAddiitonalInfo);
                    }

                    mSendIntent.putExtra(Intent.EXTRA_TEXT, log.toString());

                    MLog.i(TAG, "Showing send options");
                    // show chooser dialog with sender applications
                    startActivity(Intent.createChooser(mSendIntent, getString(R.string.chooser_title)));
                    // The chooser has been started, so the activity closes its dialogs and
                    // finishes instead of staying behind it.
                    dismissProgressDialog();
                    dismissMainDialog();
                    finish();
                } else
                {
                    // Reached only when doInBackground returned null; the activity stays open
                    // until the error dialog's OK button finishes it.
                    MLog.i(TAG, "Got empty log");
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.failed_to_get_log_message));
                }
            } catch (Exception e)
            {
                // Any exception while building or starting the chooser closes the progress dialog
                // and the activity without showing the error dialog.
                MLog.e(TAG, "CollectLogTask.onPostExecute failed", e);
                dismissProgressDialog();
                finish();
            }
        }
    }
}
