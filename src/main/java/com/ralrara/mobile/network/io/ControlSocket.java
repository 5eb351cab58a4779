/*
 * Manages the TCP control channel, optionally over TLS. createConnection parses "host:port",
 * connects and opens the streams that writeToSocket and initiateReader use. Each
 * sendControlCommand zeroes the shared txBuf, writes a transport header and a 4-byte multiplex
 * header through BuildTxPacketHeader, optionally appends a serialized message body, writes the
 * total length at byte offset 4, then copies the bytes out and writes them. The send methods and
 * writeToSocket are synchronized, so two threads never interleave their use of txBuf or the
 * stream. includeSessionId is one-shot: every header build resets it, so set it before each send
 * that must carry the session id.
 */
package com.ralrara.mobile.network.io;

import com.ralrara.mobile.messages.MultiplexHeader;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.TransportHeader;
import com.ralrara.mobile.util.BytesConversionUtil;
import com.ralrara.mobile.util.Message;
import com.ralrara.mobile.util.RalraraException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ControlSocket extends DvcSocketConnection 
{
	private static final Logger logger = Logger.getLogger(ControlSocket.class.getName());
    private Socket connection = null;
    
    private DataInputStream inputStream = null;
    private OutputStream    outputStream = null;

    private int txBufSize = 65536;
    /**
     * Allocated in createConnection, so the send methods need a prior createConnection call.
     */
    private byte[] txBuf  = null;
    
    public boolean includeSessionId;
    
	/**
	 * True only after an EXIT command was written without error; cleared on each successful
	 * connect.
	 */
	private boolean isExitCommandSend;

	public ControlSocket()
	{
		name = "Control Socket";
	}
    
    public String getClientIP()
    {
        String clientIP = null;

        // When not connected this returns an explanatory text instead of null, so callers always
        // get a string.
        if(isConnected && (connection != null)) 
        {
            try 
            {
                clientIP = connection.getLocalAddress().getHostAddress();
            }
            catch (Exception e) 
            {
                clientIP = "UNKNOWN, because Not Connected. " + e.toString();
            }
        }
        else 
        {
            clientIP = "UNKNOWN, because Not Connected";
        }

        return clientIP;
    }

	private void cleanup() 
	{
		if( logger.isLoggable(Level.INFO))
		{
			logger.log(Level.INFO, "Controller.cleanup::cleaning the resources started");
		}

		if( logger.isLoggable(Level.INFO))
		{
			logger.log(Level.INFO, "Controller.cleanup::cleaning the resources ends");
		}
	}

	/**
	 * @param serverIP server address in the form "host:port"
	 */
	public byte createConnection(String serverIP, boolean ssl)
	{
	    byte result = DvcResultType.DVC_OK;
	    // With a socket already present the method does nothing and returns DVC_OK; reconnect
	    // clears the field to allow a new connection.
	    if(connection == null)
        {
            // create tx buffer
            txBuf = new byte[txBufSize];
            try 
            {
                // Expects "host:port". A missing colon or a non-numeric port throws, which ends in
                // the generic catch: DVC_FAIL is returned and the listener is notified.
                String url = serverIP.substring(0, serverIP.indexOf(":"));
                // Example: "server:8443" gives host "server" and port 8443.
                int port = Integer.parseInt(serverIP.substring(serverIP.indexOf(":") + 1));
                if (logger.isLoggable(Level.INFO))
                {
                    logger.log(Level.INFO, "Connecting to " +url+":"+port);
                }
                if (ssl) 
                {
                    SocketFactory factory = SSLSocketFactory.getDefault();
                    // This path connects without the 10-second timeout used on the plain path.
                    SSLSocket sslSocket = (SSLSocket) factory.createSocket(url, port);
                    SSLParameters sslParams = sslSocket.getSSLParameters();
                    // Enables hostname checking against the server certificate during the TLS
                    // handshake.
                    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(sslParams);
                    connection = sslSocket;
                } 
                else 
                {
                    connection = new Socket();
                    connection.connect(new InetSocketAddress(url, port),10000);
                }
                if (logger.isLoggable(Level.INFO))
                {
                    logger.log(Level.INFO, "control socket connected");
                }
                // With linger of 5 seconds, close blocks up to 5 seconds while unsent data is
                // transmitted.
                connection.setSoLinger(true, 5);
                connection.setKeepAlive(true);
                outputStream = connection.getOutputStream();
                inputStream = new DataInputStream(connection.getInputStream());
                isConnected = true;
                isExitCommandSend = false;
                // The listener is called only after both streams exist, so it may send at once.
                socketListener.onConnectionSuccess();
                if (logger.isLoggable(Level.INFO))
                {
                    logger.log(Level.INFO, "Control socket connection complete!");
                }
                return result;
            } 
            catch (UnknownHostException e) 
            {
                logger.log(Level.SEVERE, "Exception while creating control channel: " + e, e);
                isConnected = false;
                if(!isDisconnectionInProgress())
                {
                    socketListener.onConnectionError();
                }
            } 
            catch (IOException e) 
            {
                logger.log(Level.SEVERE, "Exception while creating control channel: " + e, e);
                isConnected = false;
                if(!isDisconnectionInProgress())
                {
                    socketListener.onConnectionError();
                }
            } 
            catch (Exception e) 
            {
                logger.log(Level.SEVERE, "Socket Connection Exception: " + e, e);
                isConnected = false;
                if(!isDisconnectionInProgress())
                {
                    socketListener.onConnectionError();
                }
            }
            // Reached after any caught exception, so the caller gets DVC_FAIL (-1).
            result = DvcResultType.DVC_FAIL;
        } 
        return result; 
	}

	private void SetTxPacketLength(int len) 
	{
	    // Overwrites the four bytes at offset 4 with the full packet length, including any body,
	    // even when the header was built without a session id.
	    BytesConversionUtil.serializeInt(txBuf, 4, len);
	}
	
	public synchronized byte sendControlCommand(int packetType)
	{
		// Zeroing clears bytes left by a longer earlier packet.
		Arrays.fill(txBuf, (byte) 0);

		// With no body the packet is just the two headers, for example HEADERLEN_WITHOUT_SESSION
		// plus 4 bytes.
		int totalLen = BuildTxPacketHeader(packetType);
		SetTxPacketLength(totalLen);

		Message msg = new Message();
		msg.len        = totalLen;
		// The copy leaves txBuf free for the next send once this method returns.
		msg.data       = new byte[msg.len];

		System.arraycopy(txBuf, 0, msg.data, 0, msg.len);

		byte returnValue = writeToSocket(msg);
		
		// The flag is set only when the exit command's write reported DVC_OK.
		if ((packetType == NetworkMessage.PACKET_TYPE_C2S_EXIT) && (returnValue == DvcResultType.DVC_OK))
			isExitCommandSend = true;
		
		return returnValue;
	}

	public synchronized byte sendControlCommand(NetworkMessage msgObj, int packetType)
    {
		Arrays.fill(txBuf, (byte) 0);

		int totalLen = BuildTxPacketHeader(packetType);

		byte[] messageBytes = null;
		try 
		{
		  // This local stream shadows the socket's outputStream field and only collects the
		  // serialized body.
		  ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		  DataOutputStream dataOut = new DataOutputStream(outputStream);
		  
		  msgObj.serialize(dataOut);

		  messageBytes = outputStream.toByteArray();

		  if (messageBytes != null) 
		  {
			// The body starts right after both headers; a body that does not fit in the 65536-byte
			// buffer makes arraycopy throw, and the catch below returns DVC_OVERFLOW without
			// sending.
			System.arraycopy(messageBytes, 0, txBuf, totalLen, messageBytes.length);
			totalLen += messageBytes.length;
		  }
		}
		catch (IOException e) 
		{
			if( logger.isLoggable(Level.INFO))
			{
				logger.log(Level.INFO, "Exception while serializing message",e);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		    if( logger.isLoggable(Level.SEVERE))
		    {
		        logger.log(Level.SEVERE, "Too big data to send. Limit = "+txBufSize+" Data Length = "+messageBytes.length,e);
		    }
		    return DvcResultType.DVC_OVERFLOW;
		}
		SetTxPacketLength(totalLen);
		
		Message msg = new Message();
		msg.len        = totalLen;
		msg.data       = new byte[msg.len];

		System.arraycopy(txBuf, 0, msg.data, 0, msg.len);

		return writeToSocket(msg);
    }

	private int BuildTxPacketHeader(int type)
    {
		Arrays.fill(txBuf, (byte) 0);

		int packetLength = 0;

		// TRANSPORT HEADER
		TransportHeader transportHeader = new TransportHeader();

		// With the session id, the flag, version, header length and packet length are all set;
		// without it only the header length is set.
		if (includeSessionId) 
		{
			transportHeader.setSessionId(sessionId);
			transportHeader.setFlag(TransportHeader.SESSION_ID_AVAIL);
			transportHeader.setHeaderLength(TransportHeader.HEADERLEN_WITH_SESSION);
			transportHeader.setVersion((byte)0);

			packetLength += TransportHeader.HEADERLEN_WITH_SESSION;
		}
		else 
		{
			transportHeader.setHeaderLength(TransportHeader.HEADERLEN_WITHOUT_SESSION);
			packetLength += TransportHeader.HEADERLEN_WITHOUT_SESSION;
		}

		MultiplexHeader multiplexHeader = new MultiplexHeader();
		multiplexHeader.setHeaderLength((short) 4);
		multiplexHeader.setPacketType((short) type);

		packetLength += 4;

		if (includeSessionId) 
		{
			transportHeader.setPacketLength(packetLength);
		}

		try 
		{
			byte[] transportHeaderBytes = transportHeader.getByteArray();
			byte[] multiplexHeaderBytes = multiplexHeader.getByteArray();

			System.arraycopy(transportHeaderBytes, 0, txBuf, 0, transportHeaderBytes.length);
			System.arraycopy(multiplexHeaderBytes, 0, txBuf, transportHeaderBytes.length, multiplexHeaderBytes.length);
		}
		catch (RalraraException e) 
		{
	           logger.log(Level.WARNING,"Exception in building tx packet header:",e);
		}
		// Reset after every build, so the next command omits the session id unless the flag is set
		// again.
		includeSessionId = false;
		// The returned value is also the offset where a message body begins.
		return packetLength;
	}

	public void initiateReader(PacketQueue packetQueue) 
	{
		// The reader consumes the stream opened by createConnection, so call this only after a
		// successful connect.
		reader = new Reader(inputStream, packetQueue, this, "ControlSocket");
	}

	public synchronized byte writeToSocket(Message message)
	{
		byte result = DvcResultType.DVC_OK;
		try 
		{
			// With no output stream the write is skipped and DVC_OK is still returned.
			if (outputStream != null)
			{
				outputStream.write(message.data, 0, message.len);
				outputStream.flush();
			}
		} 
		catch (IOException exception) 
		{
			if (logger.isLoggable(Level.INFO))
			{
				logger.log(Level.INFO, "EXCEPTION in writing to server " + exception);
			}
			// An I/O failure marks the socket disconnected and notifies the listener unless a
			// disconnection is in progress; other exceptions only yield DVC_FAIL.
			isConnected = false;
			if(!isDisconnectionInProgress())
			{
				socketListener.onConnectionError();
			}
			
			result = DvcResultType.DVC_FAIL;
		} 
		catch (Exception exception) 
		{
			if (logger.isLoggable(Level.INFO))
			{
				logger.log(Level.INFO, "EXCEPTION in writing to server " + exception);
			}
			result = DvcResultType.DVC_FAIL;
		}
		return result;
	}
	
    public void disconnect()
	{
    	// With a reader, only reader.stop is called here; with none, isConnected is cleared
    	// directly.
    	if(reader != null)
		{
			reader.stop();
		}
		else
		{
			isConnected = false;
		}
    	// Each close has its own try, so a null or failing stream does not skip the rest; a field
    	// is nulled only when its close succeeds.
    	try 
    	{
    		inputStream.close();
    		inputStream = null;
		} 
    	catch (Exception e) {}
    	
    	try 
    	{
    		outputStream.close();
    		outputStream = null;
		} 
    	catch (Exception e) {}
    	
		try 
		{
			connection.close();
			connection = null;
		}
		catch (Exception e) {}
	}

	public void reconnect()
	{
		// Clears the field without closing the socket, so createConnection can connect again; call
		// disconnect first to close the old socket.
		connection = null;
	}

	public boolean isExitCommandSend() 
	{
		return isExitCommandSend;
	}
}
