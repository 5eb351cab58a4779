package com.ralrara.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

/** A catalog-style form POST through Apache HttpClient to a local server, its XML reply read into DO. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceCallTest
{
	private HttpServer server;
	private String posted;

	@Before
	public void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/catalog", exchange -> {
			posted = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] body = "<response><aug_response id=\"missing-videos\"><video title=\"A\"/><video title=\"B\"/></aug_response></response>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void postedFormRepliesWithParsedCatalog() throws Exception
	{
		List<NameValuePair> pars = new ArrayList<NameValuePair>();
		pars.add(new BasicNameValuePair("c", "getSummaryData"));
		pars.add(new BasicNameValuePair("url", "http://example.test/a b"));
		InputStream in = WebServiceCall.post(url("/catalog"), pars, 5000);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		in.transferTo(reply);

		assertEquals("c=getSummaryData&url=http%3A%2F%2Fexample.test%2Fa+b", posted);
		DO root = new XMLParser(reply.toString("UTF-8")).parse();
		DO aug = root.getElementAt(0).getElementAt(0);
		assertEquals("missing-videos", aug.get("id"));
		assertEquals(2, aug.getElementsByName("video").size());
	}

	@Test
	public void errorStatusGivesNoStream() throws Exception
	{
		assertNull(WebServiceCall.post(url("/missing"), null, 5000));
	}
}
