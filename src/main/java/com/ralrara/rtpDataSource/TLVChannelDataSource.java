package com.ralrara.rtpDataSource;

import com.ralrara.android.media.channel.RTSPDataChannel;
import com.ralrara.android.rtp.RTPSource;
import com.ralrara.android.rtp.RTPSourceData;
import com.ralrara.android.utils.Base64Coder;
import com.ralrara.android.utils.ByteUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TLVChannelDataSource extends RTPSource 
{
	private static Logger logger = Logger.getLogger(TLVChannelDataSource.class.getName());
	
	private static final int PAD_FIXED_MSG_SIZE_H264 = 1400 ; //must be < MAX_PAYLOAD_SIZE-2*sizeof(uint32_t)
	private static final int TOTAL_VIDEO_PAD_SIZE = 2800;
	
	public static final int defaultBitrateKbps = 300;
	public static final int defaultDurationMs = 10000;
	
	private final int MAX_PAYLOAD_SIZE = 1438;
	
	// number of bytes written to the current packet
	private int m_nTotalBytes;
	
	/* Tip: each unit of this frame rate is a video frame. When fragmentation
	 * is being used, up to 'fragmentationRate' packets will be generated for
	 * sending this frame.
	 */
	private final int turboFrameRate = 160;
	private final int normalFrameRate = 40;
	private final int slowFrameRate = 10;
	private int videoFrameRate = turboFrameRate;
	private final int fragmentationRate = 500;
	
	// sample types
	final private int sampleTypeInvalid = 0;
	final private int sampleTypeAudio = 1;
	final private int sampleTypeMPEG4V = 2;
	final private int sampleTypeH264 = 4;
	final private int sampleTypeH264SPS = 5;
	final private int sampleTypeH264PPS = 6;
	final private int sampleTypeH264Fill = 7; //this is for filling
	final private int sampleTypeVideoConfig = 8;
	final private int sampleTypeAudioConfig = 9;
	final private int sampleTypeMetaDuration = 16;
	
	// tracks
	final private int videoTrack = 0;
	final private int audioTrack = 1;
	
	// data source
	private RTSPDataChannel in;	
	private RTPSourceData sourceData;
	private byte [] tempBytes;
	private byte [] tempShort;
		
	// rtsp time accounting
	private long turboModeEnablePosition = 2000;
	private long turboModeDisablePosition = 5000;
	private long slowModeEnablePosition = 8000;
	private final long senderReportInterval = 2000;
	private long firstSampleTimeStamp  = -1 ;
	
	// audio params
	private static boolean useLATM  = false;
		
	// sample info
	private int sampleType;
	private int sampleLen;
	private long sampleTimestamp;
	private int sampleSeqNum;
	private byte nalType;
	private int currentTrack;
	private byte[] h264SPS;
	private int fragmentOffset;
	private int nalLen;
	private byte[] h264PPS;
	private boolean	fragmentingSample;
	private boolean enableVideoFill;
	private boolean sendingFiller;
	/** Set when getSpropParameter pulled a non-empty packet; the next getNextData returns it. */
	private boolean pulledPacketPending;
	private int fillSamplesToSend;
	private int currentDuration;
	private int videoFrameRateNum ;
	private int videoFrameRateDen ;
	private int videoWidth;
	private int videoHeight;
	private int videoBitrate;
	private int audioSampleRate ;
	private int audioNumChannels;
	private int audioConfig ;
	private long rtspStartTimeMs ;
	
	// playback time accounting
	private int playerPosition;
	
	// sequence nr + stats
	private int seqNum[] ;
	private int expectedSeqNum[] ;
	private int samplesSent[] ;
	private long firstTimestamp[] ;
	private long nextSenderReportTime[] ;
	private long lastSampleTimestamp[];
	private long firstSampleRTCPTimestamp[] ;  
	private long lastSampleRTCPTimestamp[] ;
	private long firstSampleMsSince1900Ms[] ;
	private long msSince1900[] ;
	
	private long rtcpBytesSent[] ;
	private long rtcpPacketsSent[] ;	
	
	private long startingRTPWallclock ;
	
	// fill data	
	// uuid_iso_iec_11578
	byte[] uuid_iso_iec_11578 = {
		(byte)0xdc, (byte)0x45, (byte)0xe9, (byte)0xbd, 
		(byte)0xe6, (byte)0xd9, (byte)0x48, (byte)0xb7,
		(byte)0x96, (byte)0x2c, (byte)0xd8, (byte)0x20,
		(byte)0xd9, (byte)0x23, (byte)0xee, (byte)0xef
	};
	
	public TLVChannelDataSource() throws IOException
	{
		super();
		
		// Per-track arrays are indexed by videoTrack (0) and audioTrack (1).
		seqNum = new int [2];
		expectedSeqNum = new int[2];
		samplesSent = new int[2];
		firstTimestamp = new long[2];
		nextSenderReportTime = new long[2];
		lastSampleTimestamp = new long[2];
		firstSampleRTCPTimestamp = new long[2] ; 
		lastSampleRTCPTimestamp = new long[2] ;
		firstSampleMsSince1900Ms = new long[2] ;
		msSince1900 = new long[2] ;
		
		rtcpBytesSent = new long[2] ;
		rtcpPacketsSent = new long[2] ;	
		
		startingRTPWallclock = 0;
		
		// sample info		
		videoFrameRateNum = 15;
		videoFrameRateDen = 1;
		videoWidth = 256;
		videoHeight = 192;
		audioSampleRate = 16000;
		audioNumChannels = 2;
		audioConfig = 0x1410;		

		for(int i = 0;i<2;i++)//初始化值;
		{
			seqNum[i] = 42;
			expectedSeqNum[i] = 0;
			samplesSent[i] = 0;
			
			firstSampleMsSince1900Ms[i] = 0L;
			msSince1900[i] = firstSampleMsSince1900Ms[i] ;

			rtcpBytesSent[i] = 0;
			rtcpPacketsSent[i] = 0;
		}
		
		in = RTSPDataChannel.getInstance();
		// All packets are built in this 16384-byte buffer, which bounds every sample length.
		sourceData = new RTPSourceData(videoFrameRate,16384);

		this.tempBytes = new byte[4];
		this.tempShort = new byte[2];		
	}
	
	public int GetCurrentDuration()
	{
		// Zero means no duration record has been read yet.
		return currentDuration == 0 ? defaultDurationMs : currentDuration;
	}
	
	public int GetCurrentClipBitrate()
	{
		// advertise the clip bitrate plus 25%
		return videoBitrate == 0 ? defaultBitrateKbps:(int)(videoBitrate * 1.25);
	}
	
	@Override
	public RTPSourceData getNextData()throws Exception
	{
		if (pulledPacketPending)
		{
			pulledPacketPending = false;
			return sourceData;
		}
		
		// check the time and send a sender report, if it's time to
		if (fragmentingSample || checkAndSendSenderReport() == false) {

			if (!fragmentingSample) {
				getSampleTypeAndLength();
			}
		
			// while this is this is parameter set, process parameter set 
			// info and then re-check this again.
			while ( sampleType == sampleTypeH264SPS || 
				    sampleType == sampleTypeH264PPS ||
				    sampleType == sampleTypeVideoConfig ||
				    sampleType == sampleTypeAudioConfig)
			{
				// Parameter sets and config records produce no packet: each one is stored, and the
				// next header is read, so this call still ends with a media packet.
				readMetaSample();
				getSampleTypeAndLength();
			}
	
			if (sampleType == sampleTypeAudio) 
			{
				// audio
				processAudioSample();
				seqNum[audioTrack]++;            
			}
			else if (sampleType == sampleTypeH264)
			{
				// processVideoSample 				
				processVideoSample();
				seqNum[videoTrack]++;
			}
			else if (sampleType == sampleTypeH264Fill)
			{				
				processH264Fill();
				seqNum[videoTrack]++;
			}
			else if (sampleType == sampleTypeMetaDuration)
			{				
				processDuration();
				m_nTotalBytes = 0;
			}
			else
			{
			logger.log(Level.WARNING,"TLVDataSource :: Unknown sample type ("+sampleType+")");
				m_nTotalBytes = 0;
				// now read in all the stale bytes from the data stream			
				while (sampleLen > 0)
				{					
					int chunk = (sampleLen > MAX_PAYLOAD_SIZE) ? MAX_PAYLOAD_SIZE:sampleLen;
					sampleLen-= chunk;
					in.read(sourceData.data, 0, chunk);
					logger.log(Level.WARNING,"TLVDataSource :: read " + chunk + " unknown bytes");
				}				
				
			}
            
			sourceData.isRTCP = false;
		}
		else
		{
			// send out a sender report this time
			sourceData.isRTCP = true;
		}
		
		sourceData.len = m_nTotalBytes;
		sourceData.isAudio = (currentTrack == audioTrack);
		
		return sourceData;		
	}
	
	// this method checks if its time to send another sender report, and sends
	// it if its time
	private boolean checkAndSendSenderReport()
	{
		boolean retval = false;
		long nowMs = System.currentTimeMillis();
		boolean sentAudioReport = false;
		boolean sentVideoReport = false;
		
		// alternate audio and video
		if ( ((nextSenderReportTime[audioTrack] <= nowMs) && (samplesSent[audioTrack] != 0)) )
		{
			generateSenderReport(audioTrack);			
			sentAudioReport = true;
		}
		else if ( ((nextSenderReportTime[videoTrack] <= nowMs) && (samplesSent[videoTrack] != 0 )) )
		{
			generateSenderReport(videoTrack);
			sentVideoReport = true;			
		}
		
		if (sentAudioReport || sentVideoReport) 
		{
			retval = true;
		}
		
		return retval;
	}
	
	private void generateSenderReport(int track)
	{
		currentTrack = track;
		
		// prepare the rtp header
		m_nTotalBytes = 0;
		// Version 2, packet type 200 (sender report). The report is 28 bytes, so the length field
		// is 28/4 - 1 = 6.
		PutByte(0x80);
		PutByte(200);
		PutShort(6); // length = 6 words (3 64-bit words total)
		PutInt(getTrackSSRC(currentTrack));
		// put in wallclock
		
		// With LATM, pull the reported wallclock back by a fixed amount
		// per sample sent on this track.
		if(useLATM && track == videoTrack)
		{
			float fudgePerSample = 1;
			long fudge = (long)(samplesSent[track]*fudgePerSample);
			msSince1900[track] -= fudge;
		}
		// NTP seconds and fraction. With 250 ms the fraction is 2^32*250/1000 = 1,073,741,824. The
		// int casts keep the low 32 bits, which matches the unsigned wire fields.
		int ntpSeconds = (int)(msSince1900[track] / 1000L); // seconds
		int ntpFraction = (int)(4294967296L * (msSince1900[track] % 1000L) / 1000L); // ms
		PutInt(ntpSeconds);
		PutInt(ntpFraction);
		PutInt((int)lastSampleTimestamp[track]);  		
		
		PutInt(seqNum[track] - getInitialSeqNum(track));  // num packets
		PutInt((int)~0L &((int)(rtcpBytesSent[track]))); // num bytes
		
		// add debug info		
		long rtspElapsedTime = (System.currentTimeMillis() - rtspStartTimeMs);
		long networkDrift = lastSampleRTCPTimestamp[track] - firstTimestamp[track] - (long)playerPosition;
		// Bytes*8 per millisecond is kbit/s. For example, 300,000 bytes in 8000 ms gives 300.
		int bandwidth = (int)((rtspElapsedTime != 0) ? ((8*rtcpBytesSent[track])/rtspElapsedTime) : 0);
		logger.log(Level.INFO,"TLVDataSource :\t"
			+"\tRTCP Sender report: " 
			+"track = " + ((track == videoTrack) ? "video" : "audio") 
			+" track packets = " + rtcpPacketsSent[track] 
			+" track bytes = " + rtcpBytesSent[track] 
			+" track b/w = " + bandwidth 
			+" drift: "+ (float)(networkDrift/1000.0) 
			+ ((networkDrift >= 0) ? " ahead" : " behind"));
		
		logger.log(Level.INFO,"TLVDataSource :\t"
			+"\tRTCP Sender report:  "  
			+"total packets = " + (rtcpPacketsSent[audioTrack]+rtcpPacketsSent[videoTrack]) 
			+" total bytes = " + (rtcpBytesSent[audioTrack]+rtcpBytesSent[videoTrack]));
		
		nextSenderReportTime[track] = System.currentTimeMillis() + senderReportInterval;
		
		
		String hexDump = "";
		
		for ( int i = 0; i < 24; i++ )
		{
			hexDump += Integer.toHexString(0xFF&(int)sourceData.data[i]) + ",";
		}	
		logger.log(Level.INFO,"TLVDataSource :: created RTCP sender report : " + hexDump 
				+ " lastTs = " + lastSampleRTCPTimestamp[track]);
	}
	
	public void getSampleTypeAndLength()throws Exception
	{
		// Filler packets are synthesized and read nothing from the stream.
		if (sendingFiller) 
		{
			sampleType = sampleTypeH264Fill;
			sampleLen = PAD_FIXED_MSG_SIZE_H264;
		} 
		else 
		{
			// first read the module #
			sampleType = (byte)in.read();
			
			if (sampleType != sampleTypeAudio) 
			{
				currentTrack = videoTrack;
			}
			else 
			{
				currentTrack = audioTrack;
			}
			
			in.read(tempShort);
			sampleSeqNum = ByteUtils.toBEUShort(tempShort);
			// read in the timestamp
			in.read(tempBytes);			
			sampleTimestamp = ByteUtils.toBEUInt(tempBytes);
			// -1 marks that no header has been read yet, so this holds the first header's
			// timestamp.
			if(firstSampleTimeStamp == -1)
				firstSampleTimeStamp = sampleTimestamp; 
			
			// read in the length of the module
			in.read(tempBytes);
			sampleLen = ByteUtils.toBEInt(tempBytes);	
		}
	}

    public void processDuration() throws Exception 
    {
    	// Reads exactly 8 bytes, duration in ms then an ignored field, regardless of sampleLen.
    	in.read(tempBytes);
    	currentDuration = ByteUtils.toBEInt(tempBytes);
    	in.read(tempBytes);// skip the next field
        logger.log(Level.INFO,"TLVDataSource ::   Video Clip duration is " + 
                (currentDuration / 1000) + "." + (currentDuration % 1000) + " seconds");
    }
	
	public void readMetaSample() throws Exception {
	    m_nTotalBytes = 0;
	    if (sampleType == sampleTypeH264SPS)
	    {
	            // read in the parameter set and store for later processing
	    	checkLength(sampleLen, 0);
	    	this.h264SPS = new byte[sampleLen];
	        in.read(this.h264SPS , 0, sampleLen);
	    }
	    else if (sampleType == sampleTypeH264PPS)
	    {
	        checkLength(sampleLen, 0);
	        this.h264PPS = new byte[sampleLen];
	    	in.read(this.h264PPS, 0, sampleLen);
	    }
	    else if (sampleType == sampleTypeVideoConfig)
	    {
	        // read in video config info
	    	this.videoFrameRateNum = (int)GetUInt32FromStream();
	    	this.videoFrameRateDen = (int)GetUInt32FromStream();
	    	
	    	this.videoWidth = GetUInt16FromStream();
	        this.videoHeight = GetUInt16FromStream();
	        this.videoBitrate = GetUInt16FromStream();

	        logger.log(Level.INFO,"TLVDataSource ::   Video frame rate is " +
	        		((float)videoFrameRateNum / videoFrameRateDen));
	        logger.log(Level.INFO,"TLVDataSource ::   Video resolution is " +
	        		this.videoWidth + "x" + this.videoHeight);
	        logger.log(Level.INFO,"TLVDataSource ::   Video bitrate is " +
	        		this.videoBitrate);
	    }
	    else if (sampleType == sampleTypeAudioConfig) 
	    {
	        // read in audio config info
	    	audioSampleRate = (int)GetUInt32FromStream();
            audioConfig = GetUInt16FromStream();
            audioNumChannels = (byte)in.read();

	        logger.log(Level.INFO,"TLVDataSource ::   Audio configuration is " + 
	        		audioSampleRate + "Khz " + ((audioNumChannels == 1) ? "mono" : "stereo"));
	    }
	    else 
	    {
	        throw new Exception("Error processing meta data. Invalid type" + sampleType);
	    }
	}
	
	public void processAudioSample() throws Exception
	{
		// m_nTotalBytes is equal to total bytes written after this function is actually called
		// m_nTotalBytes will be 0 when copying the buffer.
		generateRTPHeader(currentTrack, true);
		
		// done w/ the rtp header
		if(useLATM)
		{
			// Write the PayLoad Length
 			int remainingLen = sampleLen;
			do
			{
				if(remainingLen>254)
				{
					remainingLen = remainingLen - 255;
					PutByte(255);
				}
				else
				{
					PutByte(remainingLen);
					remainingLen = -1;
				}
	    	}while(remainingLen>=0);
		}
		else
		{
			// In this case, we will received ADTS frames
			// We need to packetize accordingly. ADTS header allows 2^13 len
			// fields.
			PutShort(0x0010);
			PutShort((sampleLen & 0x1fff)<<3);
		}

		checkLength(sampleLen, m_nTotalBytes);
		in.read(sourceData.data, m_nTotalBytes, sampleLen);
		m_nTotalBytes += sampleLen;

		// audio sample can be less than MAX_RTP_PAYLOAD_SIZE
		// so only marker bit is set.

		CheckSampleSeqNum();

		samplesSent[currentTrack]++;
		// Byte counts include payload only, not RTP headers.
		rtcpBytesSent[currentTrack] += sampleLen;
		rtcpPacketsSent[currentTrack] += 1;
		sampleType = sampleTypeInvalid;
	}
	
	// Sends a whole NAL, or one FU-A fragment of it; the marker bit is set
	// on the packet that completes the sample.
	public void processVideoSample() throws Exception 
	{
		if (!fragmentingSample) 
		{
			stripNALs();
	    }
	
	    // Worked FU-A split of a 3000-byte NAL, header byte included: 1437 bytes with the start
	    // bit, then 1438 bytes, then 124 bytes with the end bit and marker. That is 2999 bytes
	    // plus the header byte.
	    int fragmentLen = sampleLen;
	
	    fragmentLen -= fragmentOffset;
	
	    boolean needsFragmentation = false;
	    if (fragmentLen > MAX_PAYLOAD_SIZE) 
	    {
			fragmentLen = MAX_PAYLOAD_SIZE;
			needsFragmentation = true;
	    }
		
		// The marker is set only on the packet that completes the NAL: either a whole NAL or the
		// last fragment.
		generateRTPHeader(currentTrack, !needsFragmentation);		
	
	    // done w/ the rtp header
	
	    if (!fragmentingSample)
	    {   
	    	CheckSampleSeqNum();
	        // first get the h264 nal header
	        nalType = (byte)in.read();
	
	    	if ( needsFragmentation )
	        {
	            // indicate FU-A packet
	            PutByte((byte)((nalType & 0x60) | 0x1C)); // FU indicator
				PutByte((byte)((nalType & 0x1F) | 0x80)); // FU header = start
				fragmentOffset = fragmentLen;
	            // Fragments go out at fragmentationRate until the last one restores
	            // videoFrameRate.
	            sourceData.setFrameRate(fragmentationRate);
	        }
	        else
	        {
	            // whole NAL unit in one packet
	        	PutByte((byte)(nalType & 0x7F)); // NAL header
	            // Stats are counted once per sample, on the packet that completes it, and use the
	            // full NAL length.
	            samplesSent[currentTrack]++;
	            rtcpBytesSent[currentTrack] += sampleLen;
	            rtcpPacketsSent[currentTrack] += 1;
	            sampleType = sampleTypeInvalid;
	            // we want to send a video filler only after completing a sample
	            sendingFiller = enableVideoFill;
	            sourceData.setFrameRate(videoFrameRate);
	        }
	        
	        fragmentLen--; // for the type
	    }
	    else
	    {
	        // continue fragmenting current NAL
	        if (needsFragmentation) 
	        {
	        	PutByte((byte)((nalType & 0x60) | 0x1C)); // FU indicator
	            PutByte((byte)(nalType & 0x1F)); // FU header
	            fragmentOffset += fragmentLen;
	        } 
	        else 
	        {            
	            // last fragment, set the end bit
	        	PutByte((byte)((nalType & 0x60) | 0x1C)); // FU indicator
	        	PutByte((byte)((nalType & 0x1F) | 0x40)); // FU header
	            fragmentOffset = 0;
	            // update stats
	            samplesSent[currentTrack]++;
	            rtcpBytesSent[currentTrack] += sampleLen;
	            rtcpPacketsSent[currentTrack] += 1;
	            sampleType = sampleTypeInvalid;
	            sendingFiller = enableVideoFill;
	            sourceData.setFrameRate(videoFrameRate);
	        }
	    }
	
	    fragmentingSample = (fragmentOffset != 0);
	
	    // read fragmentLen bytes out of the stream
		checkLength(fragmentLen, m_nTotalBytes);
		in.read(sourceData.data, m_nTotalBytes, fragmentLen);	
		m_nTotalBytes += fragmentLen;
	    // after a completed sample, the filler packets follow
	    if (sendingFiller) 
	    {
	        // Two fill packets follow each completed video sample when video fill is enabled.
	        fillSamplesToSend = 2;
	        sourceData.setFrameRate(fragmentationRate);
	    }
	}

	private void checkLength(int len, int offset) throws IOException
	{
		// Rejects negative values and any length that does not fit in the packet buffer from
		// offset onward.
		if (len < 0 || offset < 0 || len > sourceData.data.length - offset)
			throw new IOException("TLVDataSource :: invalid sample length " + len);
	}

	private void CheckSampleSeqNum()
	{

	    // On a mismatch the expected number resyncs to the received one, so only the first gap is
	    // logged. The counter wraps from 65535 to 0.
	    if ( sampleSeqNum != expectedSeqNum[currentTrack] )
	    {
	    	logger.log(Level.SEVERE,"TLVDataSource ::   sequence # mismatch on track " + currentTrack +
	    			"Exp " + expectedSeqNum[currentTrack] + " got " + sampleSeqNum);

	    	expectedSeqNum[currentTrack] = sampleSeqNum;
	    }

	    expectedSeqNum[currentTrack]++;

	    if ( expectedSeqNum[currentTrack] > 65535 )
	    	expectedSeqNum[currentTrack] = 0;
	}
	
	public void GenerateH264Fill(byte [] buf, int indexIn, int messageSize)
	{
		int index = indexIn;
		for ( int i = indexIn; i < indexIn + messageSize; i++)
			buf[i] = 0;
		
		// The length prefix excludes its own 4 bytes.
		index = htonl(messageSize-4, buf, index);
		buf[index++] = 0x06; //SEI
		buf[index++] = 0x05; //userdataunreg
		//add a trailing byte to indicate message length
		int bytesLeft = messageSize-8;	//will need one for trailing byte	
		int tempBytesLeft = bytesLeft;

		while (tempBytesLeft > 0xFF) 
		{
			buf[index++] = (byte)0xFF;
			bytesLeft--;
			tempBytesLeft-=0x100;
		}
		buf[index++] = (byte)tempBytesLeft;
		System.arraycopy(uuid_iso_iec_11578, 0, buf, index, uuid_iso_iec_11578.length);
		index += bytesLeft;
		buf[index++] = (byte)0x80;
		m_nTotalBytes = index;
	}
	
	public void processH264Fill() throws Exception 
	{              
		generateRTPHeader(currentTrack, true);
		GenerateH264Fill(sourceData.data, m_nTotalBytes, PAD_FIXED_MSG_SIZE_H264);
		fillSamplesToSend--;
		
		if (fillSamplesToSend == 0) 
		{
			sendingFiller = false;
			sourceData.setFrameRate(videoFrameRate);
		}
	}
	
	public void stripNALs() throws Exception
	{
		// A sample holds 4-byte length-prefixed NALs. Every NAL except the last is read into the
		// packet buffer and dropped. The last one stays in the stream, and sampleLen ends as its
		// length. Example: a 100-byte sample with NALs of 20 and 72 bytes gives 96, then skip 20
		// and get 76, then 72 >= 72 ends with sampleLen 72.
		boolean done = false;

		if (fragmentingSample == false)
		{
			while (!done) 
			{
				in.read(tempBytes);
				nalLen = ByteUtils.toBEInt(tempBytes);
				// skip NALs until the last one of the sample
				done = (nalLen >= (sampleLen -= 4));
				
				if (!done)
				{
					checkLength(nalLen, 0);
					in.read(this.sourceData.data,0,nalLen);
					sampleLen -= nalLen;
				}
			}
		}
	}

	public void generateRTPHeader(int track, boolean marker) throws Exception
	{
		m_nTotalBytes = 0;
				
		PutByte(0x80);
		PutByte((marker?0x80:0) | getPayloadType(track));
		PutShort(seqNum[currentTrack] & 0xFFFF);
		if (this.rtspStartTimeMs == 0) {this.rtspStartTimeMs = System.currentTimeMillis();}
		if (this.startingRTPWallclock == 0) {this.startingRTPWallclock = getRTPWallclock();}
		
		int NumPktsSent = samplesSent[currentTrack];
		
		// Expression example: the defaults of 15/1 give 6000 ticks per frame at 90 kHz.
		int streamRate = (currentTrack==audioTrack)?1024:90000 * videoFrameRateDen / videoFrameRateNum;
		
		int rtpTimestamp =  (int)getInitialTimestamp(currentTrack) + NumPktsSent * streamRate;

		// the rtp timestamp is derived from the sample's media timestamp
		long mediaRtpTimestamp;
		long mStreamTimestampOffset;
				
		// getInitialTimestamp records firstTimestamp on a track's first sample. It has to run
		// before the offset below subtracts firstTimestamp.
		mediaRtpTimestamp = getInitialTimestamp(currentTrack);
		mStreamTimestampOffset = 0;

		if(NumPktsSent > 0 && currentTrack != audioTrack)
		{
		}
				
		// Media milliseconds are converted to the clock rate. Video 40 ms after the first sample
		// gives 18467 + 40*90 = 22067. Audio at 16000 Hz gives 18467 + 640 = 19107.
		if(currentTrack == audioTrack)
			mediaRtpTimestamp += ((sampleTimestamp - this.firstTimestamp[currentTrack] + mStreamTimestampOffset)*audioSampleRate)/1000;
		else
			mediaRtpTimestamp += ((sampleTimestamp - this.firstTimestamp[currentTrack] + mStreamTimestampOffset)*90);
				
		this.lastSampleRTCPTimestamp[currentTrack] = (int)sampleTimestamp;
		this.lastSampleTimestamp[currentTrack] = (int)mediaRtpTimestamp;
		
		// Zero means unset. On a track's first packet, its NTP time is anchored to the wallclock
		// captured at the first header of either track.
		if (this.firstSampleMsSince1900Ms[track] == 0)
		{
			this.firstSampleMsSince1900Ms[track] = this.startingRTPWallclock;
			this.firstSampleRTCPTimestamp[track] = lastSampleRTCPTimestamp[track];
		}
			
		// The sender-report NTP time advances with media time, not with real time, so both tracks
		// map to one common clock.
		this.msSince1900[track] = this.firstSampleMsSince1900Ms[track] + 
		(this.lastSampleRTCPTimestamp[track] - this.firstSampleRTCPTimestamp[track]);	
			
		PutInt((int)(~0L &mediaRtpTimestamp));

		PutInt(getTrackSSRC(currentTrack));          // SSRC
	}

	public byte getPayloadType(int track)
	{
		// Dynamic payload types, one per track.
		return (track == videoTrack) ? (byte)98 : (byte)99;
	}
	
	public int getInitialSeqNum(int track)
	{
		return 42;
	}
	
	public long getInitialTimestamp(int track)
	{		
		long timeAdvancedInSeconds = 0;
		long videoRTPTimeAdvance = 90000L * timeAdvancedInSeconds;
		long audioRTPTimeAdvance = 16000L * timeAdvancedInSeconds;
		
		long fudge;

		if (track == audioTrack)
		{
			fudge = audioRTPTimeAdvance;
		}
		else	
			fudge = videoRTPTimeAdvance;

		if (this.samplesSent[currentTrack] == 0) fudge = 0;

		if (this.samplesSent[currentTrack] == 0)
			this.firstTimestamp[currentTrack] = this.sampleTimestamp;

		return  fudge + 18467  ;
	}
	
	public int getTrackSSRC(int track) {
		return (track == videoTrack) ? 6334 : 26500;
	}
	
	@Override
	public void shutdown() throws Exception {
		if ( this.in != null )
			this.in.close();		
	}
	
	/**
	 * The Put methods advance m_nTotalBytes only when the value fits in the buffer, but always
	 * return the nominal size.
	 */
	int PutInt(int data)
	{
		// store the bytes in network order
		int dataLen = 4;
		
		if ((m_nTotalBytes+dataLen) <= sourceData.data.length ) {
			sourceData.data[m_nTotalBytes++] =(byte)( (0xFF000000&data) >> 24);
			sourceData.data[m_nTotalBytes++] =(byte)( (0x00FF0000&data) >> 16);
			sourceData.data[m_nTotalBytes++] =(byte)( (0x0000FF00&data) >> 8);
			sourceData.data[m_nTotalBytes++] =(byte)( (0x000000FF&data) >> 0);
		}
			
		return dataLen;
	}
	
	// writes into the source data buffer in network order
	int htonl(int data, byte [] buf, int index) {
		sourceData.data[index++] =(byte)( (0xFF000000&data) >> 24);
		sourceData.data[index++] =(byte)( (0x00FF0000&data) >> 16);
		sourceData.data[index++] =(byte)( (0x0000FF00&data) >> 8);
		sourceData.data[index++] =(byte)( (0x000000FF&data) >> 0);
		return index;
	}
	
	int PutShort(int data)
	{
		return PutShort((short) data);
	}
	
	int PutShort(short data)
	{
		// store the bytes in network order
		int dataLen = 2;
		
		if ( (this.m_nTotalBytes+dataLen) <= this.sourceData.data.length)
		{
			sourceData.data[m_nTotalBytes++] = (byte)((0xFF00 & data) >> 8);
			sourceData.data[m_nTotalBytes++] = (byte)((0x00FF & data) >> 0);			
		}
		return dataLen;
	}
	
	int PutByte(int data)
	{
		return PutByte((byte) data);
	}
	
	int PutByte(byte data)
	{
		int dataLen = 1;
		if ((m_nTotalBytes+dataLen) <= sourceData.data.length ) 
		{
			this.sourceData.data[m_nTotalBytes++] = data;	
		}
		return dataLen;
	}		
	
	int SetByte(byte data, int offset)
	{
		int dataLen = 1;
		if (this.sourceData.data != null)
			this.sourceData.data[offset] = data;
		return dataLen;
	}
	
	public int GetInt32FromStream() throws Exception
	{
		in.read(tempBytes);
		return ByteUtils.toBEInt(tempBytes);
	}
	
	public long GetUInt32FromStream() throws Exception
	{
		in.read(tempBytes);
		return ByteUtils.toBEUInt(tempBytes);
	}
	
	public int GetUInt16FromStream() throws Exception
	{
		in.read(tempShort);
		return ByteUtils.toBEUShort(tempShort);
	}	
	
	@Override
	public String describe() 
	{
		return "TLV Data Source. Frame rate is: " + sourceData.getFrameRate() + ".  Audio enabled=" + audioEnabled();
	}

	@Override
	public boolean audioEnabled() 
	{
		return true;
	}
	
	private long getRTPWallclock()
	{
		//We need  time since  jan/1/1900. The conversion for java is messy
		//create a calendar with ms since 1970
	    TimeZone timeZone = TimeZone.getTimeZone("UTC");
	    Calendar cal = Calendar.getInstance(timeZone);
	    long msSince1970 = cal.getTimeInMillis();

	    cal.clear();
	    //set the date to 1/1/1900
	    cal.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
	    long msFrom1900to1970 = cal.getTimeInMillis();
	    //subtract the different to get ms since 1900
	    return msSince1970 - msFrom1900to1970;
	}

	@Override
	public String getSpropParameter() 
	{
		String result = null;
		byte[] charResult;
		// When no SPS has been seen yet, one packet is pulled so that any leading parameter-set
		// records are read; a pulled packet that is not empty is kept for the sender's next
		// getNextData. If there is still no SPS, the encode throws and null is returned.
		if (this.h264SPS == null)
		{
			try 
			{
				this.getNextData();
				pulledPacketPending = (sourceData.len > 0);
				logger.log(Level.INFO,"TLVDataSource :\t\th264SPS = " + this.h264SPS );
			} 
			catch (Exception e) 
			{
				logger.log(Level.INFO,"TLVDataSource :\t\texception 1 : h264SPS = " + this.h264SPS + e);
				return null;
			}
		}

		try 
		{
			charResult = Base64Coder.encode(this.h264SPS,this.h264SPS.length);
			result = new String(charResult,0,charResult.length,"UTF-8");
			logger.log(Level.INFO,"TLVDataSource :\t\tresult = " + result );
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO,"TLVDataSource :\t\texception 2 : h264SPS = " + this.h264SPS + e );
			result = null;
		}

	    return result;
	}

	@Override
	public String getAACConfig() 
	{
		String aacConfig;
		if ( useLATM == true)
		{
			// LATM builds a StreamMuxConfig with audioConfig shifted in at bit 17. Otherwise the
			// hex of the config is returned, which gives "1410" for the default.
			long latmConfig = 0x400000003FC0L;
			aacConfig = Long.toHexString(latmConfig | (audioConfig<<17));
		}
		else
		{
			aacConfig = Integer.toHexString(audioConfig);
		}
		logger.log(Level.INFO,"TLVDataSource :\t\tAACConfig is " + aacConfig);
		return aacConfig;
	}
	
	@Override
	public String getAudioSampleRate() 
	{
		// The default gives "16000/2".
		String rateAndChannels = audioSampleRate +  "/" + audioNumChannels;
		logger.log(Level.INFO,"TLVDataSource :\t\tAudioSampleRate is " + rateAndChannels);
		return rateAndChannels;
	}
	
	@Override
	public void setTurboMode(boolean enabled)
	{
		if (enabled) 
		{
			videoFrameRate = turboFrameRate;
		} 
		else 
		{
			videoFrameRate = normalFrameRate;
		}
		logger.log(Level.INFO,"TLVDataSource :\t\tturbo mode is " + (enabled?"on":"off"));
	}

	public void setSlowMode(boolean enabled)
	{
		if (enabled) 
		{
			videoFrameRate = slowFrameRate;
		}
		else 
		{
			videoFrameRate = normalFrameRate;
		}
		logger.log(Level.INFO,"TLVDataSource :\t\tslow mode is " + (enabled?"on":"off"));
	}

	public void setPlayPosition(int pos) 
	{
		playerPosition = pos;
			
		// adjust the send rate depending on how far the stream is ahead of the player
		long videoRTSPPosition = lastSampleRTCPTimestamp[videoTrack] - firstTimestamp[videoTrack] - (long)playerPosition;
		long audioRTSPPosition = lastSampleRTCPTimestamp[audioTrack] - firstTimestamp[audioTrack] - (long)playerPosition;
		long RTSPPosition;
		
		// The lead is media time sent minus the player position, taking the larger of the two
		// tracks. Below 2000 ms turbo is used, above 8000 ms slow, and above 5000 ms normal.
		// Between 2000 and 5000 ms the current rate is kept, as hysteresis.
		if (videoRTSPPosition > audioRTSPPosition)
			RTSPPosition = videoRTSPPosition;
		else
			RTSPPosition = audioRTSPPosition;
		
        if (RTSPPosition < turboModeEnablePosition) 
        {
            if (videoFrameRate != turboFrameRate) 
            {
                setTurboMode(true);
            }
        } 
        else if (RTSPPosition > slowModeEnablePosition) 
        {
            if (videoFrameRate != slowFrameRate) 
            {
                setSlowMode(true);
            }
        } 
        else if (RTSPPosition > turboModeDisablePosition) 
        {
            if (videoFrameRate != normalFrameRate) 
            {
                setTurboMode(false);
            }
        }
	}
	
	public long getBufferedMediaDuration() {
		// Media ms between the first and the latest header read.
		return this.sampleTimestamp - firstSampleTimeStamp;
	}
	
	public static void setUseLATM( boolean value) {
		useLATM = value;
	}
	
	public static boolean getUseLATM() {
		return useLATM;
	}
}
