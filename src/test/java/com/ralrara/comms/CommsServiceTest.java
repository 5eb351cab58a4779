package com.ralrara.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ralrara.comms.client.ICommsServiceCallback;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.SharedContentMessage;
import com.ralrara.mobile.network.io.response.ResponseParser;
import com.ralrara.stubs.StreamingServerStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The comms service connects to the remote server (the stand-in) and completes the handshake. */
@RunWith(RobolectricTestRunner.class)
public class CommsServiceTest
{
	private ServiceController<CommsService> controller;

	@After
	public void tearDown()
	{
		if (controller != null) {
			controller.destroy();
		}
		StreamingServerStub.stop();
	}

	@Test
	public void connectsAndCompletesHandshake() throws Exception
	{
		// files/ralrara.properties as bundled, with the streaming server at the stand-in
		Application app = RuntimeEnvironment.getApplication();
		Properties p = new Properties();
		InputStream in = app.getAssets().open("ralrara.properties");
		p.load(in);
		in.close();
		p.setProperty("SERVER_IP", "127.0.0.1");
		p.setProperty("CONTROLSOCKET_PORT", String.valueOf(StreamingServerStub.start(0)));
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "ralrara.properties"));
		p.store(out, null);
		out.close();

		controller = Robolectric.buildService(CommsService.class).create();
		ICommsRemoteService service = ICommsRemoteService.Stub.asInterface(controller.get().onBind(new Intent()));
		Client client = new Client();
		service.registerCallback(client);
		service.sendMessage(52, Arrays.asList((short) 1, "http://127.0.0.1/video.html", "{}", "{}"));

		// the AuthResponse reached CommsManager, which tells the client it is preparing the video
		assertTrue(client.progressText.await(20, TimeUnit.SECONDS));
		for (int i = 0; i < 200 && StreamingServerStub.getReceivedTypes().size() < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(1, 49, 20), StreamingServerStub.getReceivedTypes().subList(0, 3));
	}

	@Test
	public void sharedContentFromServerIsRead() throws Exception
	{
		// a shared-content packet as the server sends it: transport and multiplex headers, two strings
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(packet);
		byte[] text = "http://127.0.0.1/shared.html".getBytes("US-ASCII");
		byte[] type = "text/html".getBytes("US-ASCII");
		d.writeShort(12);
		d.writeShort(0);
		d.writeInt(12 + 4 + 4 + text.length + 1 + 4 + type.length + 1);
		d.writeInt(0);
		d.writeShort(4);
		d.writeShort(NetworkMessage.PACKET_TYPE_S2C_SHARED_CONTENT);
		for (byte[] s : new byte[][] { text, type }) {
			d.writeShort(s.length + 1);
			d.writeShort(0);
			d.write(s);
			d.writeByte(0);
		}
		SharedContentMessage m = (SharedContentMessage) ResponseParser.readPacketFromDataInputStream(
				new DataInputStream(new ByteArrayInputStream(packet.toByteArray())), new byte[4096]).getMessageData();
		assertEquals("http://127.0.0.1/shared.html", m.getSharedContent().toString());
		assertEquals("text/html", m.getSharedContentType().toString());
	}

	/** The test's own client of the service: notes the progress text. */
	private static class Client extends ICommsServiceCallback.Stub
	{
		final CountDownLatch progressText = new CountDownLatch(1);

		public void setBufferingProgressText(String text) { progressText.countDown(); }
		public boolean isPlayerStarted() { return false; }
		public void startMediaPlayer() {}
		public void stopMediaPlayer() {}
		public void pauseMediaPlayer() {}
		public void resumeMediaPlayer() {}
		public void showErrorMessage(String message) {}
		public void setMediaDebugMessage(String message) {}
		public void notifyBufferingCompleted(int percent) {}
		public int updateMediaDuration(long total, long buffered) { return 0; }
		public void setPauseEnable(boolean enabled) {}
		public void notifyPlaybackCompleted() {}
		public void notifyBufferingTimeOut() {}
		public void notifyStreamingErrorFromServer(int error) {}
		public boolean isBuffering() { return true; }
	}
}
