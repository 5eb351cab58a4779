package com.ralrara.browser.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Test support: web pages on 127.0.0.1. /NAME.html is a page titled NAME with links to the other
 * pages; / is the start page, titled "Start page". Anything else is 404.
 */
public class PageServer {

	private HttpServer server;

	public PageServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String title = null;
				if (path.equals("/")) {
					title = "Start page";
				} else if (path.matches("/[A-Za-z0-9_-]+\\.html")) {
					title = path.substring(1, path.length() - ".html".length());
				}
				if (title == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				byte[] body = ("<html><head><title>" + title + "</title></head><body><h1>" + title
						+ "</h1><p><a href=\"/one.html\">one</a> <a href=\"/two.html\">two</a>"
						+ " <a href=\"/three.html\">three</a></p></body></html>").getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** "http://127.0.0.1:port" + path. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
