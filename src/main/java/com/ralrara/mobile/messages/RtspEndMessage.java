/*
 * Carries one short error code, set through the constructor or setErrorCode and moved through
 * Serializer as a single value.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class RtspEndMessage implements NetworkMessage{
	
	private short errorCode;

	/**
	 * This is the only constructor, so an instance meant for deserialize is first built with some
	 * code, which the read then overwrites.
	 */
	public RtspEndMessage(short errorCode)
	{
		this.errorCode = errorCode;
	}
	public final String toString()
	{
		StringBuffer theBuffer = new StringBuffer();
		theBuffer.append("Error Value is : " + errorCode);
		return theBuffer.toString();
	}
	
	public short getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(short value) {
		errorCode = value;
	}

	public void deserialize(DataInputStream input) throws IOException
	{
		errorCode = Serializer.deserializeShort(input);
	}

	public void serialize(DataOutput out) throws IOException
	{
		Serializer.serialize(out, errorCode);
	}

	public int serializedLength()
	{
		return Serializer.serializedLength(this);
	}
	
}
