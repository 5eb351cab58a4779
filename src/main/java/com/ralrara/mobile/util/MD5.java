package com.ralrara.mobile.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest in the Init / Update / Final form its callers use.
 */
public class MD5
{
	private MessageDigest digest;

	public void Init()
	{
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void Update(byte[] data)
	{
		digest.update(data);
	}

	public byte[] Final()
	{
		return digest.digest();
	}
}
