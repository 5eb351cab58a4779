/*
 * Carries receive statistics (flags, loop rate, last sequence, jitter, dropped packets, first
 * packet time), followed by a list of RTPSequence entries whose count is the statsSamples field.
 * The constructor fills the list with NUM_SEQUENCES empty entries, so indexes below 256 exist
 * before any data arrives. deserialize then replaces entries by index, and serialize writes only
 * the first statsSamples of them. When sending, statsSamples must therefore not exceed
 * getSequencesCount().
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTPStatsMessage implements NetworkMessage {

	/**
	 * Number of empty entries the constructor creates; also the initial Vector capacity.
	 */
	public static final short NUM_SEQUENCES = 256; 
	
	/**
	 * Raw Vector of RTPSequence entries; getRTPSequence casts each one on read.
	 */
	Vector sequences = new Vector(NUM_SEQUENCES);
	private byte flags;
	private byte updateLoopRate;
	private short lastSequence;
	private int jitter;
	private int droppedPackets;
	private int firstPacketTime;
	private short statsSamples;
	private static Logger logger = Logger.getLogger( RTPStatsMessage.class.getName() );
	
	public RTPStatsMessage()
	{
		for (int index = 0 ; index < NUM_SEQUENCES ; index++)
		{
			RTPSequence sequence = new RTPSequence();
			sequences.addElement(sequence);
		}

	}
	
	/**
	 * The flag and loop-rate bytes become text through the platform default charset rather than
	 * being printed as numbers. Every list entry is printed, including pre-filled ones beyond
	 * statsSamples.
	 */
	public final String toString()
	{
		StringBuffer theBuffer = new StringBuffer();
		theBuffer.append(" Flags : " + new String( new byte[] {flags}));
		theBuffer.append(" Update Loop Rate : " + new String( new byte[] {updateLoopRate}));
		theBuffer.append(" Last Sequence : " + lastSequence);
		theBuffer.append(" Jitter Value : " + jitter);
		theBuffer.append(" Dropped Packets : " + droppedPackets);
		theBuffer.append(" First Packet Time : " + firstPacketTime);
		theBuffer.append(" Stats Samples : " + statsSamples);
		theBuffer.append(" Sequences are : ");
		for(int index = 0 ; index < sequences.size() ; index++)
		{
			RTPSequence sequence = (RTPSequence) sequences.elementAt(index);
			theBuffer.append(" " + index +" Sequence is : " + sequence.toString());
		}
		return theBuffer.toString();
	}
	
	public byte getFlags() {
		return flags;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public byte getUpdateLoopRate() {
		return updateLoopRate;
	}

	public void setUpdateLoopRate(byte updateLoopRate) {
		this.updateLoopRate = updateLoopRate;
	}

	public short getLastSequence() {
		return lastSequence;
	}

	public void setLastSequence(short lastSequence) {
		this.lastSequence = lastSequence;
	}

	public int getJitter() {
		return jitter;
	}

	public void setJitter(int jitter) {
		this.jitter = jitter;
	}

	public int getDroppedPackets() {
		return droppedPackets;
	}

	public void setDroppedPackets(int droppedPackets) {
		this.droppedPackets = droppedPackets;
	}

	public int getFirstPacketTime() {
		return firstPacketTime;
	}

	public void setFirstPacketTime(int firstPacketTime) {
		this.firstPacketTime = firstPacketTime;
	}

	public short getStatsSamples() {
		return statsSamples;
	}

	public void setStatsSamples(short statsSamples) {
		this.statsSamples = statsSamples;
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside 0 to getSequencesCount() - 1.
	 */
	public RTPSequence getRTPSequence(int index)
	{
		return (RTPSequence) sequences.elementAt(index);
	}
	
	public int getSequencesCount()
	{
		return sequences.size();
	}
	
	/**
	 * Appends after the existing entries. With the 256 pre-filled ones the new entry lands at
	 * index 256 or later, and it is sent only if statsSamples is greater than its index.
	 */
	public void addSequence(RTPSequence theSequence)
	{
		sequences.addElement(theSequence);	
	}
	
	public void deserialize(DataInputStream input) throws IOException
	{
		flags = Serializer.deserializeByte(input);
		updateLoopRate = Serializer.deserializeByte(input);
		lastSequence = Serializer.deserializeShort(input);
		jitter = Serializer.deserializeInt(input);
		droppedPackets = Serializer.deserializeInt(input);
		firstPacketTime = Serializer.deserializeInt(input);
		statsSamples = Serializer.deserializeShort(input);
		// Reads exactly statsSamples entries, so a zero or negative count reads none. Each entry
		// replaces the entry at its index, or is appended when the vector is shorter.
		for (int index = 0 ; index < statsSamples ; index++)
		{
			RTPSequence sequence = new RTPSequence();
			Serializer.deserialize(input, sequence);
			if (index < sequences.size())
				sequences.setElementAt(sequence, index);
			else
				sequences.addElement(sequence);
		}
	}

	public void serialize(DataOutput out) throws IOException
	{
		Serializer.serialize(out, flags);
		Serializer.serialize(out, updateLoopRate);
		Serializer.serialize(out, lastSequence);
		Serializer.serialize(out, jitter);
		Serializer.serialize(out, droppedPackets);
		Serializer.serialize(out, firstPacketTime);
		Serializer.serialize(out, statsSamples);
		// Declared outside the try so the log message can report how far the loop got.
		int i = 0;
		try
		{
			// Any exception from fetching or writing an entry, such as elementAt past the end of
			// the vector, is caught below. It is logged with the count, vector size and index, and
			// is not passed on to the caller.
			for(i = 0 ; i < statsSamples ; i++)
			{
				NetworkMessage sequence = (NetworkMessage) sequences.elementAt(i);
				Serializer.serialize(out, sequence);
			}
		}
		catch( Exception e )
		{
			logger.log( Level.WARNING, "Exception in serialization: stateSamples = " + statsSamples + " : sequence size = " + sequences.size() + " : i =" + i, e );
		}
	}
	
	public int serializedLength()
	{
		return Serializer.serializedLength(this);
	}

}
