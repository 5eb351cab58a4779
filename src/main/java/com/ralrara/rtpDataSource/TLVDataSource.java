package com.ralrara.rtpDataSource;

import com.ralrara.android.rtp.RTPSource;
import com.ralrara.android.rtp.RTPSourceData;
import com.ralrara.android.utils.ByteUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TLVDataSource
	extends RTPSource
{
	/** The source data block. */
	private RTPSourceData sourceData;
	private int totalPayloadSize;
	private int fragmentOffset;
	private byte nalType;
	private static Logger logger = Logger.getLogger(TLVDataSource.class.getName());
	private final int FUDGE_SIZE = 256;
	private final boolean useFragmentation = true;
	private final int MAX_PAYLOAD_SIZE = 1438;

	/**
	 * The video framerate for the content.
	 */
	private final int videoFrameRate = 31;

	/** The video track id. */
	private final int videoTrack = 0;

	/** The audio track id. */
	private final int audioTrack = 1;

	/** The sequence number. */
	private int[] seqNum =
	{ 0x2A, 0x2A };

	/** The samples sent. */
	private int[] samplesSent =
	{ 0, 0 };

	/**
	 * The total number of bytes for the current destination buffer data.
	 */
	private int m_nTotalBytes;
	
	/**
	 * Default constructor
	 * 
	 * @throws IOException thrown if error opening data files
	 */
	public TLVDataSource()
		throws IOException
	{
		super();
		fragmentOffset = 0;
		sourceData = new RTPSourceData(videoFrameRate, 16384);
	}

	public RTPSourceData getNextData()
		throws Exception
	{
		int fragmentLen, fragmentLenTotal;
		int currTrack;
		byte tlvPktType, markerBit;
		
		if (fragmentOffset == 0)	// We're starting a new chunk.
		{
			tlvPktType = (byte) (is.read() & 0xFF);
			sourceData.isAudio = (tlvPktType == 1)?true:false;
			byte[] sizeBytes = new byte[4];
			is.read(sizeBytes);
			totalPayloadSize = ByteUtils.toBEInt(sizeBytes);
			if (!sourceData.isAudio) totalPayloadSize -= 4;	// We read in a NAL length for video
			if (totalPayloadSize > MAX_PAYLOAD_SIZE)
			{
				fragmentLenTotal = MAX_PAYLOAD_SIZE;
				markerBit = 0;
			}
			else
			{
				fragmentLenTotal = totalPayloadSize;
				markerBit = (byte)0x80;
			}
		}
		else
		{
			fragmentLenTotal = totalPayloadSize - fragmentOffset;
			if (fragmentLenTotal > MAX_PAYLOAD_SIZE)
			{
				fragmentLenTotal = MAX_PAYLOAD_SIZE;
				markerBit = 0;
			}
			else markerBit = (byte)0x80;
		}
		
		fragmentLen = fragmentLenTotal;
		int requiredLen = fragmentLenTotal + FUDGE_SIZE;
		if (requiredLen > sourceData.data.length)
		{
			sourceData.data = new byte[fragmentLenTotal + FUDGE_SIZE];
		}

		currTrack = sourceData.isAudio ? audioTrack : videoTrack;

		m_nTotalBytes = 0;
		
	    // Write the RTP header non-H.264 specific information
		byte payloadType = sourceData.isAudio ? (byte) 0x61 : (byte) 0x60;
		PutByte((byte) 0x80);
		PutByte((byte) (payloadType | markerBit));
		PutShort((short) (seqNum[currTrack] & 0xFFFF));		
		int clockRate = sourceData.isAudio ? 1024 : 750*8;
		int timeStamp = 0x4823 + ((samplesSent[currTrack] * clockRate));
		PutInt(timeStamp);
		int ssrc = sourceData.isAudio ? 0x6784 : 0x18CE;
		PutInt(ssrc);
		
		if (sourceData.isAudio)
		{
			PutShort((short) 0x10);			
			short auHeader = 0;
			auHeader |= ((totalPayloadSize  & 0x1FFF) << 3);
			PutShort(auHeader);
			readFully(m_nTotalBytes, fragmentLen);
			m_nTotalBytes += fragmentLen;
			fragmentOffset += fragmentLen;
			if (fragmentOffset >= totalPayloadSize)
			{
				fragmentOffset = 0;
				samplesSent[currTrack]++;
			}
		}
		else
		{
			final int FU_B = 28;		
			final int FRAGMENT_START = 0x80;
			final int FRAGMENT_END = 0x40;
			
			if (fragmentOffset == 0)	// Reading the first set of data from the NAL.
			{
				byte[] nalBytes = new byte[4];
				is.read(nalBytes);				
				int nalLen = ByteUtils.toBEInt(nalBytes);
				nalBytes = new byte[1];
				is.read(nalBytes);
				nalType = nalBytes[0];
								
				if (nalLen > fragmentLenTotal)  // NAL is too large to fit into the packet so we need to fragment
				{													
				    PutByte((byte) ((nalType & 0xE0) | FU_B)); // FU indicator
				    PutByte((byte) ((nalType & 0x1F) | FRAGMENT_START));	// FU header...S=1 flag
					fragmentOffset = fragmentLenTotal;
				    sourceData.setFrameRate(500);
				}				
				else if (nalLen >= fragmentLenTotal-4)
				{						
					PutByte(nalType);
					samplesSent[currTrack]++;
				    sourceData.setFrameRate(31);
				}
				else
				{	// The block holds more than one NAL unit, which is not supported.
					logger.log(Level.INFO, "TLVDataSource ::   ***************************** ERROR! MULTI-NAL BLOCK");
				}
				fragmentLen--;	// The NAL header byte has already been read.
			}
			else
			{					
				if (totalPayloadSize - fragmentOffset > MAX_PAYLOAD_SIZE)
				{	// We're handling the middle fragments for a multi-packet NAL
				    PutByte((byte) ((nalType & 0xE0) | FU_B));	// Fragmentation unit type B bits and FU indicator
					PutByte((byte) (nalType & 0x1F));
					fragmentOffset += fragmentLenTotal;
				}
				else	// We're handling the trailing slice for last fragment of a multi-packet NAL.
				{
				    PutByte((byte) ((nalType & 0xE0) | FU_B));	// Fragmentation unit type B bits and FU indicator
					PutByte((byte) ((nalType & 0x1F) | FRAGMENT_END));	// F.U. E bit set
					fragmentOffset = 0;
					samplesSent[currTrack]++;
				    sourceData.setFrameRate(31);
				}				
			}
			readFully(m_nTotalBytes, fragmentLen);
			m_nTotalBytes += fragmentLen;			
		}

		sourceData.len = m_nTotalBytes;

		// Bump the sequence number
		seqNum[currTrack]++;

		return sourceData;				
	}
	
	/**
	 * Place a 4-byte integer (in network order) into the packet.
	 * 
	 * @param data 4-byte integer
	 */
	int PutInt(int data)
	{
    	int dataLen = 4;
    	if (m_nTotalBytes + dataLen <= sourceData.data.length)
    	{
    	    sourceData.data[m_nTotalBytes++] = (byte) ((data & 0xFF000000) >> 24);
    	    sourceData.data[m_nTotalBytes++] = (byte) ((data & 0x00FF0000) >> 16);
    	    sourceData.data[m_nTotalBytes++] = (byte) ((data & 0x0000FF00) >> 8);
    	    sourceData.data[m_nTotalBytes++] = (byte) ((data & 0x000000FF) >> 0);    	
    	}
	    return dataLen;
	}
	
	/**
	 * Place a 2-byte integer (in network order) into the packet.
	 * 
	 * @param data 2-byte integer
	 */
	int PutShort(short data)
	{
    	int dataLen = 2;
    	if (m_nTotalBytes + dataLen <= sourceData.data.length)
    	{
    	    sourceData.data[m_nTotalBytes++] = (byte) ((data & 0x0000FF00) >> 8);
    	    sourceData.data[m_nTotalBytes++] = (byte) ((data & 0x000000FF) >> 0);
    	}
	    return dataLen;
	}
	
	/**
	 * Place a byte into the packet.
	 * 
	 * @param data byte to write
	 */
	int PutByte(byte data)
	{
    	int dataLen = 1;    	
    	if (m_nTotalBytes + dataLen <= sourceData.data.length)
    	{    	
    	    sourceData.data[m_nTotalBytes++] = (data);
    	}
    	return dataLen;    	
	}
	
	private void readFully(int offset, int len)
		throws Exception
	{
		while (len > 0)
		{
			int n = is.read(sourceData.data, offset, len);
			if (n < 0) throw new java.io.EOFException();
			offset += n;
			len -= n;
		}
	}

	int SetByte(byte data, int offset)
	{
    	int dataLen = 1;    	    	
    	if (sourceData.data != null)
    	{
    	    sourceData.data[offset] = (data);
    	}
    	return dataLen;    	
	}	
	
	public String describe(){
		return "TLV Data Source. Frame rate is: "+sourceData.getFrameRate()+".  Audio enabled="+audioEnabled();
	}
	
	public boolean audioEnabled(){
		return true;
	}
}
