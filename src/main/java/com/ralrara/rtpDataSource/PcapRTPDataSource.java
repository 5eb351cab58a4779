/*
 * Reads a packet capture from the inherited stream and yields one RTP packet per record. init
 * skips the 24-byte global header and must run before getNextData. Each getNextData call reads a
 * 16-byte record header, then the record bytes, into one reused RTPSourceData. Records whose byte
 * 43 equals 201 are skipped.
 */
package com.ralrara.rtpDataSource;

import com.ralrara.android.rtp.RTPSource;
import com.ralrara.android.rtp.RTPSourceData;

import java.io.IOException;

public class PcapRTPDataSource
	extends RTPSource
{

	private byte[] header = new byte[16];
	public int ts_sec;
	public int ts_usec;
	public int incl_len;
	public int orig_len;
	private RTPSourceData sourceData; 
	
	public PcapRTPDataSource()
		throws IOException
	{
		super();
		sourceData = new RTPSourceData(30,4096);
	}
	
	public PcapRTPDataSource(int sec, int usec, int inclLen, int origLen)
	{		
		ts_sec = sec;
		ts_usec = usec;
		incl_len = inclLen;
		orig_len = origLen;
	}
	
	public void readGlobalHeader() throws IOException
	{
		byte[] gheader = new byte[24];
		readFully(gheader,0,gheader.length);
	}
	
	public void readHeader() throws IOException
	{
		// A short count at end of stream throws here, and getNextData turns that into a null
		// result.
		int len = readFully(this.header,0,this.header.length);
				
		if (len != 16) throw new IOException("EOF reached");
		
		ts_sec = toInt(this.header,0);
		ts_usec = toInt(this.header,4);
		incl_len = toInt(this.header,8);
		orig_len = toInt(this.header,12);

		if (incl_len < 0) throw new IOException("Invalid packet length: " + incl_len);
	}
	
	/**
	 * Decodes little-endian: bytes 0x10,0x00,0x00,0x00 give 16; a top byte above 0x7f yields a
	 * negative int, which readHeader rejects for incl_len.
	 */
	int toInt(byte[] b, int offset)
	{
		 long l1, l2, l3, l4;
		 long l;
		  l1 = ((int)b[offset+0]) & 0xff;
		  l2 = ((int)b[offset+1]) & 0xff;
		  l3 = ((int)b[offset+2]) & 0xff;
		  l4 = ((int)b[offset+3]) & 0xff;
         
		 l = l1 +(l2<<8)+(l3<<16)+(l4<<24);
		 
		 return (int)l;
	}
	
	private int readFully(byte[] b, int off, int len) throws IOException
	{
		int n = 0;
		while (n < len)
		{
			// read may return fewer bytes than asked, so loop until len is reached or read returns
			// -1.
			int r = is.read(b, off + n, len - n);
			if (r < 0) break;
			n += r;
		}
		return n;
	}
	
	public RTPSourceData getNextData()
		throws Exception
	{
		RTPSourceData data = null;

		try
		{
			boolean isRTCP;
			boolean isRR;
		  	do
		  	{
		  		sourceData.reset();
		  	  	readHeader();
	        	// The buffer only grows, so len, not data.length, holds this record's size.
	        	if (sourceData.data.length < incl_len) sourceData.data = new byte[incl_len];
	        	sourceData.len = readFully(sourceData.data,0,incl_len);
	        	// Byte 43 follows the 42 header bytes, the second RTP header byte; its low seven
	        	// bits give the payload type.
	        	sourceData.isAudio = (sourceData.data[43]&0x7f) == 0x61;
	        	isRTCP = (sourceData.data[43]&0xff) == 200;
	        	isRR = (sourceData.data[43]&0xff) == 201;
        	} while (isRR);	// Skip RTCP receiver reports
			if (isRTCP) sourceData.isRTCP = true;
	        
	        // Payload starts after the Ethernet, IP and UDP headers
	        sourceData.offset = 42;

	        data = sourceData;
		}
		catch (IOException e) {
			// data is assigned only after a complete record, so end of stream returns null.
			return data;
		}
		return data;
	}

	public void init() throws Exception
	{
		readGlobalHeader();
	}
	
	public String describe(){
		return "Wireshark Packet capture data source.  FrameRate="+sourceData.getFrameRate()+". AudioEnabled="+audioEnabled();
	}
}
