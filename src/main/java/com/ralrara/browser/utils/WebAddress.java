package com.ralrara.browser.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a web address into scheme, user info, host, port and path. The path keeps any query and
 * fragment. A missing scheme reads as http, a missing port as the scheme's default (443 for https,
 * 80 otherwise) and a missing path as "/".
 */
public class WebAddress
{
	public String mScheme;
	public String mHost;
	public int mPort;
	public String mPath;
	public String mAuthInfo;

	// scheme://, user:password@, host, :port, /path?query#fragment
	static final Pattern ADDRESS = Pattern.compile(
			"(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^/?#@]*)@)?([^/?#:]*)(?::([0-9]*))?([/?#].*)?",
			Pattern.DOTALL);

	public WebAddress(String address) throws ParseException
	{
		if (address == null)
		{
			throw new ParseException("no address");
		}
		Matcher m = ADDRESS.matcher(address.trim());
		if (!m.matches() || m.group(3).length() == 0)
		{
			throw new ParseException("bad address: " + address);
		}
		mScheme = m.group(1) != null ? m.group(1).toLowerCase(Locale.ROOT) : "http";
		mAuthInfo = m.group(2);
		mHost = m.group(3);
		String port = m.group(4);
		if (port != null && port.length() > 0)
		{
			try
			{
				mPort = Integer.parseInt(port);
			}
			catch (NumberFormatException e)
			{
				throw new ParseException("bad port: " + port);
			}
		}
		else
		{
			mPort = mScheme.equals("https") ? 443 : 80;
		}
		mPath = m.group(5) != null ? m.group(5) : "/";
		if (mPath.charAt(0) != '/')
		{
			mPath = "/" + mPath;
		}
	}
}
