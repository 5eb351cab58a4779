package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An access check that no server answers reports no network (Main's -2 dialog). */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest
{
	@Test
	public void noServerMeansNoNetwork() throws Exception
	{
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closed = s.getLocalPort();
		s.close();
		AccessControl.setAccessControlUrl("http://127.0.0.1:" + closed + "/access/index.php");

		assertEquals(AccessControl.ACCESS_NETWORK, AccessControl.isAuthorized("1.0", ""));
	}
}
