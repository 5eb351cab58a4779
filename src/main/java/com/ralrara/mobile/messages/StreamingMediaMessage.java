package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Network message carrying streamed media. This contains 
 * the (a) RTP header, (b) payload offset, (c) number of 
 * audio and video frames, (d) media data. The actual media 
 * data is contained in this message as a binary 
 * message <p>
 */
public class StreamingMediaMessage implements NetworkMessage
{
    /**
     * timeStamp is never sent. It is local receive time, set by deserialize.
     */
    private long timeStamp;
    private int payloadOffset;
    private short numAudioFrames;
    private short numVideoFrames;
    // Media payload of this message.
	private BinaryMessage mediaData = new BinaryMessage();
	
	/**
	 * The RTP header comes first on the wire, ahead of all other fields.
	 */
	private RtpMessage rtpMessage = new RtpMessage();

	/**
	 * Default constructor
	 */
	public StreamingMediaMessage()
	{
	}

	/**
	 * Retrieves the local time at which this message
	 * was deserialized. 
	 */
    public long getTimeStamp()
    {
        return timeStamp;
    }

    /**
	 * Sets the time stamp for this message
	 * 
	 * @param timeStamp the time stamp
	 */
    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    /**
     * Retrieves the protocol specific packet payload
     * offset for this message
     */
    public int getPayloadOffset()
    {
        return payloadOffset;
    }

    /**
	 * Sets the packet payload offset for this message
	 * 
	 * @param payloadOffset the payload offset
	 */
    public void setPayloadOffset(int payloadOffset)
    {
        this.payloadOffset = payloadOffset;
    }

    /**
	 * Retrieves the media data to accompany this message.
	 * The object returned is not a copy of the internal storage,
	 * and so changes to it will impact this class.
	 * 
	 * @return the media data
	 */
	public BinaryMessage getMediaData()
	{
		return mediaData;
	}

	/**
	 * Sets the media data for this message
	 * 
	 * @param mediaData the media data
	 */
	public void setMediaData(BinaryMessage mediaData)
	{
		this.mediaData = mediaData;
	}

    /**
	 * Retrieves the number of audio frames in this message
	 * 
	 * @return the number of audio frames
	 */
	public short getNumAudioFrames()
	{
	    return numAudioFrames;
	}

	/**
	 * Sets the number of audio frames in this message
	 * 
	 * @param numAudioFrames the number of audio frames
	 */
	public void setNumAudioFrames(short numAudioFrames)
	{
        this.numAudioFrames = numAudioFrames;
    }

    /**
	 * Retrieves the number of video frames in this message
	 * 
	 * @return the number of video frames
	 */
	public short getNumVideoFrames()
	{
	    return numVideoFrames;
	}

	/**
	 * Sets the number of video frames in this message
	 * 
	 * @param numVideoFrames the number of video frames
	 */
	public void setNumVideoFrames(short numVideoFrames)
	{
        this.numVideoFrames = numVideoFrames;
    }

    /**
     * Returns the RTP message that wraps this message
     * 
     * @return RTP packet header
     */
    public RtpMessage getRtpMessage()
    {
        return rtpMessage;
    }

    /**
     * Sets the RTP message for this message
     * 
     * @param rtpMessage RTP packet header
     */
    public void setRtpMessage(RtpMessage rtpMessage)
    {
        this.rtpMessage = rtpMessage;
    }

	/**
	 * Deserializes this class from an input stream.
	 * 
	 * @param in the input stream
	 * 
	 * @exception IOException throws IO errors
	 */
	public void deserialize(DataInputStream in) throws IOException
	{
	    // Wire layout: RTP header, a 4-byte payload offset, 2-byte audio and video frame counts,
	    // then the media data. serialize must match this order.
	    Serializer.deserialize(in, this.rtpMessage);
        this.payloadOffset = Serializer.deserializeInt(in);
        this.numAudioFrames = Serializer.deserializeShort(in);
        this.numVideoFrames = Serializer.deserializeShort(in);
        // The timestamp is taken only after the whole message has been read. A read that throws
        // leaves the earlier timestamp, while some fields may already be overwritten.
        Serializer.deserialize(in, this.mediaData);
        
        // set the current time stamp for this app to use
        this.timeStamp = System.currentTimeMillis();
	} // end deserialize

	/**
	 * Serializes this class to an output stream.
	 * 
	 * @param out the output stream
	 * 
	 * @exception IOException throws IO errors
	 */
	public void serialize(DataOutput out) throws IOException
	{
	    // timeStamp is not written, so a receiver replaces it with its own clock.
	    Serializer.serialize(out, this.rtpMessage);
        Serializer.serialize(out, this.payloadOffset);
        Serializer.serialize(out, this.numAudioFrames);
        Serializer.serialize(out, this.numVideoFrames);
        Serializer.serialize(out, this.mediaData);
    } // end serialize

	/**
	 * Calculates length for serialized object.
	 * 
	 * @return int length of serialized object in bytes.
	 */
	public int serializedLength()
    {
       return Serializer.serializedLength(this);
    } // end serializedLength
	
} // end class StreamingMediaMessage
