package com.ralrara.browser.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.BrowserLauncher;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.PageServer;
import com.ralrara.browser.core.ShadowPageWebView;
import com.ralrara.comms.CommsManager;
import com.ralrara.stubs.StreamingServerStub;
import com.ralrara.stubs.StubServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A video link on a page opens the player, which enters streaming through the comms service
 * that Main bound at start; the stand-in server's media goes through CommsManager into the local
 * RTSP server, read here by an RTSP client of the test's own (Robolectric's MediaPlayer does not
 * connect). A server error shows the error dialog, whose "Report it" sends the report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class MediaPlayerActivityTest
{
	private PageServer pages;
	private Main main;
	private int cseq;

	@Before
	public void launchBrowser() throws Exception
	{
		pages = new PageServer().start();
		BrowserLauncher.prepare(pages.url("/"), true);
		ActivityController<Main> controller = BrowserLauncher.launch(BrowserLauncher.launcherIntent());
		main = controller.get();
		// Main binds the comms service 5 s after the start
		BrowserLauncher.run(6000);
	}

	@After
	public void stopServers() throws Exception
	{
		pages.stop();
		BrowserLauncher.shutDown(null);
	}

	/** Clicks a ralrara:video link on the page and starts the player it asks for. */
	private ActivityController<MediaPlayerActivity> openVideo() throws Exception
	{
		String link = "ralrara:video?url=" + Uri.encode(pages.url("/clip.html")) + "&thumbnail=" + Uri.encode(StubServer.url("/thumbnail.png"));
		assertTrue(shadowOf(main.getWebView()).getWebViewClient().shouldOverrideUrlLoading(main.getWebView(), link));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
	}

	@Test
	public void videoStreamsToRtspClient() throws Exception
	{
		ActivityController<MediaPlayerActivity> player = openVideo();
		final Dialog buffering = ShadowDialog.getLatestDialog();
		assertTrue(buffering.isShowing());
		// the server's AuthResponse reached the player through the service
		assertTrue(BrowserLauncher.runUntil(() -> ((TextView) buffering.findViewById(R.id.title)).getText().toString().startsWith("Optimizing"), 20000));

		int port = CommsManager.getRtspServer().getPort();
		String url = "rtsp://127.0.0.1:" + port + "/trailer.avi";
		Socket rtsp = new Socket("127.0.0.1", port);
		rtsp.setSoTimeout(20000);
		BufferedReader in = new BufferedReader(new InputStreamReader(rtsp.getInputStream(), "ISO-8859-1"));
		OutputStream out = rtsp.getOutputStream();

		assertTrue(request(in, out, "OPTIONS " + url, "").contains("DESCRIBE"));
		String sdp = request(in, out, "DESCRIBE " + url, "Accept: application/sdp\r\n");
		assertTrue(sdp, sdp.contains("a=rtpmap:98 H264/90000"));
		assertTrue(sdp, sdp.contains("sprop-parameter-sets=" + Base64.encodeToString(StreamingServerStub.SPS, Base64.NO_WRAP)));
		assertTrue(sdp, sdp.contains("a=rtpmap:99 mpeg4-generic/16000/2"));
		assertTrue(sdp, sdp.contains("config=1410"));

		DatagramSocket video = udp();
		DatagramSocket audio = udp();
		int v = video.getLocalPort();
		int a = audio.getLocalPort();
		assertTrue(request(in, out, "SETUP " + url + "/trackID=0", "Transport: RTP/AVP;unicast;client_port=" + v + "-" + (v + 1) + "\r\n").contains("client_port=" + v + "-"));
		String setup = request(in, out, "SETUP " + url + "/trackID=1", "Transport: RTP/AVP;unicast;client_port=" + a + "-" + (a + 1) + "\r\n");
		String session = header(setup, "Session").split(";")[0];
		assertTrue(request(in, out, "PLAY " + url, "Session: " + session + "\r\n").contains("RTP-Info: url=" + url + "/trackID=0"));

		assertEquals(98, payloadType(video));
		assertEquals(99, payloadType(audio));

		assertTrue(request(in, out, "TEARDOWN " + url, "Session: " + session + "\r\n").startsWith("RTSP/1.0 200 OK"));
		rtsp.close();
		video.close();
		audio.close();

		// leaving the player sends the exit command
		player.pause().stop().destroy();
		assertTrue(BrowserLauncher.runUntil(() -> StreamingServerStub.getReceivedTypes().contains(29), 10000));
	}

	@Test
	public void serverErrorShowsErrorDialog() throws Exception
	{
		StreamingServerStub.setError("No video found on the page", 3);
		openVideo();

		// (After the Video extension's welcome to its trial, which the start brought.)
		assertTrue(BrowserLauncher.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Oops..".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();

		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(BrowserLauncher.runUntil(() -> {
			for (String report : StubServer.getLogReports()) {
				if (report.startsWith("Error=[ClientFeedbackForVideoFailure]") && report.contains(pages.url("/clip.html"))) {
					return true;
				}
			}
			return false;
		}, 10000));
	}

	/** Sends one request and reads its reply up to the blank line (and its body); fails on a reply cut short. */
	private String request(BufferedReader in, OutputStream out, String line, String headers) throws Exception
	{
		out.write((line + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
		StringBuilder reply = new StringBuilder();
		String l;
		while ((l = in.readLine()) != null && l.length() > 0) {
			reply.append(l).append("\r\n");
		}
		assertNotNull("reply ends without its blank line: " + reply, l);
		String length = header(reply.toString(), "Content-Length");
		if (length != null) {
			char[] body = new char[Integer.parseInt(length)];
			for (int n = 0; n < body.length; ) {
				n += in.read(body, n, body.length - n);
			}
			reply.append("\r\n").append(body);
		}
		assertTrue(reply.toString(), reply.toString().startsWith("RTSP/1.0 200 OK") && reply.toString().contains("Cseq: " + cseq));
		return reply.toString();
	}

	private static String header(String reply, String name)
	{
		for (String l : reply.split("\r\n")) {
			if (l.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
				return l.substring(name.length() + 1).trim();
			}
		}
		return null;
	}

	private static DatagramSocket udp() throws Exception
	{
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		s.setSoTimeout(20000);
		return s;
	}

	/** The payload type of the next RTP packet (version 2) on the socket. */
	private static int payloadType(DatagramSocket s) throws Exception
	{
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		s.receive(p);
		assertEquals(0x80, p.getData()[0] & 0xC0);
		return p.getData()[1] & 0x7F;
	}
}
