package com.ralrara.mobile.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Speed test message carrying a block of raw binary data.
 */
public class SpeedTestMessage implements NetworkMessage
{
	
	/**
	 * Wire layout: a length of 4 bytes, or 2 when m_b32BitSize is false, then the raw bytes. Both
	 * ends must agree on the width.
	 */
	private byte[] binaryData = new byte[0];

	// Use 4 byte size for serialization/deserialization
	private boolean m_b32BitSize = true;

	
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" binary data length is : " + binaryData.length);
		// Decoded with the platform default charset; this is for display only.
		sb.append(" Binary data is : " + new String(binaryData));
		return sb.toString();	
	}

	public void set32BitSize(boolean value)
	{
		m_b32BitSize = value;
	}
	
	public byte[] getBinaryData()
	{
		// Returns the internal array itself, so changes to it affect this message.
		return this.binaryData;
	} // end getBinaryData

	public void setBinaryData(byte[] binaryData)
	{
		if ( binaryData != null )
		{
			this.binaryData = binaryData;
		}
  		else
  		{
  			this.binaryData = new byte[ 0 ];
  		}
	}
	
	/**
	 * Copies binaryData into a larger array. The extra bytes stay zero and are serialized too. For
	 * example, 10 bytes with padding 4 gives 14 bytes. binaryData must not be null here.
	 */
	public void setBinaryData( final byte[] binaryData, final int additionalPadding )
	{
		this.binaryData = new byte[binaryData.length + additionalPadding];
		for(int i=0;i<binaryData.length;i++){
			this.binaryData[i]=binaryData[i];
		}
		
	}// end setBinaryData
   

	/**
	 * Deserializes this class from an input stream.
	 * 
	 * @param in
	 *                   the input stream
	 * 
	 * @exception IOException
	 *                         throws IO errors
	 */
	public void deserialize(DataInputStream in) throws IOException {
		int messageLength;
		if (m_b32BitSize)
		{
			messageLength = Serializer.deserializeInt(in);
		}
		else
		{
			// In 2-byte mode the length is read as a signed short. Values above 32767 come out
			// negative and are rejected below.
			messageLength = Serializer.deserializeShort(in);
		}

		if (messageLength < 0)
		{
			throw new IOException("Invalid binary data length: " + messageLength);
		}

		this.binaryData = readBytes(in, messageLength);
	} // end deserialize

	/**
	 * Reads in chunks of at most 8192 bytes, so the buffer grows only as data actually arrives. A
	 * length of 0 returns an empty array. readFully throws if the stream ends early.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException
	{
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0)
		{
			int count = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, count);
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}
	

	/**
	 * Serializes this class to an output stream.
	 * 
	 * @param out
	 *                   the output stream
	 * 
	 * @exception IOException
	 *                         throws IO errors
	 */
	public void serialize(DataOutput out) throws IOException {
		if (m_b32BitSize)
		{
			Serializer.serialize(out, this.binaryData.length);
		}
		else
		{
			// In 2-byte mode, lengths above 32767 are truncated by this cast.
			Serializer.serialize(out, (short)this.binaryData.length);
		}
		Serializer.serialize(out, this.binaryData);
	} // end serialize
	

	/**
	 * Calculates length for serialized object.
	 * 
	 * @return int length of serialized object in bytes.
	 */
	public int serializedLength() {
		return Serializer.serializedLength(this);
	} // end serializedLength

} // end class SpeedTestMessage
