package com.ralrara.browser.core.historybookmark;

import com.ralrara.browser.utils.MLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A saved page: a URL, an optional title, creation and visit times, and zero
 * or more tags. A bookmark tagged "home" is treated as the home page.
 */
public class Bookmark
{
	/**
	 * Default read-buffer size, in chars, for loadFile and saveFile.
	 */
	static final int BUF_SIZE = 1024;
	static final String KEY_TITLE   = "ttl";
	static final String KEY_URL     = "url";
	static final String KEY_BM      = "bookmark";
	static final String KEY_CREATED = "cre";
	static final String KEY_TAGS    = "lbl";
	static final String KEY_VISITED = "vis";
	static final String TAG         = Bookmark.class.getName ();

	/**
	 * The tag that marks a bookmark as the home page.
	 */
	static final String LABEL_HOME = "home";

	/* The page title, if one is known. */
	String _title;

	/* The URL on which the bookmarked page is based. */
	String _url;

	/* The creation time. */
	long _created;

	/* The most recent time this page was visited. */
	long _visited;

	/* Zero or more arbitrary identifiers. */
	ArrayList<String> _tags;

	/**
	 * All fields stay null or zero until parse fills them in.
	 */
	public Bookmark ()
	{
		// EMPTY
	}

	public Bookmark (String t, String u)
	{
		_title = t;
		_url = u;
		// Two separate clock reads, so created and visited may differ by a millisecond.
		_created = System.currentTimeMillis ();
		_visited = System.currentTimeMillis ();
	}

	public String getTitle ()
	{
		return _title;
	}

	public String getURL ()
	{
		return _url;
	}

	public long getCreated ()
	{
		return _created;
	}

	public long getVisited ()
	{
		return _visited;
	}

	/**
	 * Returns the stored list itself; changes to it change this bookmark's tags.
	 */
	public ArrayList<String> getTags ()
	{
		return _tags;
	}

	public void setTags (ArrayList<String> lbls)
	{
		_tags = lbls;
	}

	public void setVisited (long v)
	{
		_visited = v;
	}

	/**
	 * Duplicates are ignored, so each tag appears at most once.
	 */
	public void addTag (String l)
	{
		if (_tags == null)
			_tags = new ArrayList<String> ();

		if (!hasTag (l))
			_tags.add (l);
	}

	public void removeTag (String l)
	{
		// The hasTag check also covers a null list, which remove would otherwise fail on.
		if (hasTag (l))
			_tags.remove (l);
	}

	public boolean isHome ()
	{
		return hasTag (LABEL_HOME);
	}

	public void setHome (boolean hf)
	{
		if (hf) {
			if (!isHome ())
				addTag (LABEL_HOME);
		} else {
			if (isHome ())
				removeTag (LABEL_HOME);
		}
	}

	public boolean hasTag (String lbl)
	{
		if (_tags != null)
			for (String l : _tags)
				if (l.equals (lbl))
					return true;
		return false;
	}

	public boolean matches (String[] lbls)
	{
		// With no tag list at all, every query matches, even a non-empty one.
		if (_tags != null)
			for (int i = 0; i < lbls.length; i++)
				if (!hasTag (lbls[i]))
					return false;
		return true;
	}

	// LOGGING & DEBUGGING

	private void logTags ()
	{
		for (String t : _tags)
			MLog.i (TAG, "  " + t);
	}

	// SERIALIZATION & DESERIALIZATION

	/* Sets the values of this bookmark based on the specified XML packet. */
	public void parse (XmlPullParser xpp)
	{
		String cs;
		String vs;
		String lbls;

		// Title and URL may come back null if absent; writeXML needs a non-null URL.
		_title = xpp.getAttributeValue (null, KEY_TITLE);
		_url = xpp.getAttributeValue (null, KEY_URL);

		// cre and vis must be present and numeric, or Long.parseLong throws.
		cs = xpp.getAttributeValue (null, KEY_CREATED);
		_created = Long.parseLong (cs);

		vs = xpp.getAttributeValue (null, KEY_VISITED);
		_visited = Long.parseLong (vs);

		lbls = xpp.getAttributeValue (null, KEY_TAGS);
		// Tags are split on whitespace, so a tag containing a space comes back as several. An
		// empty lbl gives an empty list, not null.
		if (lbls != null) {
			_tags = new ArrayList<String> ();
			StringTokenizer st = new StringTokenizer (lbls);
			while (st.hasMoreTokens ())
				_tags.add (st.nextToken ());
		}
	}

