/*
 * RTSPDataChannel is one shared byte pipe between a producer thread and a consumer thread, backed
 * by a RingBuffer of 1,000,000 bytes. A reader asks for an exact byte count, and
 * checkDataAvailability parks it on readLock until write sees that many bytes buffered. A writer
 * can be parked on writeLock by blockForWrite, and a later read frees it once fewer than 500000
 * bytes remain. isStreamOpen starts false, so reset must run before any read or write; close
 * clears it and wakes both sides.
 */
package com.ralrara.android.media.channel;

import com.ralrara.android.media.storage.RingBuffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTSPDataChannel
{
	private static Logger logger = Logger.getLogger(RTSPDataChannel.class.getName());  
	private Object readLock = new Object();
	private Object writeLock = new Object();
	
	private boolean isWaitingForRead;
	private boolean isWaitingForWrite;
	private boolean isStreamOpen = false;
	
	/**
	 * Byte count the current blocked reader needs; write compares the filled length against it
	 * before notifying.
	 */
	private int readTarget;
	private static final long RING_BUFFER_SIZE = 1000 * 1000;
	
	private static RTSPDataChannel instance;
	private RingBuffer ringBuffer;
	/**
	 * Scratch array reused by read(), so concurrent single-byte reads share it.
	 */
	byte[] singleByteBuffer = new byte[1]; 

	public static RTSPDataChannel getInstance()
	{
		if( instance == null )
		{
			instance = new RTSPDataChannel();
		}
		
		return instance;
	}
	
	private RTSPDataChannel()
	{
		ringBuffer = new RingBuffer();
		ringBuffer.init(RING_BUFFER_SIZE);
	}
	
	public void write( byte[] data ) throws IOException
	{
		if( !isStreamOpen )
		{
			throw new IOException("Stream is closed.");
		}
		
		if( isWaitingForWrite )
		{
			synchronized(writeLock)
			{
				try
				{
					// Checked again under the lock because the releasing read clears the flag
					// while holding writeLock, so a release that came first doesn't leave this
					// writer waiting.
					if( isWaitingForWrite )
						writeLock.wait();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		// RingBuffer copies the bytes even when they come within its safety margin of the read
		// pointer; it only sets the flag that isChannelOverFlow reports.
		ringBuffer.writeData(data, 0, data.length);
		
		// The reader is woken once at least readTarget bytes are buffered.
		if( isWaitingForRead && ringBuffer.getFilledDataLength() >= readTarget )
		{
			logger.log(Level.SEVERE, "Notifying since data available");
			synchronized(readLock)
			{
				readLock.notifyAll();
				// Cleared so later writes don't notify again until another reader starts waiting.
				isWaitingForRead = false;
			}
		}
	}
	
	/**
	 * Either blocks until length bytes are buffered or throws, so readData then has the full
	 * amount to copy.
	 */
	public void read( byte[] data, int offset, int length ) throws IOException
	{
		checkDataAvailability(length);
		ringBuffer.readData(data, offset, length);
	}
	
	public void read( byte[] data ) throws IOException
	{
		read( data, 0, data.length );		
	}

	public int read( ) throws IOException
	{
		read( singleByteBuffer, 0, 1 );
		// The byte is returned sign-extended, so values run from -128 to 127 and no value marks
		// end of stream.
		return singleByteBuffer[0];		
	}

	private void checkDataAvailability(int length) throws IOException
	{
		if( isStreamOpen == false )
		{
			throw new IOException("Stream is closed.");
		}
		
		readTarget = length;

		if( readTarget > ringBuffer.getFilledDataLength() )
		{
			synchronized(readLock)
			{
				isWaitingForRead = true;
				logger.log(Level.SEVERE,"Trying to read more than available: length="+length+" : Available=" + getAvailableDataLength());
				try
				{
					// Re-checked under readLock so a reader doesn't wait if a write already
					// reached the target.
					if( readTarget > ringBuffer.getFilledDataLength() )
						readLock.wait();
				
					// close() also notifies readLock, so a woken reader checks here whether it was
					// woken by closing rather than by data.
					if( isStreamOpen == false )
					{
						throw new IOException("Stream is closed.");
					}
					
				} catch (InterruptedException e)
				{
					// Restores the interrupt status before converting to an IOException so callers
					// can still see it.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for data.");
				}
			}
		}
		else
		{
			// unblock the writer once the buffer has drained below half
			if( isWaitingForWrite && ringBuffer.getFilledDataLength() < 500000L )
			{
				logger.log(Level.WARNING, "Going to unblock writing to channel");
				synchronized(writeLock)
				{
					isWaitingForWrite = false;
					writeLock.notifyAll();
				}
			}
		}
	}
	
	public int getAvailableDataLength()
	{
		return ringBuffer.getFilledDataLength();
	}
	
	public void close()
	{
		// The 20 ms sleep happens while readLock is held, so a woken reader can't leave its wait,
		// and throw, until the sleep ends.
		synchronized(readLock)
		{
			isStreamOpen = false;
			readLock.notifyAll();
			try	{ Thread.sleep(20); } catch (InterruptedException e)	{}
		}

		synchronized(writeLock)
		{
			writeLock.notifyAll();			
		}
	}

	public void reset()
	{
		// isWaitingForRead and readTarget are left unchanged here.
		ringBuffer.reset();
		isStreamOpen = true;
		isWaitingForWrite = false;
	}

	public boolean isChannelOverFlow()
	{
		return ringBuffer.isBufferFull();
	}
	
	public long getSafeBufferLength()
	{
		// With the constants shown: 1,000,000 - 256,000 = 744,000 bytes.
		return RING_BUFFER_SIZE - RingBuffer.getSafeBufferLength();
	}

	/**
	 * Parks the calling thread until a read finds fewer than 500000 bytes buffered or close()
	 * notifies; meanwhile write() calls also wait because the flag is set.
	 */
	public void blockForWrite()
	{
		synchronized(writeLock)
		{
			isWaitingForWrite = true;			
			logger.log(Level.WARNING, "Going to block writing to channel");
			try
			{
				writeLock.wait();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean isBlockedForWrite()
	{
		return isWaitingForWrite;
	}
}
