package com.ralrara.mobile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrara.application.ResourceManager;
import com.ralrara.comms.AndroidDeviceInfoProvider;
import com.ralrara.db.PersistentManager;
import com.ralrara.mobile.util.DeviceInfoUtil;
import com.ralrara.mobile.util.RemoteLogUtil;
import com.ralrara.mobile.util.UIHandler;
import com.ralrara.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A comms connection that fails sends its error report to the log server's clientup.php. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFailureReportTest
{
	@After
	public void stopServer() throws Exception
	{
		// Settings unloaded again: a later start reads its own.
		ResourceManager.loadTextFile(new ByteArrayInputStream(new byte[0]));
		RemoteLogUtil.setEnabled(false);
		StubServer.stop();
	}

	@Test
	public void failedConnectionReachesClientup() throws Exception
	{
		int port = StubServer.start(0);
		RemoteLogUtil.setEnabled(true);
		RemoteLogUtil.setServerIP("127.0.0.1:" + port);
		DeviceInfoUtil.setDeviceInfoProvider(new AndroidDeviceInfoProvider(RuntimeEnvironment.getApplication()));
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closed = s.getLocalPort();
		s.close();

		final CountDownLatch failed = new CountDownLatch(1);
		DvcNetwork network = DvcNetwork.getInstance();
		network.setUIHandler(new UIHandler() {
			public void showErrorDialog(String error) {
				failed.countDown();
			}
		});
		// The comms server's address as the app's settings give it, nothing kept from an earlier start.
		ResourceManager.loadTextFile(new ByteArrayInputStream(("SERVER_IP=127.0.0.1\nCONTROLSOCKET_PORT=" + closed + "\n").getBytes("UTF-8")));
		if (PersistentManager.getInstance() != null) {
			PersistentManager.getInstance().reset();
		}
		network.reconnect("http://127.0.0.1/", "", 3);
		assertTrue(failed.await(20, TimeUnit.SECONDS));
		// the failed handshake leaves the network unconnected, so nothing is sent on it
		Thread.sleep(500);
		assertEquals(-1, network.sendHomeMessage());

		boolean reported = false;
		for (int i = 0; i < 100 && !reported; i++) {
			Thread.sleep(100);
			for (String report : StubServer.getLogReports()) {
				reported |= report.startsWith("Error=[NetworkError],Code=[2006],");
			}
		}
		assertTrue(StubServer.getLogReports().toString(), reported);
	}
}
