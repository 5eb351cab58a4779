/*
 * Holds one sequence-number and time-offset pair, the per-sample entry used by RTPStatsMessage. It
 * moves through Serializer as two shorts in that order.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class RTPSequence implements NetworkMessage {
	
	/**
	 * Both values are signed shorts, so a count above 32767 cannot be held and shows as negative.
	 */
	private short sequenceNum;
	private short timeOffset;
	
	public final String toString()
	{
		StringBuffer theBuffer = new StringBuffer();
		theBuffer.append(" Sequence Number : " + sequenceNum);
		theBuffer.append(" Time Offset : " + timeOffset);
		return theBuffer.toString();
	}
	
	public short getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(short sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public short getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(short timeOffset) {
		this.timeOffset = timeOffset;
	}

	public void deserialize(DataInputStream input) throws IOException
	{
		sequenceNum = Serializer.deserializeShort(input);
		timeOffset = Serializer.deserializeShort(input);
	}

	public void serialize(DataOutput out) throws IOException
	{
		Serializer.serialize(out, sequenceNum);
		Serializer.serialize(out, timeOffset);
	}
	
	public int serializedLength()
	{
		return Serializer.serializedLength(this);
	}
	
}
