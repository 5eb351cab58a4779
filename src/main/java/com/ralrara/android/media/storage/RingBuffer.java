/*
 * RingBuffer stores bytes in a fixed array, with readPointer and writePointer as indices and the
 * filled length derived from the two. Each write checks whether it would come within safeBufferLen
 * bytes of the read pointer and records the result in a flag that isBufferFull reports; the bytes
 * are copied either way. roundId grows by the array length at each wrap, so writeData returns a
 * position counted across wraps, which setReadPosition maps back to an index. init allocates once,
 * reset zeroes and rewinds, close drops the array.
 */
package com.ralrara.android.media.storage;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic Class to make a ring buffer. Allow byte level writes.
 * Not thread-safe.
 */
public class RingBuffer
{
	private static Logger logger = Logger.getLogger(RingBuffer.class.getName());  
	/**
	 * Margin of 4000*64 = 256,000 bytes kept between a write's end and the read pointer.
	 */
	private static final int safeBufferLen = 4000*64;
	
	/**
	 * Sum of array lengths passed at each wrap; always a multiple of buffer.length.
	 */
	private int roundId;
	private int readPointer;
	private int writePointer;
	private byte[] buffer;
	private boolean logBufferOverWrite;
	
	/**
	 * Not thread-safe
	 * Given data is written to buffer
	 * @return absPosOfthisMessage in buffer. May roll over to 0 and restart again
	 */
	public int writeData( byte[] data, int offset, int len )
	{
		// Example with a 1,000,000-byte array: after one wrap roundId is 1,000,000, so writing at
		// index 10 returns 1,000,010.
		int msgPos = roundId + writePointer;

		try
		{
			
			// Writer is behind the reader in the array. Example: writePointer 100,000, readPointer
			// 300,000, len 1,000 gives 357,000 > 300,000, so the flag is set.
			if( writePointer < readPointer && writePointer + len + safeBufferLen > readPointer )
			{
				if( !logBufferOverWrite )
				{
					logger.log(Level.SEVERE, "Attempt to overwrite buffer. Ignoring write operation 1");
				}
				
				logBufferOverWrite = true;
			}
			else if( writePointer > readPointer && 
				writePointer + len + safeBufferLen > buffer.length && 
				(writePointer + len - buffer.length + safeBufferLen > readPointer ))
			{
				if( !logBufferOverWrite )
				{
					logger.log(Level.SEVERE, "Attempt to overwrite buffer. Ignoring write operation 2");
				}
				logBufferOverWrite = true;
			}
			else
			{
				// The flag reflects only the most recent write, so one write that keeps the margin
				// clears an earlier overflow.
				logBufferOverWrite = false;
			}

			// Strictly less: a write ending exactly at the array end takes the wrap branch with
			// strip2len 0, leaving writePointer 0 and advancing roundId.
			if( (writePointer + len) < buffer.length )
			{
				System.arraycopy(data, offset, buffer, writePointer, len);
				writePointer += len;
			}
			else
			{
				// Example: length 1,000,000, writePointer 999,000, len 3,000 gives strip1len 1,000
				// and strip2len 2,000, and writePointer ends at 2,000.
				int strip1len = buffer.length - writePointer;
				int strip2len = len - strip1len;
				
				System.arraycopy(data, offset, buffer, writePointer, strip1len);
				roundId += buffer.length;

				System.arraycopy(data, offset + strip1len, buffer, 0, strip2len);
				writePointer = strip2len;
			}
		}
		catch (Exception e)
		{
			// Copy failures are logged and swallowed; msgPos is still returned.
			logger.log(Level.SEVERE,"Exception in writing data to buffer:", e);
		}

		return msgPos;
	}

	/**
	 * reads data and returns length of data read.
	 * Not thread-safe
	 */
	public int readData( byte[] data, int offset, int len )
	{
		int actualLen = 0;
		
		if( getFilledDataLength() <= 0 )
		{
			logger.log(Level.INFO, "No data to read");
		}
		else if( len < (writePointer - readPointer) )
		{
			System.arraycopy(buffer, readPointer, data, offset, len);
			readPointer += len;
			actualLen = len;
		}
		else
		{
			try
			{
				if(writePointer == readPointer)
				{
					logger.log(Level.INFO, "Nothing to read");
					return 0;
				}
				else if( writePointer > readPointer )
				{
					// Contiguous case: copies at most what is buffered, so the return value can be
					// smaller than len.
					if( len < (writePointer - readPointer))
					{
						actualLen = len;
					}
					else
					{
						actualLen = writePointer - readPointer;
					}
					
					System.arraycopy(buffer, readPointer, data, offset, actualLen);
					readPointer += actualLen;					
				}
				else
				{
					// Wrapped case: the tail of the array is read first, then the rest comes from
					// index 0.
					if( len < (buffer.length - readPointer) )
					{
						actualLen = len;
					}
					else
					{
						actualLen = (buffer.length - readPointer);
					}
					
					System.arraycopy(buffer, readPointer, data, offset, actualLen);
					readPointer += actualLen;
					
					if( actualLen < len )
					{
						// wrapped: read the rest from the start of the buffer
						int strip2len;
						if( (len - actualLen) < writePointer )
						{
							strip2len = len - actualLen;
						}
						else
						{
							strip2len = writePointer;
						}
						
						System.arraycopy(buffer, 0, data, offset + actualLen, strip2len);
						actualLen = actualLen + strip2len;
						// Example: length 1,000,000, readPointer 999,500, writePointer 800, len
						// 1,000: 500 bytes from the tail, 500 from the front, readPointer 500,
						// returns 1,000.
						readPointer = strip2len;
					}
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception in reading from buffer:", e);
			}
		}

		return actualLen;
	}
	
	public void init( long inMemMaxSize )
	{
		// Allocates only on the first call; a later call with another size is ignored. The size is
		// cast to int.
		if( buffer == null )
		{
			buffer = new byte[(int)inMemMaxSize];
		}
	}
	
	public void reset()
	{
		if( buffer != null )
		{
			Arrays.fill(buffer, (byte)0);			
		}
		
		readPointer = 0;
		writePointer = 0;
		roundId = 0;
		logBufferOverWrite = false;
	}
	
	public void setReadPosition( int pos )
	{
		// Because roundId is a multiple of the length, a position from writeData maps back to the
		// index it was written at.
		readPointer = pos % buffer.length;
	}

	public int getFilledDataLength()
	{
		if(readPointer <= writePointer )
		{
			return writePointer - readPointer;
		}
		else
		{
			// Example: length 1,000,000, readPointer 999,500, writePointer 800 gives 1,300 bytes.
			return buffer.length + writePointer - readPointer;
		}
	}
	
	public boolean isStarving()
	{
		return (getFilledDataLength() < 1000 );
	}
	
	public boolean isOutOfBuffer()
	{
		return writePointer == readPointer;
	}
	
	public static int getSafeBufferLength()
	{
		return safeBufferLen;
	}
	
	public boolean isBufferFull()
	{
		// Reports whether the last write came within the safety margin, not whether the array is
		// full.
		return logBufferOverWrite;
	}

	public void close()
	{
		// After this, init allocates a fresh array; the pointer-based methods need init again
		// before they can touch the array.
		buffer = null;
		readPointer = 0;
		writePointer = 0;
		roundId = 0;
		System.gc();
	}

}
