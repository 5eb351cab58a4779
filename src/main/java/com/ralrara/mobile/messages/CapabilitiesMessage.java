package com.ralrara.mobile.messages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * This message is sent by the client and server to indicate audio / video streaming capabilities.
 * 
 */
public class CapabilitiesMessage implements NetworkMessage {

	/**
	 * Possible value for transport member, indicating a TCP connection for the stream.
	 */
	public static final int TCP = 0;

	/**
	 * Possible value for transport member, indicating a UDP connection for the stream.
	 */
	public static final int UDP = 1;

	/** 
	 * A vector of streams.
	 */
	private Vector streams;
	
	/**
	 * Constructor.
	 */
	public CapabilitiesMessage() {
		streams = new Vector();
	}

	/**
	 * String rep of this object.
	 */
	public final String toString(){
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < streams.size(); i++){
			StreamInfo stream  = (StreamInfo)streams.elementAt(i);
			sb.append(" Stream is : "+stream);
		}
		
		return sb.toString();
	}

	/**
	 * Adds the specified stream description to this message.
	 * 
	 * @param type The type of stream. This is either StreamInfo.AUDIO or StreamInfo.VIDEO.
	 * @param transport The type of transport for the stream. This is either the value TCP or 
	 * the value UDP.
	 * @param port The port to which the stream can be sent. If this is zero, it indicates
	 * that the receiver will open a listening socket from which the remote host can connect.
	 * @param max_send_size The largest size of client packet supported
	 * @param max_recv_size The largest size of host packet that the client is ready to receive
	 */
	public void addCapabilities(short type, short transport, short port, int max_send_size, int max_recv_size) {
		streams.addElement(new StreamInfo(type, transport, port, max_send_size, max_recv_size));
	}

	/**
	 * Gets the number of streams described by this message. Each stream refers to either audio
	 * or video, and can be transported either over a TCP or a UDP connection.
	 */ 
	public int getStreamCount() {
		return streams.size();
	}

	/**
	 * Gets the description for the indicated stream.
	 */
	public StreamInfo getStream(int id) {
		return (StreamInfo) (streams.elementAt(id));
	}

	/**
	 * Same count as getStreamCount, narrowed to the single byte that is written on the wire.
	 */
	public byte getNoOfStreams(){
		return (byte) streams.size();
	}
		
	/**
	 * Clears earlier streams first, so reading into a reused instance replaces the list instead of
	 * appending to it.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		streams.removeAllElements();
		// The count is one signed byte. A negative value makes the loop run zero times.
		byte noOfStreams = Serializer.deserializeByte(in);
		for(int i = 0; i < noOfStreams; i++) {
			// Each stream is prefixed with its length and parsed from its own buffer. If
			// StreamInfo reads fewer bytes than declared, the outer stream still lands on the next
			// entry.
			short sizeOfStreamInfo = Serializer.deserializeShort(in);
			// Rejected before allocating, because a negative array size would throw.
			if (sizeOfStreamInfo < 0) {
				throw new IOException("Invalid stream info size: " + sizeOfStreamInfo);
			}
			byte[] data = new byte[sizeOfStreamInfo];
			in.readFully(data);
			DataInputStream streamIn = new DataInputStream(new ByteArrayInputStream(data));
			StreamInfo streamInfo = new StreamInfo();
			streamInfo.deserialize(streamIn);
			streams.addElement(streamInfo);
		}
		// Trailing extra data is read and discarded. This leaves the stream just past this
		// message, where subclass fields follow.
		short sizeOfExtraCommon = Serializer.deserializeShort(in);
		if (sizeOfExtraCommon < 0) {
			throw new IOException("Invalid extra data size: " + sizeOfExtraCommon);
		}
		byte[] extraData = new byte[sizeOfExtraCommon];
		in.readFully(extraData);
	}

	/**
	 * Layout is a count byte, then a short length plus the stream for each entry, then a
	 * zero-length extra block. Must match deserialize.
	 */
	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, (byte) streams.size());
		for(int i = 0; i < streams.size(); i++) {
			StreamInfo stream = (StreamInfo)streams.elementAt(i);
			Serializer.serialize(out, (short)stream.serializedLength());
			Serializer.serialize(out, stream);
		}
		Serializer.serialize(out, (short) 0); //no extra data
	}

	public int serializedLength() {
        return Serializer.serializedLength(this);
	}

}
