/*
 * Wraps one boolean flag in a BooleanMessage, whose own encoding is the whole body of this
 * message. The getter and setter read and write through that wrapper rather than replacing it.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class SmartFitRespMessage implements NetworkMessage
{
	private BooleanMessage smartFit = new BooleanMessage();

	public boolean getSmartFit()
	{
		return smartFit.isBoolValue();
	}

	public void setSmartFit(boolean smartFit)
	{
		this.smartFit.setBoolValue(smartFit);
	}

	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Prints the wrapper object itself, not the unwrapped boolean.
		sb.append(" Smart Fit Value is : " + smartFit);
		return sb.toString();
	}

	public void deserialize(DataInputStream in) throws IOException
	{
		Serializer.deserialize(in, smartFit);
	}

	public void serialize(DataOutput out) throws IOException
	{
		Serializer.serialize(out, smartFit);
	}

	public int serializedLength()
	{
		return Serializer.serializedLength(this);
	}
}