	/**
	 * Writes this bookmark to the given writer in the following
	 * XML format:
	 * <p><pre>
	 * &lt;bookmark ttl="Yahoo!" url="http://yahoo.com" cre="..." vis="..." /&gt;
	 * </pre></p>
	 */
	public void writeXML (Writer w) throws IOException
	{
		w.append ("<").append (KEY_BM).append (" ");

		if (_title != null)
			w.append (KEY_TITLE).append ("=\"").append (escapeXML (_title)).append ("\" ");
		w.append (KEY_URL).append ("=\"").append (escapeXML (_url)).append ("\" ");
		w.append (KEY_CREATED).append ("=\"").append (Long.toString (_created)).append ("\" ");
		w.append (KEY_VISITED).append ("=\"").append (Long.toString (_visited)).append ("\" ");

		// A null list writes no lbl attribute. Each tag is followed by a space, e.g.
		// ["home","news"] gives lbl="home news ", which the tokenizer in parse reads back as two
		// tags.
		if (_tags != null) {
			w.append (KEY_TAGS).append ("=\"");
			for (String l : _tags) w.append (escapeXML (l)).append (" ");
			w.append ("\" ");
		}

		w.append ("/>\n");
	}

	/* Populates the specified list with the contents of the specified bookmarks file. */
	public static void loadFile (FileInputStream in, ArrayList<Bookmark> store)
	{
		if (in != null) {
			try {
				BufferedReader bmfile = new BufferedReader (new InputStreamReader (in), BUF_SIZE);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance ();
				factory.setNamespaceAware (false);
				XmlPullParser xpp;
				xpp = factory.newPullParser ();
				xpp.setInput (bmfile);
				for (int eventType = xpp.getEventType (); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next ())
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							// Falls through to END_DOCUMENT's break, so no event is handled here.
							;
						case XmlPullParser.END_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Only bookmark elements become entries; the enclosing bookmarks
							// element and any others are skipped.
							if (xpp.getName ().equals (KEY_BM)) {
								Bookmark bm = new Bookmark ();
								bm.parse (xpp);
								store.add (bm);
							}
							break;
					}

			} catch (XmlPullParserException x) {
				MLog.e (TAG, "parse exception " + x);
			} catch (IOException iox) {
				MLog.e (TAG, "io exception " + iox);
				iox.printStackTrace ();
			} finally {
				try {
					in.close ();
				} catch (IOException iox) {
					MLog.e (TAG, "io exception " + iox);
				}
			}
		}
	}

	/* Writes the supplied collection of bookmarks into the specified output stream. */
	public static void saveFile (FileOutputStream ostream,
	                             ArrayList<Bookmark> store)
	{
		BufferedWriter out = null;
		try {
			out =
				new BufferedWriter (
					new OutputStreamWriter (ostream),
					BUF_SIZE);
			out.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			out.write ("<bookmarks>\n");
			for (Bookmark bm : store) {
				bm.writeXML (out);
				// Flushed per entry so earlier bookmarks reach the stream even if a later write
				// fails.
				out.flush ();
			}
			out.write ("</bookmarks>\n");
			out.flush ();
			// Also closes the given stream.
			out.close ();
		} catch (IOException iox) {
			MLog.e (TAG, "save bookmarks error: " + iox);
		} finally {
			if (out != null) {
				try {
					out.close ();
				} catch (IOException iox) {
					MLog.e (TAG, "save bookmarks error: " + iox);
				}
			}
		}
	}

	/* Converts the specified string into one with which it is possible to
	 * write it into to an XML string without breaking the XML syntax.
	 */
	private static String escapeXML (String in)
	{
		StringBuffer sb = new StringBuffer ();
		char c;

		// Input must be non-null. Each markup character becomes its entity, e.g. a&"b gives
		// a&amp;&quot;b.
		for (int i = 0; i < in.length (); i++) {
			c = in.charAt (i);
			switch (c) {
				case '<':
					sb.append ("&lt;");
					break;
				case '>':
					sb.append ("&gt;");
					break;
				case '&':
					sb.append ("&amp;");
					break;
				case '\'':
					sb.append ("&apos;");
					break;
				case '\"':
					sb.append ("&quot;");
					break;
				default:
					sb.append (c);
			}
		}
		return sb.toString ();
	}
}
