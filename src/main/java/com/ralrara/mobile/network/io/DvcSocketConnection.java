/*
 * Base for the control and audio sockets: holds a per-instance connection flag, listener and
 * reader, plus a session id and disconnection flag that are static and therefore shared by every
 * socket.
 */
package com.ralrara.mobile.network.io;

public abstract class DvcSocketConnection {

    /**
     * Static, so a session id set once is used in the headers of both sockets.
     */
    protected static byte[] sessionId;
    protected boolean isConnected;
    protected static boolean disconnectionInProgress;
    protected SocketConnectionListener socketListener;
    protected String name;
	protected Reader reader;

    public static void setSessionId(byte[] sessionId) 
    {
    	DvcSocketConnection.sessionId = sessionId;
    }
    
    public static byte[] getSessionId() 
    {
        return sessionId;
    }
    
    public void setListener(SocketConnectionListener listener) {
        this.socketListener = listener;
    }

    public static boolean isDisconnectionInProgress() {
        return disconnectionInProgress;
    }

    public static void setDisconnectionInProgress(boolean disconnectionInProgress) {
        DvcSocketConnection.disconnectionInProgress = disconnectionInProgress;
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    public void setConnected(boolean isConnected) 
    {
    	this.isConnected = isConnected;
    }
    
    public void onConnectionError()
    {
    	// Throws NullPointerException if setListener was never called.
    	socketListener.onConnectionError();
    }
    
    public Reader getReader() 
    {
		return reader;
	}
    
    /**
     * Does nothing when no reader has been created.
     */
    public void pauseReader() 
    {
    	if(reader != null)
		{
    		reader.pause();
		}
	}

	public void resumeReader() 
	{
		if(reader != null)
		{
			reader.resume();
		}
	}
}
