/*
 * Models a header of two 16-bit values, a total length and a packet type, with two encodings:
 * getByteArray and getObject convert to and from a raw byte array, while serialize and deserialize
 * go through Serializer streams. The length field counts the header's own bytes, so with the
 * starting value of 4 the header is exactly the two shorts.
 */
package com.ralrara.mobile.messages;

import com.ralrara.mobile.util.BytesConversionUtil;
import com.ralrara.mobile.util.RalraraException;
import com.ralrara.mobile.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class MultiplexHeader implements NetworkMessage {
	private short headerLength;
	private short packetType;

	public MultiplexHeader() {
		// 4 is only the starting value. deserialize and getObject overwrite it.
		headerLength = 4;
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(" Header Length : " + headerLength);
		sb.append(" Packet Type :" + packetType);

		return sb.toString();
	}
	
	/**
	 * get byte array for this object
	 * @return bytes
	 */
	public byte[] getByteArray() throws RalraraException
	{
		//each short - 2 bytes
	
		byte[] bytes =  new byte[headerLength];
		byte[] tempBytes = null;
		// The array is headerLength bytes long but only the first four are filled, so any larger
		// length leaves zero bytes after the packet type.
		short offset =0;
		tempBytes = BytesConversionUtil.shortToByteArray(headerLength);
		Utils.copyByteArray(tempBytes, bytes, offset, tempBytes.length);
		offset = (short) (offset + (short)tempBytes.length);
		
		tempBytes = BytesConversionUtil.shortToByteArray(packetType);
		Utils.copyByteArray(tempBytes, bytes, offset, tempBytes.length);
		offset = (short) (offset + (short)tempBytes.length);		
	     
		return bytes;

	}

	/**
	 * get header object from serialized byte array
	 */

	public static MultiplexHeader getObject(byte[] bytes) throws RalraraException
	{
		// Accepts only a four-byte array, with the length in bytes 0 and 1 and the packet type in
		// bytes 2 and 3; null or any other size throws.
		if(bytes == null || (bytes !=null && bytes.length != 4))
		{
			throw new RalraraException(" Null object received. ");
		}
		else
		{
			MultiplexHeader mutiplexHeaderObj = new MultiplexHeader();
			byte[] tempBytes = null;
			short index = 0;
			
			tempBytes = new byte[2];
			tempBytes[0] = bytes[index++];
			tempBytes[1] = bytes[index++];
			mutiplexHeaderObj.setHeaderLength(BytesConversionUtil.byteArrayToShort(tempBytes));
			

			tempBytes = new byte[2];
			tempBytes[0] = bytes[index++];
			tempBytes[1] = bytes[index++];
			mutiplexHeaderObj.setPacketType(BytesConversionUtil.byteArrayToShort(tempBytes));
	
			return mutiplexHeaderObj;
		}
	}


	public short getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(short headerLength) {
		this.headerLength = headerLength;
	}

	public short getPacketType() {
		return packetType;
	}

	public void setPacketType(short value) {
		packetType = value;
	}
	
	public void setPacketType(short value, boolean requiredCallBack) {
		packetType = value;
	}

	public void deserialize(DataInputStream in) throws IOException {
		headerLength = Serializer.deserializeShort(in);
		if (headerLength < 2) {
			throw new IOException("Invalid header length: " + headerLength);
		}
		
		// The length already read covers its own two bytes, so headerLength - 2 more bytes remain;
		// for a length of 6, four bytes are read, the packet type comes from the first two and the
		// last two are dropped.
		byte[] data = new byte[headerLength - 2];
		Serializer.deserialize(in, data);
		
      DataInputStream headerIn = new DataInputStream(new ByteArrayInputStream(data));
      
		packetType = Serializer.deserializeShort(headerIn);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, headerLength);
		Serializer.serialize(out, packetType);
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}
}
