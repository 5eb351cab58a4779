/*
 * Builds a one-line error report from optional labelled fields plus device information,
 * URL-encodes it as a single form field, and posts it over HTTP on a new background thread.
 * Reports are built and sent only while the enabled flag is on, and setServerIP replaces the host
 * in the target URL that each posting thread reads when it runs. The public constants give callers
 * matching type, key and message strings, plus numeric codes, to pass into log. Send errors and
 * non-200 responses are caught and logged inside the posting thread, and log returns without
 * waiting for or reporting them.
 */
package com.ralrara.mobile.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteLogUtil {
	
	public static final String AUTH_TAKE_TOO_LONG_ERROR_TYPE                = "StartupTimeout";
	public static final String AUTH_TAKE_TOO_LONG_ERROR_KEY                 = "Param1";
	public static final String AUTH_TAKE_TOO_LONG_ERROR_MSG                 = "Authentication";

	public static final String VIDEO_TAKE_TOO_LONG_ERROR_TYPE               = "NetworkError";
	public static final String VIDEO_TAKE_TOO_LONG_ERROR_KEY                = "Msg";
	/**
	 * The embedded newlines are kept as text here; once log URL-encodes a report that carries this
	 * message they travel as %0A.
	 */
	public static final String VIDEO_TAKE_TOO_LONG_ERROR_MSG = "Network timed out while " +
	"trying to connect. You may be in an area of limited or no data coverage.\n\nPlease try again later.";

	public static final String FIRST_VIDEOTILE_TAKE_TOO_LONG_ERROR_TYPE     = "StartupTimeout";
	public static final String FIRST_VIDEOTILE_TAKE_TOO_LONG_ERROR_KEY      = "Param1";
	public static final String FIRST_VIDEOTILE_TAKE_TOO_LONG_ERROR_MSG      = "PreparingToLoad";

	public static final String CLIENT_OUT_OF_MEMORY_ERROR_TYPE              = "MemoryError";
	public static final String CLIENT_OUT_OF_MEMORY_ERROR_KEY1              = "Param1";
	public static final String CLIENT_OUT_OF_MEMORY_ERROR_KEY2              = "Size";
	public static final String CLIENT_OUT_OF_MEMORY_ERROR_MSG               = "Operator malloc";

	public static final String CLIENT_CRASH_TYPE                            = "ClientCrash";
	public static final String CLIENT_CRASH_KEY                             = "Msg";
	public static final String CLIENT_CRASH_MSG                             = "Client Crashed";

	public static final String AUTH_RESPONSE_FAILURE_ERROR_TYPE             = "NetworkError";
	public static final String AUTH_RESPONSE_FAILURE_ERROR_KEY              = "Msg";
	public static final String AUTH_RESPONSE_FAILURE_ERROR_MSG              = "Nimbus cannot connect to the server at this time.";

	public static final String NO_RESPONSE_FROM_SERVER_ERROR_TYPE           = "NetworkError";
	public static final String NO_RESPONSE_FROM_SERVER_ERROR_KEY            = "Msg";
	public static final String NO_RESPONSE_FROM_SERVER_ERROR_MSG            = "Nimbus cannot connect to the server at this time.";
	/**
	 * This code is kept as a String, while the other codes below are Integer fields.
	 */
	public static final String NO_RESPONSE_FROM_SERVER_ERROR_CODE           = "2006";

	public static final String FILE_DOWNLOAD_FAILURE_ERROR_TYPE             = "FileDownloadFailure";
	public static final String FILE_DOWNLOAD_FAILURE_ERROR_KEY              = "Result";  // a "toString" of an int
	
	public static final String MEDIA_PLAYER_ERROR_TYPE						= "MediaPlayerError";
	public static final String MEDIA_PLAYER_ERROR_KEY						= "Msg";  // a "toString" of an int

	public static final String UPGRADE_FAILURE_ERROR_TYPE                   = "UpgradeFailure";
	public static final String UPGRADE_FAILURE_ERROR_KEY1                   = "NumFailures";
	public static final String UPGRADE_FAILURE_ERROR_KEY2                   = "Result";
	
	// client reconnect dropped
	public static final String RECONNECT_SOCKET_DISCONNECTED_ERROR_TYPE     = "NetworkError";
	public static final String RECONNECT_SOCKET_DISCONNECTED_ERROR_KEY      = "Msg";
	public static final String RECONNECT_SOCKET_DISCONNECTED_ERROR_MSG      = "Reconnect to server failed";
	// client reconnect dropped
	public static final String RECONNECT_CANNOT_REESTABLISH_SOCKET_ERROR_TYPE  = "NetworkError";
	public static final String RECONNECT_CANNOT_REESTABLISH_SOCKET_ERROR_KEY   = "Msg";
	public static final String RECONNECT_CANNOT_REESTABLISH_SOCKET_ERROR_MSG   = "Reconnect to server failed";
	// client streaming
	public static final String CLIENT_STREAMING_ERROR_TYPE = "ClientStreamingError";
	public static final String CLIENT_STREAMING_ERROR_KEY  = "Msg";
	// server streaming
	public static final String SERVER_STREAMING_ERROR_TYPE = "ServerStreamingError";
	public static final String SERVER_STREAMING_ERROR_KEY  = "Msg";

	public static final String CLIENT_FEEDBACK_TYPE                                    = "ClientFeedback";
	public static final String CLIENT_FEEDBACK_KEY                                     = "Msg";
	public static final String CLIENT_FEEDBACK_FOR_VIDEO_FAILURE_TYPE                  = "ClientFeedbackForVideoFailure";
	public static final String CLIENT_FEEDBACK_FOR_VIDEO_FAILURE_MSG                   = "Video doesn't play";
	public static final String CLIENT_FEEDBACK_FOR_VIDEO_FAILURE_KEY                   = "Msg";

	private static final String DEFAULT_UNCLESERVER_HOSTNAME    = "remotelog.example";
	/**
	 * Read by each posting thread at the time it runs, so a later setServerIP call changes where
	 * queued reports go as well as new ones.
	 */
	private static String strUncleServerUrl =
		"http://" + DEFAULT_UNCLESERVER_HOSTNAME + "/clientup.php";

	/**
	 * Starts false, so log discards every report until setEnabled(true) is called.
	 */
	private static boolean enabled;

	/**
	 * These are mutable public statics, so any caller can reassign a code at run time; a null
	 * entry means that report type has no numeric code set here.
	 */
	public static Integer AUTH_RESPONSE_FAILURE_ERROR_CODE    = new Integer(2000);
	public static Integer AUTH_TAKE_TOO_LONG_ERROR_CODE       = null;
	public static Integer VIDEO_TAKE_TOO_LONG_ERROR_CODE      = new Integer(2009);
	public static Integer FIRST_VIDEOTILE_TAKE_TOO_LONG_ERROR_CODE       = null;
	public static Integer UPGRADE_FAILURE_ERROR_CODE                     = null;
	public static Integer FILE_DOWNLOAD_FAILURE_ERROR_CODE    = null;
	public static Integer CLIENT_OUT_OF_MEMORY_ERROR_CODE     = null;
	// for client reconnect
	public static Integer RECONNECT_SOCKET_DISCONNECTED_ERROR_CODE = new Integer(0);
	public static Integer RECONNECT_CANNOT_REESTABLISH_SOCKET_ERROR_CODE = new Integer(0);

	private final static Logger logger = Logger.getLogger(RemoteLogUtil.class.getName());
	
	/**
	 * Synchronized on the class, so concurrent callers build their reports one at a time, but the
	 * lock is held only while building, because the network send runs on its own thread. Each
	 * non-null argument adds a "Name=[value]," segment in a fixed order; for example
	 * log("NetworkError", "2006", "Msg", "x", null) produces
	 * "Error=[NetworkError],Code=[2006],Msg=[x]," before the device details are appended.
	 */
	public static synchronized void log(final String strErrorString,
										final String	strErrorExtraInfo,
										final String strErrorLabel,
										final String strErrorValue,
										final String strDebugInfo) {
	    
	    if (enabled) {
		    StringBuilder fBuffer = new StringBuilder();
		
		    if (strErrorString != null) {
		        fBuffer.append("Error=[");
		        fBuffer.append(strErrorString);
		        fBuffer.append("],");
		    }
		    if (strErrorExtraInfo != null) {
		        fBuffer.append("Code=[");
		        fBuffer.append(strErrorExtraInfo);
		        fBuffer.append("],");
		    }
		    if (strErrorLabel != null) {
		        fBuffer.append(strErrorLabel);
		        fBuffer.append("=[");
		        // The value is appended even when it is null, in which case StringBuilder writes
		        // the text "null".
		        fBuffer.append(strErrorValue);
		        fBuffer.append("],");
		    }
		    if (strDebugInfo != null) {
		        fBuffer.append("DebugInfo=[");
		        fBuffer.append(strDebugInfo);
		        fBuffer.append("],");
		    }
		    
			// Append our device information. It needs the comms client set up (device info
		    // provider, server address); a report made before that still goes out without it.
		    try {
		        DeviceInfoUtil.appendDeviceInfoString(fBuffer);
		    }
		    catch (Exception e) {
		        logger.log(Level.WARNING, "device info not available: " + e);
		    }
		
		    // If encoding ever failed, postData would stay empty and the request would carry only
		    // "fBuffer=". UTF-8 is a charset every Java platform must support, so the catch branch
		    // is not expected to run.
		    String postData = "";
		    try {
		        // Encoding turns spaces into '+' and brackets, equals signs and commas into %XX
		        // escapes, so the whole report becomes one form value.
		        postData = URLEncoder.encode(fBuffer.toString(), "UTF-8");
		    }
		    catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
		    }
		
		    // The entire report is sent as the single form field named fBuffer.
		    postData = "fBuffer=" + postData;
		
		    post(postData);
	    }
	}

	/**
	 * Starts a fresh unnamed thread for every report and returns at once; there is no queue and no
	 * retry, so a report that fails to send is lost after being logged.
	 */
	private static void post(final String postData) {
		new Thread() {
			public void run() {
				
				HttpURLConnection conn = null;
				OutputStream os = null;
				InputStream is = null;
				// The URL-encoded data contains only ASCII characters, so this byte count equals
				// the character count whatever the platform default charset is.
				int  nPostDataLength = postData.getBytes().length;
				logger.log(Level.INFO, "Remote server: " + strUncleServerUrl);
				logger.log(Level.INFO, "postData ==" + postData);
				logger.log(Level.INFO, "nPostDataLength ==" + nPostDataLength);

				try {
					// Create connection
					URL url = new URL(strUncleServerUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					//Set the client request header fields
					conn.setRequestProperty("Accept_Language", "en-US");
					conn.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// Input and Output
					conn.setDoInput(true);
					// Output must be enabled before connecting, or getOutputStream would throw and
					// no body could be written.
					conn.setDoOutput(true);
					// Open connection
					conn.connect();

					// Get an output stream for writing our POST data.
					os = conn.getOutputStream();
					os.write(postData.getBytes());
					os.flush();
					os.close();


					// Check response code:
					try {
						int nResponseCode = conn.getResponseCode();
						// A non-200 status throws into the catch just below, so it is only logged
						// and execution goes on to read the body. For error statuses such as 404,
						// getInputStream then throws and the outer catch logs "Exception #1".
						if (nResponseCode != HttpURLConnection.HTTP_OK) {
							logger.log(Level.SEVERE, "nResponseCode==" + nResponseCode);
							throw new IOException("HTTP response code: " + nResponseCode);
						}
						else
							logger.log(Level.INFO, "OK nResponseCode==" + nResponseCode);
					}
					catch (Exception e) {
						logger.log(Level.SEVERE, "exception in conn.getResponseCode()==" + e.toString());
					}




					// get an InputStream for reading from the URLConnection
					is = conn.getInputStream();

					String type = conn.getContentType();
					logger.log(Level.INFO, "response type==" + type);
					int len = conn.getContentLength();
					logger.log(Level.INFO, "response len==" + len);
					// getContentLength returns -1 when the server sends no length header; the body
					// is then read one byte at a time until end of stream, with each byte cast
					// straight to a char and logged on its own.
					if (len <= 0) {
						int ch;
						StringBuffer oDataBuffer = new StringBuffer(1024);

						while ( (ch = is.read()) != -1)  {
							oDataBuffer.append((char) ch);
							logger.log(Level.INFO, "response byte data==" + (char)ch);
						}
						logger.log(Level.INFO, "consolidated response data#2==" + oDataBuffer.toString() + "\n");
					}
					else {

						// Read Server Response
						int bytesread = 0, actual = 0;
						// With a known length, the buffer is filled by repeated reads until all
						// len bytes have arrived or read returns -1 at end of stream.
						byte[] data = new byte[len];
						// read all the response from the Server.
						while (bytesread != len && actual != -1) {
							actual = is.read(data, bytesread, len - bytesread);
							bytesread += actual;
						}
						logger.log(Level.INFO, "consolidated response data#1==" + new String(data));
					}
				}
				catch (ClassCastException cce) {
					logger.log(Level.SEVERE, "ClassCastException==" + cce.toString());
				}
				catch (Exception e) {
					logger.log(Level.INFO	, "Exception #1==" + e.toString());
				}
				finally {
					// On success os was already closed above; this second close covers the paths
					// where an exception skipped that line, and any error from it is ignored.
					if (os != null) {
						try {
							os.close();
						}
						catch (Exception e) {}
					}
					if (is != null) {
						try {
							is.close();
						}
						catch (Exception e) {}
					}
					// Disconnecting releases the connection after each single report, since every
					// post opens its own.
					if (conn != null) {
						try {
							conn.disconnect();
						}
						catch (Exception e) {}
					}
				}

			}
		}.start();
	}


	/**
	 * Only four characters change: '"' becomes &quot;, '&' becomes &amp;, '<' becomes &lt; and '>'
	 * becomes &gt;. Every other listed case appends the character unchanged, exactly as the
	 * default does. For example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null argument throws
	 * NullPointerException at s.length().
	 */
	private static String escapeHtmlFull(String s) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\t':               result.append('\t'); break;
			case '!' :               result.append('!'); break;
			case '"' :               result.append("&quot;"); break;
			case '#' :               result.append('#'); break;
			case '$' :               result.append('$'); break;
			case '%' :               result.append('%'); break;
			case '&' :               result.append("&amp;"); break;
			case '\'':               result.append('\''); break;
			case '(' :               result.append('('); break;
			case ')' :               result.append(')'); break;
			case '*' :               result.append('*'); break;
			case '+' :               result.append('+'); break;
			case ',' :               result.append(','); break;
			case '-' :               result.append('-'); break;
			case '.' :               result.append('.'); break;
			case '/' :               result.append('/'); break;
			case ':' :               result.append(':'); break;
			case ';' :               result.append(';'); break;
			case '<' :               result.append("&lt;"); break;
			case '=' :               result.append('='); break;
			case '>' :               result.append("&gt;"); break;
			case '?' :               result.append('?'); break;
			case '@' :               result.append('@'); break;
			case '[' :               result.append('['); break;
			case '\\':               result.append('\\'); break;
			case ']' :               result.append(']'); break;
			case '^' :               result.append('^'); break;
			case '_' :               result.append('_'); break;
			case '`' :               result.append('`'); break;
			case '{' :               result.append('{'); break;
			case '|' :               result.append('|'); break;
			case '}' :               result.append('}'); break;
			case '~' :               result.append('~'); break;
			default:                 result.append(c); break;
			}
		}
		return result.toString();
	}
	
	/**
	 * Checked at the start of each log call; a report already handed to a posting thread is still
	 * sent after the flag is turned off.
	 */
	public static void setEnabled(boolean enabled) {
		RemoteLogUtil.enabled = enabled;
	}
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void setServerIP(String serverIP) {
		strUncleServerUrl = "http://" + serverIP + "/clientup.php";		
	}
}
