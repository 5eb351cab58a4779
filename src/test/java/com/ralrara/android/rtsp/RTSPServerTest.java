package com.ralrara.android.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralrara.android.media.channel.RTSPDataChannel;
import com.ralrara.android.rtp.RTPSourceData;
import com.ralrara.rtpDataSource.TLVChannelDataSource;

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

	@Test
	public void firstSampleReadForTheSdpIsSentWithTheAdvertisedSequenceNumber() throws Exception
	{
		// an SPS record, then two one-NAL H.264 samples (IDR 0x65, then 0x41)
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(tlv);
		d.writeByte(5); d.writeShort(0); d.writeInt(0); d.writeInt(2); d.write(new byte[] { 0x67, 0x42 });
		d.writeByte(4); d.writeShort(0); d.writeInt(0); d.writeInt(6); d.writeInt(2); d.write(new byte[] { 0x65, 1 });
		d.writeByte(4); d.writeShort(1); d.writeInt(66); d.writeInt(6); d.writeInt(2); d.write(new byte[] { 0x41, 2 });
		server.startServer(0); // only so that stop() has a server to stop
		RTSPDataChannel channel = RTSPDataChannel.getInstance();
		channel.reset();
		try {
			channel.write(tlv.toByteArray());
			TLVChannelDataSource source = new TLVChannelDataSource();
			assertEquals("Z0I=", source.getSpropParameter());
			RTPSourceData packet = source.getNextData();
			// RTP sequence number (bytes 2-3) is PLAY's seq=42, and the payload is the first sample
			assertEquals(42, ((packet.data[packet.offset + 2] & 0xFF) << 8) | (packet.data[packet.offset + 3] & 0xFF));
			assertEquals(0x65, packet.data[packet.offset + 12]);
		} finally {
			channel.reset();
		}
	}
}
