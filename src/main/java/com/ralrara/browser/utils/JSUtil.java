/*
 * Reads the whole text of an Android raw resource, a file or a URL, decoding the bytes with the
 * platform default charset. Any failure is rethrown as an Exception that wraps the cause. Streams
 * are closed in finally blocks, and errors from closing are ignored.
 */
package com.ralrara.browser.utils;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class JSUtil
{
	public static final String TAG = "JSUtil";

	//---------------------------------------------------------------------------------
	public static String getRawString(Resources resources, int id) throws Exception
	{
		InputStream ins = null;

		try
		{
			ins = resources.openRawResource(id);
			// The buffer is sized from available() and filled by a single read call.
			byte[] buffer = new byte[ins.available()];
			ins.read(buffer);
			return new String(buffer);
		}
		catch (Exception e)
		{
			throw new Exception("Error reading raw", e);
		}
		finally
		{
			try
			{
				// If opening failed, ins is null, and the exception raised here is swallowed.
				ins.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	//---------------------------------------------------------------------------------
	public static String getFileString(File f) throws Exception
	{
		InputStream ins = null;
		ByteArrayOutputStream outs = new ByteArrayOutputStream();

		try
		{
			ins = new FileInputStream(f);

			// Reads in 1 KB chunks until read returns -1, so the file's length does not limit the
			// buffer.
			byte[] buffer = new byte[1024];

			while (true)
			{
				int bytesRead = ins.read(buffer);
				if (bytesRead == -1)
				{
					break; // reached end of stream
				}
				outs.write(buffer, 0, bytesRead);
			}

			outs.flush();

			return new String(outs.toByteArray());
		}
		catch (Exception e)
		{
			throw new Exception("Error reading from file", e);
		}
		finally
		{
			try
			{
				outs.close();
				ins.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	//---------------------------------------------------------------------------------
	public static String getUrlString(String sUrl) throws Exception
	{
		InputStream ins = null;
		ByteArrayOutputStream outs = new ByteArrayOutputStream();

		try
		{
			URL url = new URL(sUrl);
			URLConnection urlConnection = url.openConnection();
			// Both timeouts are 5000 ms, so a server that stalls makes this throw instead of
			// blocking indefinitely.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();
			ins = urlConnection.getInputStream();

			byte[] buffer = new byte[1024];

			while (true)
			{
				int bytesRead = ins.read(buffer);
				if (bytesRead == -1)
				{
					break; // reached end of stream
				}
				outs.write(buffer, 0, bytesRead);
			}

			outs.flush();

			return new String(outs.toByteArray());
		}
		catch (Exception e)
		{
			throw new Exception("Error reading from url", e);
		}
		finally
		{
			try
			{
				outs.close();
				ins.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
