/*
 * Opens the video channel as a plain or TLS socket to the host taken from serverIP and the port
 * set by setPort, so both setters must be called before initiateVideoConnection. After connecting
 * it sends a hello control packet, then starts a Reader that passes incoming packets to the given
 * processor, marks the channel connected and tells socketListener. Any caught failure is logged,
 * clears isConnected and reports onConnectionError unless a disconnection is in progress.
 * reconnect() only forgets the socket so a later initiate call builds a new one.
 */
package com.ralrara.mobile.network.io;

import com.ralrara.mobile.messages.MultiplexHeader;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.TransportHeader;
import com.ralrara.mobile.util.INetworkPacketProcessor;
import com.ralrara.mobile.util.RalraraException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class VideoSocket extends DvcSocketConnection {
	
	private static final Logger logger = Logger.getLogger(VideoSocket.class.getName());
	
	private Socket connection = null;
    private DataInputStream inputStream = null;
    private OutputStream outputStream = null;
    private String serverIP;
    private int port;
	
	public VideoSocket() {
		this.name = "Video Socket";
	}
	
	public void run() {
		
	}
	
	public void initiateVideoConnection(INetworkPacketProcessor packetProcessor, boolean ssl) {
		
		// A non-null socket means a connection already exists, so repeat calls do nothing until
		// reconnect() or disconnect() clears it.
		if(null == connection) {
			try {
				// Only the text before the first colon is used as the host, e.g. "host:9000" gives
				// "host"; the port comes from setPort. A value without a colon throws here and
				// ends in the generic catch below.
				String ip = serverIP.substring(0, serverIP.indexOf(":"));  
				if(ssl) {
					SocketFactory factory = SSLSocketFactory.getDefault();
					// The TLS socket connects inside createSocket, without the ten-second connect
					// timeout the plain branch uses.
					SSLSocket sslSocket = (SSLSocket) factory.createSocket(ip, port);
					SSLParameters sslParams = sslSocket.getSSLParameters();
					// Setting HTTPS endpoint identification makes the handshake check that the
					// server certificate matches the host name.
					sslParams.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(sslParams);
					connection = sslSocket;
				} else {
					connection = new Socket();
					connection.connect(new InetSocketAddress(ip, port), 10 * 1000);
				}
		            
				 connection.setSoLinger(true, 5);
	             connection.setKeepAlive(true);
	             outputStream = connection.getOutputStream();
	             inputStream = new DataInputStream(connection.getInputStream());
	             // The hello packet is written before the Reader exists, so any reply waits in the
	             // socket until the reader thread starts below.
	             sendControlCommand(NetworkMessage.PACKET_TYPE_C2S_HELLO);

	             this.reader =  new Reader(inputStream, packetProcessor, this, "VideoSocket");
	             this.isConnected = true;
	             socketListener.onConnectionSuccess();
	            }catch(UnknownHostException ue){
				logger.log(Level.SEVERE, "Exception while creating video channel: "+ ue, ue);
				isConnected = false;
				if (!isDisconnectionInProgress()) {
					socketListener.onConnectionError();
				}
	        	}catch(IOException e){
	        		logger.log(Level.SEVERE, "Exception while creating video channel: "+ e, e);
	        		isConnected = false;
	        		if (!isDisconnectionInProgress()) {
	        			socketListener.onConnectionError();
	        		}
	        	}catch(Exception e){
	        		logger.log(Level.SEVERE, "Exception while creating video channel: "+ e, e);
	        		isConnected = false;
	        		if (!isDisconnectionInProgress()) {
	        			socketListener.onConnectionError();
	        		}
	        	}
		}
    }
	
	public void sendControlCommand(int messageType) throws IOException {
		byte [] txBuf = new byte[256];
		int packetLength = 0;
		
		TransportHeader transportHeader = new TransportHeader();
		transportHeader.setSessionId(sessionId);
		transportHeader.setFlag((byte) 20);
		transportHeader.setHeaderLength(TransportHeader.HEADERLEN_WITH_SESSION);
		transportHeader.setVersion((byte) 0);
		// The packet is headers only: its length is the session transport header plus the
		// four-byte multiplex header.
		packetLength += TransportHeader.HEADERLEN_WITH_SESSION;
		
		MultiplexHeader multiplexHeader = new MultiplexHeader();
        multiplexHeader.setHeaderLength((short) 4);
        multiplexHeader.setPacketType((short) messageType);
        packetLength += 4;
        
        transportHeader.setPacketLength(packetLength);
        
        //construct the packet
        byte [] transportHeaderBytes = null;
        byte [] multiplexHeaderBytes = null;
        
        try {
             transportHeaderBytes = transportHeader.getByteArray();
             multiplexHeaderBytes = multiplexHeader.getByteArray();

             System.arraycopy(transportHeaderBytes, 0, txBuf, 0,                	   
                     transportHeaderBytes.length) ;
             System.arraycopy(multiplexHeaderBytes, 0, txBuf, 
                     transportHeaderBytes.length,
                     multiplexHeaderBytes.length) ;

            
        } catch (RalraraException e) {
            logger.log(Level.SEVERE, "", e);
        }
        
        // Only the first packetLength bytes of the 256-byte buffer are written.
        outputStream.write(txBuf, 0, packetLength);
        outputStream.flush();
	}
	
	public void setServerIP(String serverInfo) {
     	this.serverIP = serverInfo;
     }

	public void setPort(short port) {
     	this.port = port;
     }
	
	/**
	 * Each close has its own guard, so one failing does not skip the rest. The reader is stopped
	 * before the streams and socket are closed.
	 */
	public void disconnect() {
		
        if (reader != null) {
        	reader.stop();
        }
		
		try {
        	// The field is cleared only when close returns normally.
        	inputStream.close();
        	inputStream = null;
        } catch(Exception ex) {
        }
		
        try {
        	outputStream.close();
        	outputStream = null;
        } catch(Exception ex) {
        }
		
        try {
        	connection.close() ;
        	connection = null;
        } catch(Exception ex) {
        }
	}
	
	/**
	 * Dropping the reference lets the next initiateVideoConnection open a new socket; the old one
	 * is not closed here.
	 */
	public void reconnect()  {
		connection = null;
	}
}
