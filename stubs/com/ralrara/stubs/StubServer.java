package com.ralrara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's own servers, which can't be had here: the toolbar config service
 * (TOOLBAR_URL), the catalog (CATALOG_URL), aug-store (AUGSTORE_URL) and entities (ENTITIES_URL)
 * services, the access-control service (ACCESSCONTROL_URL) and the remote error-log service
 * (http://UNCLESERVERNAME/clientup.php). One HTTP server on 127.0.0.1 does their work on each
 * request:
 * <ul>
 * <li>/toolbar/index.php c=get_toolbars_xml: the definitions file it was given
 * (setToolbarDefinitions), 404 without one so the loader falls back to its asset.</li>
 * <li>/catalog/index.php c=getSummaryData: fetches the page at the posted url (loopback hosts only),
 * answers each asked augment (missing-videos from its video/embed/object elements, explore-terms
 * from its title and headings, site-message for a page with no video, related-domains from its
 * links, related-videos from links to video files, trial-status never authorized) as a
 * &lt;data&gt; of &lt;aug_response id=...&gt; parts. A part is inline (its XML as the element's text)
 * unless the augment is asked as "name:poll": then it carries a guid for the aug-store.</li>
 * <li>/augstore/index.php c=getData&amp;data_id=guid: the part's &lt;data&gt;, or a lone
 * &lt;status&gt; while it is not ready.</li>
 * <li>/entities/index.php c=get_entities&amp;url=: &lt;entity name=...&gt; items, the capitalised names
 * of the page's running text (its title and headings are the catalog's part).</li>
 * <li>/access/index.php c=check_alpha: always {"response": false}: the access check stays in force.</li>
 * <li>/clientup.php fBuffer=...: keeps each report (getLogReports) and prints it.</li>
 * <li>/thumbnail.png: a placeholder thumbnail for a video without a poster.</li>
 * </ul>
 */
public class StubServer
{
	private static final String TAG = StubServer.class.getName();
	private static final Logger logger = Logger.getLogger(TAG);

	/** Suffix of an augment name asking for its part through the aug-store. */
	public static final String POLL_SUFFIX = ":poll";

	private static final int FETCH_TIMEOUT = 10000;
	private static final int MAX_PAGE_BYTES = 1024 * 1024;
	/** How long a getData request waits for its part before answering "not ready". */
	private static final long POLL_WAIT = 5000;
	private static final int MAX_PARTS = 200;
	private static final int MAX_ITEMS = 10;

	private static final byte[] THUMBNAIL = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAKAAAAB4CAIAAAD6wG44AAAAzklEQVR42u3RMQ0AAAzDsEIthPG/xqOyFARx2tNwsQCwAAuwAAuwAAswYAEWYAEWYAEWYMACLMACLMACLMACDFiABViABViABRiwAAuwAAuwAAswYAEWYAEWYAEWYAEGLMACLMACLMACDFiABViABViABRiwC4AFWIAFWIAFWIABC7AAC7AAC7AAAxZgARZgARZgARZgwAIswAIswAIswIAFWIAFWIAFWIABC7AAC7AAC7AACzBgARZgARZgARZgwAIswAIswAIswIBdWO4BYcgVOADThqoAAAAASUVORK5CYII=");

	private static HttpServer server;
	private static ExecutorService pool;
	private static File toolbarFile;
	private static final List<String> logReports = new ArrayList<String>();
	private static final Map<String, Future<String>> parts = new LinkedHashMap<String, Future<String>>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Future<String>> eldest) {
			return size() > MAX_PARTS;
		}
	};

	/**
	 * Starts the server on 127.0.0.1:port (0 picks a free port) and returns its port. A server
	 * already running is kept and its port returned.
	 */
	public static synchronized int start(int port) throws IOException
	{
		if (server == null) {
			pool = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "StubServer");
					t.setDaemon(true);
					return t;
				}
			});
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.createContext("/toolbar/", new Route("get_toolbars_xml"));
			s.createContext("/catalog/", new Route("getSummaryData"));
			s.createContext("/augstore/", new Route("getData"));
			s.createContext("/entities/", new Route("get_entities"));
			s.createContext("/access/", new Route("check_alpha"));
			s.createContext("/clientup.php", new Route(null));
			s.createContext("/thumbnail.png", new Route(null));
			s.setExecutor(pool);
			s.start();
			server = s;
			synchronized (logReports) {
				logReports.clear();
			}
			logger.log(Level.INFO, "listening on " + url(""));
		}
		return server.getAddress().getPort();
	}

	public static synchronized void stop()
	{
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
			pool = null;
			synchronized (parts) {
				parts.clear();
			}
		}
	}

	public static synchronized int getPort()
	{
		return server == null ? -1 : server.getAddress().getPort();
	}

	/** "http://127.0.0.1:port" + path. */
	public static String url(String path)
	{
		return "http://127.0.0.1:" + getPort() + path;
	}

	/**
	 * The ralrara.properties entries that point the app at this server: CATALOG_URL, AUGSTORE_URL,
	 * ENTITIES_URL, TOOLBAR_URL, ACCESSCONTROL_URL and UNCLESERVERNAME (host:port of clientup.php).
	 */
	public static Properties properties()
	{
		Properties p = new Properties();
		p.setProperty("CATALOG_URL", url("/catalog/index.php"));
		p.setProperty("AUGSTORE_URL", url("/augstore/index.php"));
		p.setProperty("ENTITIES_URL", url("/entities/index.php"));
		p.setProperty("TOOLBAR_URL", url("/toolbar/index.php"));
		p.setProperty("ACCESSCONTROL_URL", url("/access/index.php"));
		p.setProperty("UNCLESERVERNAME", "127.0.0.1:" + getPort());
		return p;
	}

	/** The toolbar definitions file the toolbar route answers with; null answers 404. */
	public static synchronized void setToolbarDefinitions(File file)
	{
		toolbarFile = file;
	}

	/** The fBuffer reports clientup.php has received since the server started, oldest first. */
	public static List<String> getLogReports()
	{
		synchronized (logReports) {
			return new ArrayList<String>(logReports);
		}
	}

	/** java com.ralrara.stubs.StubServer [port [toolbar.xml]]: runs until killed. */
	public static void main(String[] args) throws Exception
	{
		if (args.length > 1) {
			setToolbarDefinitions(new File(args[1]));
		}
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("StubServer listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private static class Route implements HttpHandler
	{
		private final String command;

		Route(String command) {
			this.command = command;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException
		{
			try {
				Map<String, String> p = params(ex);
				String path = ex.getRequestURI().getPath();
				if (path.equals("/clientup.php")) {
					String report = p.get("fBuffer");
					if (report == null) {
						send(ex, 400, "text/plain", "no fBuffer");
						return;
					}
					synchronized (logReports) {
						logReports.add(report);
					}
					System.out.println("[clientup.php] " + report);
					send(ex, 200, "text/plain", "OK");
				} else if (path.equals("/thumbnail.png")) {
					send(ex, 200, "image/png", THUMBNAIL);
				} else if (!command.equals(p.get("c"))) {
					send(ex, 400, "text/plain", "unknown command " + p.get("c"));
				} else if (command.equals("get_toolbars_xml")) {
					File f = toolbarFile;
					if (f == null || !f.isFile()) {
						send(ex, 404, "text/plain", "no toolbar definitions");
					} else {
						send(ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(f.toPath()));
					}
				} else if (command.equals("check_alpha")) {
					send(ex, 200, "application/json", "{\"response\": false}");
				} else if (command.equals("getSummaryData")) {
					send(ex, 200, "text/xml; charset=utf-8", summary(p));
				} else if (command.equals("getData")) {
					send(ex, 200, "text/xml; charset=utf-8", polled(p.get("data_id")));
				} else {
					send(ex, 200, "text/xml; charset=utf-8", entities(p.get("url"), p.get("UA")));
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "request failed", e);
				send(ex, 500, "text/plain", String.valueOf(e));
			} finally {
				ex.close();
			}
		}
	}

	/** getSummaryData: one aug_response per asked augment, inline or through the aug-store. */
	private static String summary(Map<String, String> p)
	{
		final String url = p.get("url");
		final String ua = p.get("UA");
		final String cookie = p.get("cookie");
		final Future<Page> page = pool.submit(new Callable<Page>() {
			@Override
			public Page call() throws Exception {
				return Page.fetch(url, ua, cookie);
			}
		});
		String augments = p.get("augments");
		StringBuilder out = new StringBuilder("<data request_id=\"").append(UUID.randomUUID()).append("\">");
		for (String aug : (augments == null ? "" : augments).split(",")) {
			aug = aug.trim();
			if (aug.length() == 0) {
				continue;
			}
			if (aug.endsWith(POLL_SUFFIX)) {
				final String category = aug.substring(0, aug.length() - POLL_SUFFIX.length());
				String guid = UUID.randomUUID().toString();
				Future<String> part = pool.submit(new Callable<String>() {
					@Override
					public String call() {
						Page pg = get(page);
						// A page that could not be read gives an empty result: a lone status
						// would only mean "not ready" to the poller.
						return pg == null ? "<data/>" : part(category, pg);
					}
				});
				synchronized (parts) {
					parts.put(guid, part);
				}
				out.append("<aug_response id=\"").append(esc(category)).append("\" guid=\"").append(guid).append("\"/>");
			} else {
				Page pg = get(page);
				String data = pg == null ? status("page not reachable: " + url) : part(aug, pg);
				out.append("<aug_response id=\"").append(esc(aug)).append("\">").append(esc(data)).append("</aug_response>");
			}
		}
		return out.append("</data>").toString();
	}

	/** getData: the part once ready; a lone status while it is not, or for an unknown id. */
	private static String polled(String guid)
	{
		Future<String> part;
		synchronized (parts) {
			part = guid == null ? null : parts.get(guid);
		}
		if (part == null) {
			return status("unknown data_id");
		}
		try {
			return part.get(POLL_WAIT, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			return status("not ready");
		} catch (Exception e) {
			return status(String.valueOf(e));
		}
	}

	private static String entities(String url, String ua)
	{
		Page page;
		try {
			page = Page.fetch(url, ua, null);
		} catch (Exception e) {
			return status("page not reachable: " + url);
		}
		StringBuilder b = new StringBuilder("<data>");
		for (String name : page.entities()) {
			b.append("<entity name=\"").append(esc(name)).append("\"/>");
		}
		return b.append("</data>").toString();
	}

	private static Page get(Future<Page> page)
	{
		try {
			return page.get();
		} catch (Exception e) {
			logger.log(Level.INFO, "page fetch failed: " + e.getCause());
			return null;
		}
	}

	/** The &lt;data&gt; document of one augment for a page. */
	private static String part(String category, Page page)
	{
		StringBuilder b = new StringBuilder("<data>");
		if (category.equals("missing-videos")) {
			for (Map<String, String> v : page.videos) {
				b.append("<video>");
				for (Map.Entry<String, String> e : v.entrySet()) {
					b.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
				}
				b.append("</video>");
			}
		} else if (category.equals("explore-terms")) {
			for (String term : page.terms()) {
				b.append("<search_term value=\"").append(esc(term)).append("\"/>");
			}
		} else if (category.equals("site-message")) {
			if (page.videos.isEmpty()) {
				b.append("<msg_id>novideo:").append(esc(page.host)).append("</msg_id>");
				b.append("<msg_string>No video was found on ").append(esc(page.host)).append(".</msg_string>");
			}
		} else if (category.equals("related-domains")) {
			b.append("<this_domain supported=\"").append(page.videos.isEmpty() ? "0" : "1").append("\"/>");
			for (String domain : page.linkedDomains) {
				b.append("<domain url=\"").append(esc(domain)).append("\"/>");
			}
		} else if (category.equals("related-videos")) {
			for (String link : page.videoLinks) {
				b.append("<related_video url=\"").append(esc(link)).append("\"/>");
			}
		} else if (category.equals("trial-status")) {
			// Never authorized and no trial time left: the purchase check stays in force.
			b.append("<trial_status isauthorized=\"0\" expire=\"0\" title=\"Video trial\" msg=\"The video trial has ended.\"/>");
		} else {
			return status("unknown augment " + category);
		}
		return b.append("</data>").toString();
	}

	private static String status(String error)
	{
		return "<data><status error=\"" + esc(error) + "\"/></data>";
	}

	/** A fetched page and what the catalog finds in it. */
	static class Page
	{
		private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		private static final Pattern HEADING = Pattern.compile("<h([1-3])\\b[^>]*>(.*?)</h\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		private static final Pattern MEDIA = Pattern.compile("<(video|embed|object)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
		private static final Pattern SOURCE = Pattern.compile("<source\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
		private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
		private static final Pattern LINK = Pattern.compile("<a\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
		private static final Pattern META = Pattern.compile("<meta\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
		private static final Pattern ATTR = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*(?:=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
		private static final Pattern BODY = Pattern.compile("<body\\b[^>]*>(.*?)(?:</body\\s*>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		private static final Pattern NOT_RUNNING_TEXT = Pattern.compile("<(script|style|title|h[1-6])\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		private static final Pattern CAPITALISED = Pattern.compile("\\b[A-Z][\\w'-]*(?:\\s+[A-Z][\\w'-]*)*");
		private static final Pattern VIDEO_FILE = Pattern.compile(".*\\.(mp4|m4v|webm|3gp|mov|flv|m3u8)$", Pattern.CASE_INSENSITIVE);
		private static final Set<String> STOP_WORDS = new LinkedHashSet<String>(java.util.Arrays.asList(
				"a", "an", "and", "the", "of", "in", "on", "for", "to", "with", "at", "by", "my", "our", "your",
				"this", "that", "welcome", "home", "page"));

		final URL url;
		final String host;
		String title = "";
		final List<String> headings = new ArrayList<String>();
		/** The page's running text: its body without title, headings, scripts and styles. */
		String bodyText = "";
		final List<Map<String, String>> videos = new ArrayList<Map<String, String>>();
		final Set<String> linkedDomains = new LinkedHashSet<String>();
		final Set<String> videoLinks = new LinkedHashSet<String>();

		/** Fetches the page (loopback hosts only: no outside address is called). */
		static Page fetch(String address, String ua, String cookie) throws IOException
		{
			if (address == null) {
				throw new IOException("no url");
			}
			URL url = new URL(address);
			if (!isLoopback(url.getHost()) || !url.getProtocol().startsWith("http")) {
				throw new IOException("only pages on this machine are fetched: " + address);
			}
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(FETCH_TIMEOUT);
				conn.setReadTimeout(FETCH_TIMEOUT);
				if (ua != null) {
					conn.setRequestProperty("User-Agent", ua);
				}
				if (cookie != null) {
					conn.setRequestProperty("Cookie", cookie);
				}
				int code = conn.getResponseCode();
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + " for " + address);
				}
				String charset = "UTF-8";
				String type = conn.getContentType();
				if (type != null && type.toLowerCase(Locale.US).contains("charset=")) {
					charset = type.substring(type.toLowerCase(Locale.US).indexOf("charset=") + 8).replace("\"", "").trim();
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				int n;
				while ((n = in.read(b)) != -1 && buf.size() < MAX_PAGE_BYTES) {
					buf.write(b, 0, n);
				}
				in.close();
				return new Page(url, buf.toString(charset));
			} finally {
				conn.disconnect();
			}
		}

		static boolean isLoopback(String host)
		{
			return host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost") || host.equals("[::1]") || host.equals("::1");
		}

		Page(URL url, String html)
		{
			this.url = url;
			this.host = url.getHost();
			Matcher m = TITLE.matcher(html);
			if (m.find()) {
				title = text(m.group(1));
			}
			m = HEADING.matcher(html);
			while (m.find()) {
				String h = text(m.group(2));
				if (h.length() > 0) {
					headings.add(h);
				}
			}
			m = BODY.matcher(html);
			bodyText = text(NOT_RUNNING_TEXT.matcher(m.find() ? m.group(1) : html).replaceAll(" "));
			String description = null;
			String image = null;
			m = META.matcher(html);
			while (m.find()) {
				Map<String, String> a = attrs(m.group(1));
				String name = a.containsKey("property") ? a.get("property") : a.get("name");
				if ("description".equalsIgnoreCase(name) || "og:description".equalsIgnoreCase(name)) {
					description = a.get("content");
				} else if ("og:image".equalsIgnoreCase(name)) {
					image = resolve(a.get("content"));
				}
			}
			findVideos(html, description, image);
			m = LINK.matcher(html);
			while (m.find()) {
				String href = resolve(attrs(m.group(1)).get("href"));
				if (href == null || !href.startsWith("http")) {
					continue;
				}
				try {
					URL link = new URL(href);
					if (VIDEO_FILE.matcher(link.getPath()).matches()) {
						videoLinks.add(href);
					}
					if (!link.getHost().equalsIgnoreCase(host) && linkedDomains.size() < MAX_ITEMS) {
						linkedDomains.add(link.getProtocol() + "://" + link.getAuthority() + "/");
					}
				} catch (IOException e) {
					// not a link the catalog can use
				}
			}
		}

		/**
		 * Each video, embed or object element is one missing video. The inside of a video or object
		 * (its source / param elements, or an embed repeating the object) belongs to it.
		 */
		private void findVideos(String html, String description, String image)
		{
			Matcher m = MEDIA.matcher(html);
			int from = 0;
			while (m.find(from)) {
				String tag = m.group(1).toLowerCase(Locale.US);
				Map<String, String> a = attrs(m.group(2));
				from = m.end();
				String inner = "";
				if (!tag.equals("embed")) {
					Matcher close = Pattern.compile("</" + tag + "\\s*>", Pattern.CASE_INSENSITIVE).matcher(html);
					if (close.find(m.end())) {
						inner = html.substring(m.end(), close.start());
						from = close.end();
					}
				}
				String src = a.get(tag.equals("object") ? "data" : "src");
				String type = a.get("type");
				if (src == null && tag.equals("video")) {
					Matcher s = SOURCE.matcher(inner);
					if (s.find()) {
						Map<String, String> sa = attrs(s.group(1));
						src = sa.get("src");
						type = sa.get("type");
					}
				}
				if (src == null && tag.equals("object")) {
					Matcher s = PARAM.matcher(inner);
					while (src == null && s.find()) {
						Map<String, String> pa = attrs(s.group(1));
						String name = pa.get("name");
						if ("movie".equalsIgnoreCase(name) || "src".equalsIgnoreCase(name)) {
							src = pa.get("value");
						}
					}
				}
				src = resolve(src);
				if (src == null) {
					continue;
				}
				String title = a.get("title");
				if (title == null) {
					title = a.get("aria-label");
				}
				if (title == null) {
					title = (this.title.length() > 0 ? this.title : host) + " (" + (videos.size() + 1) + ")";
				}
				String poster = resolve(a.get("poster"));
				Map<String, String> v = new LinkedHashMap<String, String>();
				v.put("url", src);
				v.put("title", title);
				v.put("description", description != null ? description : "Video on " + host);
				v.put("thumbnail_url", poster != null ? poster : image != null ? image : url("/thumbnail.png"));
				v.put("json", "{\"url\":\"" + json(src) + "\",\"page\":\"" + json(url.toString()) + "\",\"type\":\""
						+ json(type != null ? type : tag) + "\"}");
				videos.add(v);
			}
		}

		/** The search terms: the title and each heading, once each. */
		List<String> terms()
		{
			Map<String, String> terms = new LinkedHashMap<String, String>();
			List<String> texts = new ArrayList<String>();
			texts.add(title);
			texts.addAll(headings);
			for (String t : texts) {
				if (t.length() > 0 && terms.size() < MAX_ITEMS) {
					terms.put(t.toLowerCase(Locale.US), t);
				}
			}
			return new ArrayList<String>(terms.values());
		}

		/** The entities: the capitalised names in the running text, none when it has none. */
		List<String> entities()
		{
			Map<String, String> names = new LinkedHashMap<String, String>();
			Matcher m = CAPITALISED.matcher(bodyText);
			while (m.find() && names.size() < MAX_ITEMS) {
				List<String> words = new ArrayList<String>(java.util.Arrays.asList(m.group().split("\\s+")));
				while (!words.isEmpty() && STOP_WORDS.contains(words.get(0).toLowerCase(Locale.US))) {
					words.remove(0);
				}
				if (!words.isEmpty()) {
					String name = String.join(" ", words);
					names.put(name.toLowerCase(Locale.US), name);
				}
			}
			return new ArrayList<String>(names.values());
		}

		private String resolve(String ref)
		{
			if (ref == null || ref.trim().length() == 0) {
				return null;
			}
			try {
				return new URL(url, unescape(ref.trim())).toString();
			} catch (IOException e) {
				return null;
			}
		}

		private static Map<String, String> attrs(String s)
		{
			Map<String, String> a = new HashMap<String, String>();
			Matcher m = ATTR.matcher(s);
			while (m.find()) {
				String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
				a.put(m.group(1).toLowerCase(Locale.US), v == null ? "" : v);
			}
			return a;
		}

		/** Text of an HTML fragment: tags dropped, entities decoded, spaces collapsed. */
		private static String text(String html)
		{
			return unescape(html.replaceAll("(?s)<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
		}

		private static String unescape(String s)
		{
			Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);").matcher(s);
			StringBuffer b = new StringBuffer();
			while (m.find()) {
				String e = m.group(1);
				String r;
				if (e.startsWith("#x") || e.startsWith("#X")) {
					r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
				} else if (e.startsWith("#")) {
					r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
				} else if (e.equals("amp")) {
					r = "&";
				} else if (e.equals("lt")) {
					r = "<";
				} else if (e.equals("gt")) {
					r = ">";
				} else if (e.equals("quot")) {
					r = "\"";
				} else if (e.equals("apos")) {
					r = "'";
				} else if (e.equals("nbsp")) {
					r = " ";
				} else {
					r = m.group();
				}
				m.appendReplacement(b, Matcher.quoteReplacement(r));
			}
			m.appendTail(b);
			return b.toString();
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException
	{
		Map<String, String> p = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			form(query, p);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) != -1) {
			body.write(b, 0, n);
		}
		if (body.size() > 0) {
			form(body.toString("UTF-8"), p);
		}
		return p;
	}

	private static void form(String s, Map<String, String> p) throws IOException
	{
		for (String pair : s.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String v = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			p.put(k, v);
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException
	{
		send(ex, code, type, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static String esc(String s)
	{
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default:
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
					b.append(' ');
				} else {
					b.append(c);
				}
			}
		}
		return b.toString();
	}

	private static String json(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
