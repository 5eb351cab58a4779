/*
 * RTPSourceData is a reusable record for one packet. The payload runs from offset up to len, which
 * RTPSender treats as an end index rather than a count. The two flags choose the audio or video
 * port and RTP or RTCP, and frameRate sets the sender's pacing.
 */
package com.ralrara.android.rtp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RTPSourceData
{
	private static Logger logger = Logger.getLogger(RTPSourceData.class.getName());
	
	public boolean isRTCP;
	public int len;
	public int offset;
    public boolean isAudio;
    /**
     * The constructor always overwrites this initial value.
     */
    private int frameRate =31;
	public byte[] data;
	
	public void reset()
	{
		isRTCP = false;
		len = 0;
		offset = 0;
		isAudio = false;
	}
	
	public RTPSourceData(int frameRate, int bufferSize)
	{
		this.frameRate = frameRate;
		data = new byte[bufferSize];
	}
	
	public int getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(int frameRate)
	{
		// Logs only on an actual change.
		if( this.frameRate != frameRate )
		{
			int old = this.frameRate;
			this.frameRate = frameRate;
			
			logger.log(Level.FINE,"Framerate changed from " + old + " to " + this.frameRate);
		}
	}
}
