/*
 * Holds a point as two shorts and moves them through Serializer as x then y. serialize and
 * deserialize must keep the same order.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class PointMessage implements NetworkMessage{

	private short xValue;
	private short yValue;

	/**
	 * Builds a readable debug string of both coordinates; this string is not part of the wire
	 * format.
	 */
	public final String toString()
	{
		StringBuffer theBuffer = new StringBuffer();
		theBuffer.append(" X Value is : " + xValue);
		theBuffer.append(" Y Value is : " + yValue);
		return theBuffer.toString();
	}

	public short getXValue() {
		return xValue;
	}

	public void setXValue(short xValue) {
		this.xValue = xValue;
	}

	public short getYValue() {
		return yValue;
	}

	public void setYValue(short yValue) {
		this.yValue = yValue;
	}

	public void deserialize(DataInputStream input) throws IOException
	{
		xValue = Serializer.deserializeShort(input);
		yValue = Serializer.deserializeShort(input);
	}

	public void serialize(DataOutput out) throws IOException
	{
		Serializer.serialize(out, xValue);
		Serializer.serialize(out, yValue);
	}

	public int serializedLength()
	{
		return Serializer.serializedLength(this);
	}
}
