/*
 * RTPSender runs a loop on its own thread that takes RTPSourceData records from an RTPSource and
 * sends each one by UDP to the address of the given TCP socket. Media records go to the client's
 * video or audio port through mediaUDPSocket; RTCP records go to that port plus one through
 * mediaRTCPSocket. After each record the thread sleeps 1000/frameRate ms. pause and resume share
 * waitLock with the loop. stop clears running, wakes a paused loop, closes the source and both
 * sockets, then waits up to 500 ms for the thread before forcing it to stop. A port of -1 means
 * that medium isn't sent.
 */
package com.ralrara.android.rtp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTPSender implements Runnable
{
	private static Logger logger = Logger.getLogger(RTPSender.class.getName());
	
	private Socket clientSocket;
	private int clientVideoPort;
	private int clientAudioPort;

	private DatagramSocket mediaUDPSocket;
	private DatagramSocket mediaRTCPSocket;

	private DatagramPacket videoPacket;
	private DatagramPacket audioPacket;

	private RTPSource rtpSource;
	
	private volatile boolean running = true;
	private volatile boolean paused;
	
	private Object waitLock = new Object();
	private Thread rtpSenderThread;
	
	/**
	 * Both packets are addressed to the requester socket's remote address; the 4096-byte dummy
	 * arrays are replaced through setData before every send.
	 */
	public RTPSender( Socket requesterSocket, 
			int videoPort, 
			int audioPort, 
			DatagramSocket inMediaUDPSocket,
			DatagramSocket mediaRTCPSocket,
			RTPSource inRTPSource ) throws Exception
	{
		clientSocket = requesterSocket;
		clientVideoPort = videoPort;
		clientAudioPort = audioPort;
		
		this.mediaUDPSocket = inMediaUDPSocket;
		this.mediaRTCPSocket = mediaRTCPSocket;

		rtpSource = inRTPSource;

		// construct dummy packets here - filled up with empty data
		byte[] audioDummyData = new byte[4096];
		byte[] videoDummyData = new byte[4096];
				
		if( audioPort != -1 )
		{
			audioPacket = new DatagramPacket(audioDummyData, audioDummyData.length, requesterSocket.getInetAddress(), audioPort);
		}
		
		if( videoPort != -1 )
		{
			videoPacket = new DatagramPacket(videoDummyData, videoDummyData.length, requesterSocket.getInetAddress(), videoPort);				
		}
		
		// Checked after building the packets: with both ports -1 no packet exists and construction
		// fails.
		if( audioPort == -1 && videoPort == -1 )
		{
			throw new Exception("At least one of Audio or Video port needs to be setup.");
		}
	}
	
	@Override
	public void run()
	{
		int blockSize = 4096;
		try
		{
			byte[] audioRTCPBuf = null;
			byte[] videoRTCPBuf = null;
			DatagramPacket audioRTCPPacket = null;
			DatagramPacket videoRTCPPacket = null;

			if( clientAudioPort != -1 )
			{
				audioRTCPBuf = new byte[blockSize];
				// RTCP uses the media port plus one, e.g. audio port 5000 sends RTCP to 5001.
				audioRTCPPacket = new DatagramPacket(audioRTCPBuf, audioRTCPBuf.length, clientSocket.getInetAddress(), clientAudioPort+1);
			}
			
			if( clientVideoPort != -1 )
			{
				videoRTCPBuf = new byte[blockSize];
				videoRTCPPacket = new DatagramPacket(videoRTCPBuf, videoRTCPBuf.length, clientSocket.getInetAddress(), clientVideoPort+1);
			}				

			int puStartOff = 0;
			int puLen = 0;
			int seqNum = 0;
			// init runs on the sender thread, so its exceptions end the thread through the catch
			// below.
			rtpSource.init();
			
			RTPSourceData sourceData = null;
			// running is read only here and at the end of each pass, so a stop is seen after the
			// current packet and sleep; a closed socket can also end the loop sooner by making
			// send throw.
			boolean continueLoop = running;
			logger.info("Starting RTP/RTCP packet loop");
			
			while( continueLoop )
			{
				if( paused )
				{
					synchronized(waitLock)
					{
						// The while loop under the lock keeps the thread waiting through wakeups
						// that happen while paused is still true.
						while( paused )
						{
							waitLock.wait();
						}
					}
				}

				sourceData = rtpSource.getNextData();

				if( sourceData == null )
				{
					logger.info("Reached end of RTP data stream");
					break;
				}

				// Integer division: frame rate 31 gives 32 ms; a frame rate of 0 throws
				// ArithmeticException, which ends the thread via the catch.
				int sleepTime = 1000/sourceData.getFrameRate();
				puStartOff = sourceData.offset;
				// len is treated as an end index, so the payload is len - offset bytes; offset 12
				// and len 1412 send 1,400 bytes.
				puLen = sourceData.len - puStartOff;

				byte[] sourceDataBuf = sourceData.data;
				
				if(sourceData.isRTCP)
				{
					boolean sendRTCP = true;

					if( sendRTCP)
					{							
						if( sourceData.isAudio == false ) // video RTCP
						{
							// With no packet for this medium (port -1) the record is dropped.
							if( videoRTCPPacket != null )
							{
								videoRTCPPacket.setData(sourceDataBuf, puStartOff, puLen);
								mediaRTCPSocket.send(videoRTCPPacket);
							}
						}
						else // audio RTCP
						{
							if( audioRTCPPacket != null )
							{
								audioRTCPPacket.setData(sourceDataBuf, puStartOff, puLen);
								mediaRTCPSocket.send(audioRTCPPacket);
							}
						}
					}
				}
				else
				{
					if( sourceData.isAudio == true ) // audio packet
					{
						if( audioPacket != null )
						{
							audioPacket.setData(sourceDataBuf, puStartOff, puLen);
							mediaUDPSocket.send(audioPacket);
						}
					}
					else // video packet
					{
						if( videoPacket != null )
						{
							videoPacket.setData(sourceDataBuf, puStartOff, puLen);
							mediaUDPSocket.send(videoPacket);

						}
					}
				}

				Thread.sleep(sleepTime);
				seqNum++;
				
				continueLoop = running;
			}// while true
		}
		catch (Exception e)
		{
			// Any exception, including a send on a socket closed by stop, ends the loop here.
			logger.log(Level.WARNING,"Shutting down RTPSender thread.", e);
			
		}
		finally
		{
			// Runs on every exit, so after a normal end or an error the sockets and source are
			// closed; stop may close them a second time.
			running = false;
			closeResources();
		}
	}

	public void stop()
	{
		try
		{
			running = false;
			// Resume comes after clearing running so a paused thread wakes, finishes one pass and
			// sees the stop.
			resume();

			try
			{
				closeResources();
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING,"Error closing resource");
			}

			// Joins for up to 500 ms; if the thread is still alive it is stopped forcibly.
			// Exceptions from this sequence are swallowed.
			if( rtpSenderThread != null )
			{
				logger.info("Stopping RTP Thread.");
				synchronized(rtpSenderThread)
				{
					rtpSenderThread.join(500);

					if( rtpSenderThread.isAlive() )
					{
						logger.log(Level.WARNING, "Killing RTP sender thread");
						rtpSenderThread.stop();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public void pause()
	{
		// Takes effect at the top of the next pass, so a packet already being handled is still
		// sent.
		paused = true;
	}
	
	public void resume()
	{
		// Cleared before notifying so a woken thread sees false and leaves its wait loop.
		paused = false;
		synchronized(waitLock)
		{
			waitLock.notifyAll();
		}
	}
	
	/**
	 * A failing shutdown is logged and the sockets are closed anyway.
	 */
	private void closeResources()
	{
		if( rtpSource != null )
		{
			try
			{
				rtpSource.shutdown();				
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Error shutting down rtp source.", e);
			}
			
		}

		mediaUDPSocket.close();
		mediaRTCPSocket.close();
	}

	/**
	 * running is not set back to true here, so a thread started after stop or after run ends skips
	 * the loop and goes straight to closing resources. Priority is NORM_PRIORITY + 4, which is 9.
	 */
	public void startThread() throws Exception
	{
		if( rtpSenderThread == null || rtpSenderThread.isAlive() == false )
		{
			rtpSenderThread = new Thread(this);
			rtpSenderThread.setPriority(Thread.NORM_PRIORITY + 4);
			rtpSenderThread.setName("RTPSender - Video@"+clientVideoPort + "  Audio@" + clientAudioPort);
			rtpSenderThread.start();
		}
		else
		{
			throw new Exception("RTP Thread is already running");
		}
	}
}
