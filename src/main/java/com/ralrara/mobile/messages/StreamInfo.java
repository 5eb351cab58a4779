package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Network message used for a particular media stream. This contains an (a) Stream type
 * (b) Stream transport protocol (c) Port number where the stream is available (d) Max
 * send size and (e) Max receive size <p>
 */
public class StreamInfo implements NetworkMessage
{
	/**
	 * Stream type for the audio stream
	 */
	public static final int AUDIO_STREAM = 0;
	/**
	 * Stream type for the video stream
	 */
	public static final int VIDEO_STREAM = 1;
	/**
	 * Stream type for the control stream
	 */
	public static final int CONTROL_STREAM = 2;

	/**
	 * All wire fields are signed. A port above 32767 reads back negative from getPort, so mask it
	 * with 0xFFFF to use it.
	 */
	short m_stream_type;
	short m_stream_transport;
	short m_port_number;
	int m_max_send_size;
	int m_max_recv_size;

	/**
	 * Default Constructor
	 */
	public StreamInfo()
	{
	}

	/**
	 * Constructor.
	 *
	 * @param stream_type the media stream type
	 * @param transport the media stream transport protocol
	 * @param port the port number of the stream
	 * @param max_send_size maximum size of messages that can be sent
	 * @param max_recv_size maximum size of messages that can be received
	 */
	public StreamInfo(short stream_type, short transport,
			short port, int max_send_size, int max_recv_size)
	{
		m_stream_type = stream_type;
		m_stream_transport = transport;
		m_port_number = port;
		m_max_send_size = max_send_size;
		m_max_recv_size = max_recv_size;
	}

	/**
	 * Returns stream type information.
	 * 
	 * @return stream information.
	 */
	public short getStreamType()
	{
   			return m_stream_type;
  	}

    /**
	 * Returns the requested stream transport protocol.
	 * 
	 * @return requested stream transport.
	 */
	public short getTransportType()
	{
   			return m_stream_transport;
  	}

    /**
	 * Returns the port number of the stream.
     * 
	 * @return port number of the stream.
	 */
	public short getPort()
	{
   			return m_port_number;
  	}
  	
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
		m_stream_type  = Serializer.deserializeShort(in);
		// Control streams carry no transport or port on the wire. For them, those fields keep
		// whatever values they had before.
		if (m_stream_type != CONTROL_STREAM)
		{
			m_stream_transport = Serializer.deserializeShort(in);
			m_port_number = Serializer.deserializeShort(in);
		}
		
		m_max_send_size = Serializer.deserializeInt(in);
		m_max_recv_size = Serializer.deserializeInt(in);
  	} // end deserialize
  	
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
		Serializer.serialize(out, m_stream_type);
		if (m_stream_type != CONTROL_STREAM)
		{
			Serializer.serialize(out, m_stream_transport);
			Serializer.serialize(out, m_port_number);
		}
		// Both size limits are always sent as 4-byte ints, after the optional fields.
		Serializer.serialize(out, m_max_send_size);
		Serializer.serialize(out, m_max_recv_size);
 	} // end serialize

  	 /**
     * Calculates length for serialized object.
     * 
     * @return int length of serialized object in bytes.
     */
  	public int serializedLength() {
  		return Serializer.serializedLength(this);
  	} // end serializedLength
	
} // end class StreamInfo
