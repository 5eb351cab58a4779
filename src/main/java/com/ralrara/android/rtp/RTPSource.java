/*
 * RTPSource is the base for packet suppliers read by RTPSender. A subclass implements getNextData,
 * and returning null ends the stream. Defaults: init does nothing, shutdown closes the input
 * stream when one was set, the block size is 1400, and the session-description getters return
 * fixed constants.
 */
package com.ralrara.android.rtp;

import java.io.InputStream;

public abstract class RTPSource
{
	protected InputStream is;
	protected int blockSize = 1400;
	
	public void init() throws Exception
	{
		return;
	}
	public abstract RTPSourceData getNextData() throws Exception;
	
	public void shutdown() throws Exception
	{
		if( is != null )
		{
			is.close();
		}
	}

	public String describe()
	{
		return "Override this function to give a description for your data source";
	}
	
	public boolean audioEnabled()
	{
		return true;
	}

	/**
	 * Size of each RTP packet in bytes
	 */
	public int getBlockSize()
	{
		return blockSize;
	}
	
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
	public void setInputStream(InputStream is)
	{
		this.is = is;
	}
	
	public String getSpropParameter()
	{
		return "Z0LADatAoP2AiAAAAwAIAAADAPR4oVU=";
	}
	
	public String getAACConfig()
	{
		return("1410");
	}
	
	public String getAudioSampleRate()
	{
		return "16000/1";
	}
	
	public void setTurboMode( boolean b)
	{}
}
