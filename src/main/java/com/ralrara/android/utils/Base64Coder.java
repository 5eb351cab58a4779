package com.ralrara.android.utils;

/**
 * Padded Base64 encoding, as the SDP's sprop-parameter-sets needs it.
 */
public class Base64Coder
{
	private static final byte[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	public static byte[] encode(byte[] in, int len)
	{
		byte[] out = new byte[(len + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < len; i += 3)
		{
			int b0 = in[i] & 0xFF;
			int b1 = i + 1 < len ? in[i + 1] & 0xFF : 0;
			int b2 = i + 2 < len ? in[i + 2] & 0xFF : 0;
			out[o++] = ALPHABET[b0 >>> 2];
			out[o++] = ALPHABET[((b0 & 3) << 4) | (b1 >>> 4)];
			out[o++] = i + 1 < len ? ALPHABET[((b1 & 0xF) << 2) | (b2 >>> 6)] : (byte) '=';
			out[o++] = i + 2 < len ? ALPHABET[b2 & 0x3F] : (byte) '=';
		}
		return out;
	}
}
