package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrara.browser.utils.DO;
import com.ralrara.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page with two videos on a local server, looked up through ProtocolHandler and the catalog stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogLookupTest
{
	private static final String PAGE = "<html><head><title>Mountain Bike Trails</title></head><body>"
			+ "<h1>Riding in Colorado</h1>"
			+ "<video src=\"/clips/descent.mp4\" poster=\"/img/descent.jpg\" title=\"Steep descent\"></video>"
			+ "<h2>Gear Reviews</h2>"
			+ "<object data=\"/clips/review.swf\"><embed src=\"/clips/review.swf\"></object>"
			+ "</body></html>";

	private HttpServer pages;
	private String pageUrl;
	private String stub;

	@Before
	public void startServers() throws Exception
	{
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/bikes.html", exchange -> {
			byte[] body = PAGE.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		pages.start();
		pageUrl = "http://127.0.0.1:" + pages.getAddress().getPort() + "/bikes.html";
		StubServer.start(0);
		stub = StubServer.url("");
	}

	@After
	public void stopServers()
	{
		StubServer.stop();
		pages.stop(0);
	}

	@Test
	public void inlineSummaryGivesTwoMissingVideosAndTerms() throws Exception
	{
		Client client = lookup("missing-videos,explore-terms");

		assertEquals(2, client.videos.size());
		Map<String, String> first = fields(client.videos.get(0));
		assertEquals(pageUrl.replace("bikes.html", "clips/descent.mp4"), first.get("url"));
		assertEquals("Steep descent", first.get("title"));
		assertEquals(pageUrl.replace("bikes.html", "img/descent.jpg"), first.get("thumbnail_url"));
		assertEquals(pageUrl.replace("bikes.html", "clips/review.swf"), fields(client.videos.get(1)).get("url"));
		assertEquals("[Mountain Bike Trails, Riding in Colorado, Gear Reviews]", client.terms.toString());
		assertEquals(0, client.errors);
	}

	@Test
	public void polledPartsReachTheirOwnCallbacks() throws Exception
	{
		Client client = lookup("missing-videos:poll,explore-terms:poll,trial-status:poll");

		assertEquals(2, client.videos.size());
		assertEquals("[Mountain Bike Trails, Riding in Colorado, Gear Reviews]", client.terms.toString());
		assertEquals(1, client.trial.size());
		assertEquals("0", client.trial.get(0).get("isauthorized"));
		assertEquals(0, client.errors);
	}

	private Client lookup(String augments) throws Exception
	{
		List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
		args.add(new BasicNameValuePair("c", "getSummaryData"));
		args.add(new BasicNameValuePair("url", pageUrl));
		args.add(new BasicNameValuePair("augments", augments));
		Client client = new Client();
		new ProtocolHandler(client, pageUrl, args, stub + "/catalog/index.php", stub + "/augstore/index.php",
				stub + "/entities/index.php", 3, 10000);
		assertTrue(client.finished.await(20, TimeUnit.SECONDS));
		return client;
	}

	private static Map<String, String> fields(DO video)
	{
		Map<String, String> f = new HashMap<String, String>();
		for (DO e : video.getElements()) {
			f.put(e.getName(), e.getText());
		}
		return f;
	}

	private static class Client implements ProtocolHandler.ProtocolClient
	{
		final CountDownLatch finished = new CountDownLatch(1);
		final List<DO> videos = new ArrayList<DO>();
		final List<String> terms = new ArrayList<String>();
		final List<DO> trial = new ArrayList<DO>();
		volatile int errors;

		public void onAugError(boolean missingVideo, String error) { errors++; }
		public void onMissingVideoResult(ArrayList<DO> items) { videos.addAll(items); }
		public void onProtocolFinished() { finished.countDown(); }
		public void onRelatedVideoResult(ArrayList<DO> items) { }
		public void onSearchTermResult(ArrayList<DO> items) {
			for (DO item : items) {
				terms.add(item.get("value"));
			}
		}
		public void onSiteMessageResult(ArrayList<DO> messages, ArrayList<DO> domains) { }
		public void onTBSStarts() { }
		public void onEntitiesResult(ArrayList<DO> entities) { }
		public void onEntitiesError(String error) { }
		public void onTrialStatusResult(ArrayList<DO> items) { trial.addAll(items); }
	}
}
