/*
 * Reads response packets on its own thread from a DataInputStream and hands each parsed packet to
 * a packet processor until stop() clears the run flag. Socket timeouts are logged and the loop
 * carries on. Any other exception while still meant to run marks the owning connection
 * disconnected and, unless a disconnection is in progress, calls its onConnectionError. pause()
 * and resume() gate the loop through a shared lock, and stop() closes the stream and notifies that
 * lock so a blocked or paused loop ends.
 */
package com.ralrara.mobile.network.io;

import com.ralrara.mobile.network.io.response.ResponsePacket;
import com.ralrara.mobile.network.io.response.ResponseParser;
import com.ralrara.mobile.util.INetworkPacketProcessor;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Reader implements Runnable {

	private static final Logger logger = Logger.getLogger(Reader.class.getName());
	private volatile boolean shouldRun;
	private DataInputStream inputStream;
	private INetworkPacketProcessor packetProcessor;
	private DvcSocketConnection initiator;
	private Thread thread;
	private byte dataBuffer[];
	
	private volatile boolean shouldPause;
	
	private Object lock = new Object();

	public Reader(DataInputStream in, INetworkPacketProcessor packetProcessor, DvcSocketConnection initiator, String threadName) {

		this.inputStream = in;
		this.packetProcessor = packetProcessor;
		this.initiator = initiator;

		// One 256 KB buffer is allocated here and handed to the parser on every read, so all reads
		// share it and use it only on the reader thread.
		this.dataBuffer = new byte[256 * 1024];
		this.shouldRun = true;
		this.thread = new Thread(this, threadName);
		// The thread starts before the constructor returns, which is why every field it reads is
		// assigned above.
		this.thread.start();

	}

	public void run() {
		try {

			ResponsePacket packet = null;
			Level logLevel = Level.INFO;
			if (inputStream != null) {

				while (shouldRun) {
					
					try {
						 
						 // Pausing is checked only between reads, so a read already blocked
						 // finishes or fails before the pause takes hold.
						 if (shouldPause) {
							 logger.log(Level.WARNING, "Socket Reader is paused");
							 // The wait loop also tests shouldRun, so the notify from stop() lets
							 // a paused reader leave instead of waiting again.
							 synchronized (lock) {
								try {
									while (shouldPause && shouldRun) lock.wait();
								} catch (InterruptedException e) {
									// do nothing
								}
							}
							 logger.log(Level.WARNING, "Socket Reader is resumed");
						}
						 
						 packet = ResponseParser.readPacketFromDataInputStream(inputStream, dataBuffer);
						 if (logger.isLoggable(logLevel)) {
							 if (packet != null) {
								 int packetNum = packet.getMultiplexHeader().getPacketType();
								 logger.log(logLevel, "Got packet: " + packetNum + "(0x" + Integer.toHexString(packetNum) + ")");
							 }
						 }
						 packetProcessor.processPacket(packet);
						 
					 } catch (SocketTimeoutException sTimeoutEx) {// ignore socket timeout exception and keep reading
						 logger.log(Level.INFO, "Socket read timeout. Restarting the reader loop", sTimeoutEx);
					 }
				}
			}
			
			initiator.setConnected(false);

		} catch (IOException e) {
			// When shouldRun is false the failure follows stop(), whose stream close breaks the
			// pending read, so it is not reported as a connection error.
			if (shouldRun) {
				logger.log(Level.SEVERE, "Exception in reading packet for "
						+ initiator.name, e);
				initiator.setConnected(false);
				if (!DvcSocketConnection.isDisconnectionInProgress()) {
					initiator.onConnectionError();
				}
			}
		} catch (Exception e) {
			if (shouldRun) {
				logger.log(Level.SEVERE, "Exception in reading packet for "
						+ initiator.name, e);
				initiator.setConnected(false);
				if (!DvcSocketConnection.isDisconnectionInProgress()) {
					initiator.onConnectionError();
				}
			}
		}
	}

	public void stop() {

		logger.log(Level.INFO, "Going to stop reader of " + initiator.name);

		shouldRun = false;

		try {
			inputStream.close();
		} catch (Exception ex) {
		}
		inputStream = null;
		
		synchronized (lock) {
			lock.notify();
		}
		
		if (!isRunning()) {
			initiator.setConnected(false);
		}

	}

	public boolean isRunning() {
		return false;
	}
	
	public void pause() {
		shouldPause = true;
	}
	
	public void resume() {
		shouldPause = false;
		synchronized (lock) {
			lock.notify();
		}
	}
}
