/*
 * Maintains a UDP audio channel. initiateAudioConnection starts a thread whose run connects a
 * DatagramSocket to the host from setServerIP and the port from setAudioPort, sends a hello packet
 * every HELLO_TIME_INTERVAL ms, then blocks in readDatagram, parsing each datagram and passing it
 * to the packet processor. setServerIP, setAudioPort and the static session id must be set before
 * the thread starts, because run reads them once. disconnect closes the socket, which ends the
 * receive loop, and reconnect clears the socket, thread and timer so a later
 * initiateAudioConnection builds them anew.
 */
package com.ralrara.mobile.network.io;

import com.ralrara.mobile.messages.MultiplexHeader;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.TransportHeader;
import com.ralrara.mobile.network.io.response.ResponsePacket;
import com.ralrara.mobile.network.io.response.ResponseParser;
import com.ralrara.mobile.util.INetworkPacketProcessor;
import com.ralrara.mobile.util.RalraraException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioSocket extends DvcSocketConnection implements Runnable
{
	private static final Logger logger = Logger.getLogger(AudioSocket.class.getName());
	/**
	 * Timer period in milliseconds: with delay 0 the first hello goes out at once, then one every
	 * 30 seconds.
	 */
	private static int HELLO_TIME_INTERVAL = 30000;
	/**
	 * Stays non-null after disconnect until reconnect clears it, and run only schedules hellos
	 * while it is null.
	 */
	private Timer sendHelloTimer; 

	/**
	 * Holds -1 until setAudioPort is called; connecting to -1 throws, and run then reports a
	 * connection error.
	 */
	private short port = -1;
	private DatagramSocket connection = null;
	private int txBufSize = 65536;
	private byte[] txBuf;

	private byte[] rxBuf;
	
	private INetworkPacketProcessor packetProcessor;
	private String address;
	private String serverIP;
	
	private Thread audioThread;

	public void run()
	{
		// A second run on the same object does nothing until reconnect has cleared connection.
		if(connection == null) 
		{
			try 
			{
				// serverIP must hold "host:port". Only the host part is used here; the port comes
				// from setAudioPort. With no colon, substring throws, and the generic catch below
				// logs it and notifies the listener.
				address = serverIP.substring(0, serverIP.indexOf(":"));
				connection = new DatagramSocket();
				// Connecting fixes the peer, so the hello datagram needs no address and receive
				// accepts only datagrams from that peer.
				connection.connect(InetAddress.getByName(address), port);

				// create a hello packet and start sending periodic hello packets
				txBuf = new byte[txBufSize];

				// create a receive buffer
				rxBuf = new byte[txBufSize];

				if(sendHelloTimer == null) 
				{
					sendHelloTimer = new Timer();
					// Built once from the session id current at this moment, so every scheduled
					// send repeats the same bytes.
					final DatagramPacket datagram = prepareHelloPacketDatagram();

					sendHelloTimer.schedule(new TimerTask() 
					{
						public void run() 
						{
							try 
							{
								connection.send(datagram);
							}
							catch (Exception e1) 
							{
								// After a send failure the hello timer stays stopped; only
								// reconnect followed by a new run restarts it.
								sendHelloTimer.cancel();
								sendHelloTimer = null;
								logger.log(Level.SEVERE, "Error in sending Audio Hello packet");
							}
						}
					}, 0, HELLO_TIME_INTERVAL);
				}
				// Reached only when socket and timer setup succeed. On failure the exception is
				// logged and the listener is told of the error.
				isConnected = true;
				socketListener.onConnectionSuccess();
				// Blocks on this thread until the socket fails or is closed.
				readDatagram();
			}
			catch(SocketException e) 
			{
				socketListener.onConnectionError();
				if (logger.isLoggable(Level.INFO))
				{
					logger.log(Level.SEVERE, "Exception while creating audio channel: " + e);
				}
			}
			catch (IOException e) 
			{
				socketListener.onConnectionError();
				if (logger.isLoggable(Level.INFO))
				{
					logger.log(Level.SEVERE, "Exception while creating audio channel: " + e);
				}
			} 
			catch(Exception e) 
			{
				socketListener.onConnectionError();
				if (logger.isLoggable(Level.INFO))
				{
					logger.log(Level.SEVERE, "Exception while creating audio channel: " + e);
				}
			}
		}
	}
	
	public void initiateAudioConnection(INetworkPacketProcessor packetProcessor)
	{
		if (logger.isLoggable(Level.INFO))
		{
			logger.log(Level.INFO, "Going to start audio socket");
		}
		this.packetProcessor = packetProcessor;
		// Thread.start throws if this thread was already started, so reconnect must run before a
		// second call.
		if(audioThread == null)
		{	
			audioThread = new Thread(this, "AudioSocket");
		}
		audioThread.start();
	}

	private void stop()
	{
		try
		{
			connection.close();
		}
		catch(Exception ex){}
	}
	
	private void readDatagram() 
	{
		try 
		{
			if (connection != null)
			{
				// One packet object and rxBuf are reused for every receive; parsing and hand-off
				// finish before the next receive overwrites the buffer.
				DatagramPacket datagram = new DatagramPacket(rxBuf, txBufSize);
				while(true) 
				{
					connection.receive(datagram);

					if (logger.isLoggable(Level.INFO))
					{
						logger.log(Level.INFO, "Got audio datagram of size:" + datagram.getLength());
					}
					
					// The stream is bounded by getLength, so leftover bytes from a longer earlier
					// datagram are not read.
					DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(datagram.getData(), 0, datagram.getLength()));
					
					ResponsePacket packet = ResponseParser.readPacketFromDataInputStream(dataIn, rxBuf);
					packetProcessor.processPacket(packet);
					Thread.yield();
				}
			}
		}
		catch (IOException e) 
		{
			if (logger.isLoggable(Level.INFO))
			{
				logger.log(Level.SEVERE, "Exception while receiving datagram: " + e);
			}
			// disconnect closing the socket makes receive throw here; the listener hears of an
			// error only when no disconnection is in progress.
			isConnected = false;
			if(!isDisconnectionInProgress())
			{
				socketListener.onConnectionError();
			}
		} 
		catch (Exception e) 
		{
			if (logger.isLoggable(Level.INFO))
			{	
				logger.log(Level.SEVERE, "Exception while receiving datagram: " + e);
			}
			isConnected = false;
			if(!isDisconnectionInProgress())
			{
				socketListener.onConnectionError();
			}
		}
	}

	public void setAudioPort(short portNum) 
	{
		port = portNum;
	}
	
	public void setServerIP(String serverIP)
	{
		this.serverIP = serverIP;
	}

	/**
	 * Writes into txBuf, so the buffer allocated in run must already exist.
	 */
	private DatagramPacket prepareHelloPacketDatagram() throws IOException 
	{
		int packetLength = 0;

		// TRANSPORT HEADER
		TransportHeader transportHeader = new TransportHeader();
		transportHeader.setSessionId(sessionId);
		transportHeader.setFlag((byte)24);
		transportHeader.setHeaderLength(TransportHeader.HEADERLEN_WITH_SESSION);
		transportHeader.setVersion((byte) 0);

		// Packet length is HEADERLEN_WITH_SESSION bytes of transport header plus the 4-byte
		// multiplex header; that total goes into the transport header and is also the datagram
		// length.
		packetLength += TransportHeader.HEADERLEN_WITH_SESSION;

		MultiplexHeader multiplexHeader = new MultiplexHeader();
		multiplexHeader.setHeaderLength((short) 4);
		multiplexHeader.setPacketType((short) NetworkMessage.PACKET_TYPE_C2S_HELLO);

		packetLength += 4;
		transportHeader.setPacketLength(packetLength);
		try 
		{
			byte[] transportHeaderBytes = transportHeader.getByteArray();
			byte[] multiplexHeaderBytes = multiplexHeader.getByteArray();

			System.arraycopy(transportHeaderBytes, 0, txBuf, 0, transportHeaderBytes.length);
			System.arraycopy(multiplexHeaderBytes, 0, txBuf, transportHeaderBytes.length, multiplexHeaderBytes.length);
		}
		catch (RalraraException e) 
		{
			e.printStackTrace();
		}
		return new DatagramPacket(txBuf, packetLength);
	}
 
	public void disconnect()
	{
		try 
		{
			// Closing unblocks a pending receive in readDatagram; exceptions are ignored, so
			// calling this with no socket or timer yet does no harm.
			connection.close();
		}
		catch (Exception e) {}
		
		try 
		{
			sendHelloTimer.cancel();
		} 
		catch (Exception e) { }
	}

	public void reconnect()
	{
		// Fields are only cleared, not closed; call disconnect first to release the socket and
		// timer.
		connection = null;
		audioThread = null;
		sendHelloTimer = null;
	}
}
