/*
 * Pairs a one-byte control value with a StringMessage payload and moves them through Serializer,
 * control byte first.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class SaplingDirectMessage implements NetworkMessage{

	private byte controlMessage;
	/**
	 * Created up front so deserialize can fill it in place. After setPaylod, later reads fill the
	 * replacing object instead.
	 */
	private StringMessage payload = new StringMessage();
	
	public final String toString()
	{
		StringBuffer theBuffer = new StringBuffer();
		theBuffer.append(" Control Message is : "+ controlMessage);
		theBuffer.append(" Payload is : " + payload.toString());
		return theBuffer.toString();
	}
	
	/**
	 * Widens the stored byte to short with sign extension, so 0xFF comes back as -1.
	 */
	public short getControlMessage() {
		return controlMessage;
	}

	public void setControlMessage(byte controlMessage) {
		this.controlMessage = controlMessage;
	}

	public StringMessage getPayload() {
		return payload;
	}

	public void setPaylod(StringMessage payload) {
		this.payload = payload;
	}

	public void deserialize(DataInputStream input) throws IOException
	{
		controlMessage = Serializer.deserializeByte(input);
		Serializer.deserialize(input, payload);
	}

	public void serialize(DataOutput out) throws IOException
	{
		Serializer.serialize(out, controlMessage);
		Serializer.serialize(out, payload);
	}

	public int serializedLength()
	{
		return Serializer.serializedLength(this);
	}

	
}
