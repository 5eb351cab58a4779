package com.ralrara.android.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local RTSP server's answers before a stream is described and played, and between sessions. */
@RunWith(RobolectricTestRunner.class)
public class RTSPServerTest
{
	private RTSPServer server = new RTSPServer();

	@After
	public void stop() throws Exception
	{
		server.stopServer();
	}

	@Test
	public void keepAlivePauseAndTeardownBeforeDescribeAreAnswered() throws Exception
	{
		server.reset();
		int port = server.startServer(0);
		String url = "rtsp://127.0.0.1:" + port + "/trailer.avi";
		for (int session = 1; session <= 2; session++) {
			Socket s = new Socket("127.0.0.1", port);
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			OutputStream out = s.getOutputStream();
			for (String command : new String[] { "GET_PARAMETER", "PAUSE", "TEARDOWN" }) {
				out.write((command + " " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes("ISO-8859-1"));
				assertEquals("RTSP/1.0 200 OK", in.readLine());
				in.readLine(); // Server
				assertEquals("Cseq: 1", in.readLine());
				assertEquals("", in.readLine());
				// while serving a later session the server still reports its port
				assertEquals(port, server.getPort());
			}
			assertNull(in.readLine()); // TEARDOWN closes the connection
			s.close();
		}
	}
}
