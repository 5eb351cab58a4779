/*
 * Reads a fixed header (flags, payload type, sequence number, timestamp, source id) from a stream.
 * A variable list of contributing-source ids follows, whose length comes from the low four bits of
 * flags.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class RtpMessage implements NetworkMessage {

	private byte flags;
	private byte payloadType;
	private short sequenceNumber;
	private int timestamp;
	private int ssrcId;
	/**
	 * Sized 16 because getContribSourceCount yields at most 15. Entries past the current count
	 * keep values from earlier reads.
	 */
	private int csrcId[] = new int[0x00000010];

	public byte getFlags() {
		return flags;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public byte getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(byte payloadType) {
		this.payloadType = payloadType;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getSsrcId() {
		return ssrcId;
	}

	public void setSsrcId(int ssrcId) {
		this.ssrcId = ssrcId;
	}

	/**
	 * Returns the array itself, so changes made by the caller alter this message.
	 */
	public int[] getCsrcId() {
		return csrcId;
	}

	public void setCsrcId(int[] csrcId) {
		this.csrcId = csrcId;
	}

	public void deserialize(DataInputStream input) throws IOException {
		flags = Serializer.deserializeByte(input);
		payloadType = Serializer.deserializeByte(input);
		sequenceNumber = Serializer.deserializeShort(input);
		timestamp = Serializer.deserializeInt(input);
		ssrcId = Serializer.deserializeInt(input);
		// Example: flags 0x83 gives a count of 3, so three ints go into csrcId[0..2]. Any array
		// passed to setCsrcId needs at least that many slots.
		for(int i = 0 ; i < getContribSourceCount() ; i++)
			csrcId[i] = Serializer.deserializeInt(input);
	}

	private int getContribSourceCount() {
		return (flags & 0x0000000F);
	}

	public void serialize(DataOutput out) throws IOException {
		throw new IOException("Not implemented");
	}

	public int serializedLength() {
		return 0;
	}
}
