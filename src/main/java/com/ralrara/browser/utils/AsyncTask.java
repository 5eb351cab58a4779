package com.ralrara.browser.utils;

/**
 * The app's AsyncTask: used exactly like android.os.AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result>
{
}
