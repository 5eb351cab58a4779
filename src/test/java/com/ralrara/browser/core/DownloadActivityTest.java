package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.DataProvider.DloadData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The downloads list, its clear button, and opening a finished file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest
{
	private Context ctx;
	private Uri done;
	private final long now = System.currentTimeMillis();

	@Before
	public void addRows() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		FileOutputStream out = new FileOutputStream(new File(DataProvider.getDownloadDir(ctx), "notes.txt"));
		out.write("hello".getBytes("UTF-8"));
		out.close();
		done = row("notes.txt", DloadData.STATUS_DONE, 1);
		row("movie.mp4", DloadData.STATUS_RUNNING, 2);
		row("broken.zip", DloadData.STATUS_ERROR, 3);
	}

	@After
	public void stopServers() throws Exception
	{
		BrowserLauncher.shutDown(null);
	}

	@Test
	public void listShowsStatusAndClearKeepsTheRunningRow() throws Exception
	{
		BrowserLauncher.prepare("http://127.0.0.1:9/", true);
		Main main = BrowserLauncher.launch(BrowserLauncher.launcherIntent()).get();
		main.showDownloads();
		Intent shown = shadowOf(main).getNextStartedActivity();
		DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class, shown).setup().get();

		assertEquals(Arrays.asList("notes.txt " + ctx.getString(R.string.dlstatus_done),
				"movie.mp4 " + ctx.getString(R.string.dlstatus_run),
				"broken.zip " + ctx.getString(R.string.dlstatus_error)), rows(list));
		list.findViewById(R.id.dloads_clear).performClick();
		assertEquals(Arrays.asList("movie.mp4 " + ctx.getString(R.string.dlstatus_run)), rows(list));
	}

	@Test
	public void tappingAFinishedRowViewsItsFile() throws Exception
	{
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.dloads_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(done, view.getData());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// (left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric)
		InputStream in = ctx.getContentResolver().openInputStream(view.getData());
		assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
	}

	private Uri row(String name, int status, long age)
	{
		ContentValues values = new ContentValues();
		values.put(DloadData.URL, "http://127.0.0.1:9/" + name);
		values.put(DloadData.FILE, name);
		values.put(DloadData.STATUS, status);
		values.put(DloadData.CLENGTH, 100);
		values.put(DloadData.ADDED, now - age * 1000);
		return ctx.getContentResolver().insert(DloadData.CONTENT_URI, values);
	}

	/** Each row of the list as "name status". */
	private List<String> rows(DownloadActivity activity)
	{
		ListView list = (ListView) activity.findViewById(R.id.dloads_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.dl_filename)).getText() + " "
					+ ((TextView) row.findViewById(R.id.dl_status)).getText());
		}
		return rows;
	}
}
