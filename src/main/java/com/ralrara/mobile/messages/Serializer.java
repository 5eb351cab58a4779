/*
 * Static helpers fix the wire format for the message classes. Primitives are written through
 * DataOutput and read back by matching DataInputStream calls, and nested messages delegate to
 * their own serialize and deserialize. The writer and reader of a message must make these calls in
 * the same order.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class Serializer {
	
	static final void serialize (DataOutput out, NetworkMessage message) throws IOException
	{
		message.serialize(out);
	}
	
	static final void serialize (DataOutput out, boolean value) throws IOException
	{
		// Sent as a single byte, 1 or 0; readBoolean on the reading side treats any nonzero byte
		// as true.
		byte out_value = (byte) ( (value) ? 1 : 0);
		out.writeByte(out_value);
	}	
	
	static final void serialize (DataOutput out, char value) throws IOException
	{
		out.writeChar(value);
	}

	static final void serialize (DataOutput out, byte value) throws IOException	{
		out.writeByte(value);
	}
	
	static final void serialize (DataOutput out, short value) throws IOException {
		out.writeShort(value);
	}

	static final void serialize (DataOutput out, int value) throws IOException {
		out.writeInt(value);
	}
	
	static final void serialize (DataOutput out, long value) throws IOException {
		out.writeLong(value);
	}	
	
	/**
	 * Writes the raw bytes with no length prefix, so the caller must first send any length the
	 * reader needs.
	 */
	public static void serialize (DataOutput out, final byte [] bytes) throws IOException {
		out.write(bytes);
	}
	
	static final void deserialize (DataInputStream in, NetworkMessage message) throws IOException
	{
		message.deserialize(in);
	}
	
	static final boolean deserializeBoolean (DataInputStream in) throws IOException
	{
		return in.readBoolean();
	}	
	
	static final char deserializeChar (DataInputStream in) throws IOException {
		return in.readChar();
	}

	static final byte deserializeByte (DataInputStream in) throws IOException {
		return in.readByte();
	}

	static final short deserializeShort (DataInputStream in) throws IOException {
		return in.readShort();
	}

	static final int deserializeInt (DataInputStream in) throws IOException {
		return in.readInt();
	}

	static final long deserializeLong (DataInputStream in) throws IOException {
		return in.readLong();
	}

	/**
	 * The length counts a trailing terminator byte that is read but dropped. For a length of 6,
	 * six bytes are consumed and the first five become the string, decoded with the platform
	 * default charset. A zero or negative length consumes nothing and gives an empty string.
	 */
	static final String deserializeString (DataInputStream in, int length) throws IOException {
		String result;
		if (length > 0) {
			byte [] data = new byte[length];
			in.readFully(data);
			result = new String(data, 0, length-1);		
		} else {
			result = "";
		}
		return result;
	}
	
	static final void deserialize (DataInputStream in, byte[] data) throws IOException {
		// Use this function when I want to read exactly data.length bytes
		in.readFully(data);
	}

	static final void deserialize (DataInputStream in, byte[] data, int length) throws IOException {
		// Use this function when I want to read UP TO length bytes
		in.read(data, 0, length);
	}

	static final void deserialize (DataInputStream in, byte[] data, int offset, int length) throws IOException {
		// Use this function when I want to read UP TO length bytes
		in.read(data, offset, length);
	}
	
	public static String deserializeWString(DataInputStream in, short stringLength) throws IOException
	{
		if (stringLength < 0) {
			throw new IOException("Invalid string length: " + stringLength);
		}
		// Each UTF-16 code unit takes two bytes, so a length of 3 reads 6 bytes.
		byte[] data = new byte[stringLength * 2];
		in.readFully(data);
		return new String(data, "UTF-16LE");
	}
	
	public final static int serializedLength(NetworkMessage message)
	{
		// Measures by running the message's own serialize against a MockDataOutput instead of a
		// real stream, then returning its count.
		MockDataOutput dataOut = new MockDataOutput();
		try {
			message.serialize(dataOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dataOut.count();
	}
	
	
}
