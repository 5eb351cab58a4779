package com.ralrara.android.utils;

/**
 * Big-endian reads of the integers in media samples.
 */
public class ByteUtils
{
	public static int toBEInt(byte[] b)
	{
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public static long toBEUInt(byte[] b)
	{
		return toBEInt(b) & 0xFFFFFFFFL;
	}

	public static int toBEUShort(byte[] b)
	{
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}
}
