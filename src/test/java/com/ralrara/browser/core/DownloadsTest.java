package com.ralrara.browser.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.ralrara.browser.core.DataProvider.DloadData;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Files from a server on 127.0.0.1 fetched by DLService into the downloads folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest
{
	private final byte[] body = new byte[100000];
	private final CountDownLatch cancelled = new CountDownLatch(1);
	private volatile String userAgent;
	private HttpServer server;
	private String base;
	private Context ctx;

	@Before
	public void startServer() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		new Random(7).nextBytes(body);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"stream.dat\"");
			if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
			} else if (path.equals("/missing.bin")) {
				exchange.sendResponseHeaders(404, -1);
			} else if (path.equals("/slow.bin")) {
				// 2%, which DLService records once, then the rest once the test has cancelled
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body, 0, body.length / 50);
					out.flush();
					cancelled.await(5, TimeUnit.SECONDS);
					out.write(body, body.length / 50, body.length - body.length / 50);
				} catch (Exception e) {
				}
			} else {
				// /sized.bin has a Content-Length, any other path is sent chunked
				exchange.sendResponseHeaders(200, path.equals("/sized.bin") ? body.length : 0);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() throws Exception
	{
		cancelled.countDown();
		server.stop(0);
		BrowserLauncher.shutDown(null);
	}

	@Test
	public void fileWithAndWithoutLengthIsSavedByteForByte() throws Exception
	{
		BrowserLauncher.prepare(base + "/", true);
		Main main = BrowserLauncher.launch(BrowserLauncher.launcherIntent()).get();
		String dir = DataProvider.getDownloadDir(ctx);
		assertTrue(BrowserLauncher.runUntil(() -> dir.equals(Downloads.dir), 2000));
		// a page's download with type and length; a saved link, whose type a HEAD learns
		main.getDownloadListener().onDownloadStart(base + "/sized.bin", "TestAgent/1.0", null,
				"application/octet-stream", body.length);
		main.getDownloadListener().onDownloadStart(base + "/chunked.bin", "TestAgent/1.0", null, null, 0);
		for (String name : new String[] { "sized.bin", "stream.dat" }) {
			assertTrue(BrowserLauncher.runUntil(() -> nextDownloadStarted() != null, 5000));
			service = Robolectric.buildService(DLService.class, started).create().startCommand(0, 1).get();
			assertEquals(DloadData.STATUS_DONE, waitForEnd(started.getData()));
			assertArrayEquals(body, Files.readAllBytes(new File(dir, name).toPath()));
			assertEquals("TestAgent/1.0", userAgent);
		}
		assertFalse(new File(dir, "chunked.bin").exists());
		// the progress notification is posted in a channel that exists
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId()));
	}

	@Test
	public void nameClashGetsTheNextSuffix() throws Exception
	{
		Downloads.dir = DataProvider.getDownloadDir(ctx);
		new File(Downloads.dir, "x-1.txt").createNewFile();
		new File(Downloads.dir, "x-1-1.txt").createNewFile();
		assertEquals("x-1-2.txt", Downloads.guessFileName("x-1.txt"));
	}

	@Test
	public void notFoundEndsInError() throws Exception
	{
		assertEquals(DloadData.STATUS_ERROR, waitForEnd(download("missing.bin", 1)));
	}

	@Test
	public void cancelledRowStopsTheDownload() throws Exception
	{
		Uri row = download("slow.bin", 5);
		for (int i = 0; i < 500 && column(row, DloadData.SIZE) == 0; i++) {
			Thread.sleep(10);
		}
		ContentValues cancel = new ContentValues();
		cancel.put(DloadData.STATUS, DloadData.STATUS_CANCELLED);
		ctx.getContentResolver().update(row, cancel, null, null);
		cancelled.countDown();
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(10);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(5, shadowOf(service).getStopSelfId());
		assertEquals(DloadData.STATUS_CANCELLED, column(row, DloadData.STATUS));
		assertFalse(new File(DataProvider.getDownloadDir(ctx), "slow.bin").exists());
	}

	private DLService service;

	/** Inserts the row and starts DLService with its Uri, as Downloads does. */
	private Uri download(String name, int startId)
	{
		ContentValues values = new ContentValues();
		values.put(DloadData.URL, base + "/" + name);
		values.put(DloadData.FILE, name);
		values.put(DloadData.MIMETYPE, "application/octet-stream");
		values.put(DloadData.UAGENT, "TestAgent/1.0");
		values.put(DloadData.ADDED, System.currentTimeMillis());
		Uri row = ctx.getContentResolver().insert(DloadData.CONTENT_URI, values);
		ServiceController<DLService> controller = Robolectric.buildService(DLService.class,
				new Intent(ctx, DLService.class).setData(row));
		service = controller.create().startCommand(0, startId).get();
		return row;
	}

	private Intent started;

	/** The next start of DLService among the services started (Main starts others too). */
	private Intent nextDownloadStarted()
	{
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (started != null && (started.getComponent() == null
				|| !started.getComponent().getClassName().equals(DLService.class.getName()))) {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		return started;
	}

	private int waitForEnd(Uri row) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(10);
		}
		return (int) column(row, DloadData.STATUS);
	}

	private long column(Uri row, String name)
	{
		Cursor c = ctx.getContentResolver().query(row, new String[] { name }, null, null, null);
		c.moveToFirst();
		long value = c.getLong(0);
		c.close();
		return value;
	}
}
