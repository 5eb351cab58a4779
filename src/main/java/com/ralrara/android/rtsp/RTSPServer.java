package com.ralrara.android.rtsp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a basic RTSP Server. The format of this should be RTSPServer is the RTSP protocol and custom communcation can be negotitated in the SETUP phase. Any custom stuff should go here,
 * like negotiating how to send the data based on wireless and so on and so fourth.
 * 
 * 
 */
public class RTSPServer implements Runnable {

	private static Logger logger = Logger.getLogger(RTSPServer.class.getName());
	private ServerSocket rtspSocket;

	private Thread thread;
	private volatile boolean running = true;

	private int runningPort = -1;
	private IRtspInputStreamProvider provider;
	
	private int androidSdkVer;
	/**
	 * Start the RTSPServer at the given port, or the next free port after it. The server runs on its own
	 * background thread.
	 * 
	 * @param port
	 */
	public int startServer(int port) throws IOException {
		// One accept thread per instance.
		if (thread != null && thread.isAlive()) {
			throw new IllegalThreadStateException("Thread is already running");
		}
		runningPort = port;

		boolean retry = true;
		while (retry) {
			try {
				// -1 means any free port; port 0 lets the system choose one. Only the local player
				// connects (rtsp://127.0.0.1), so the server listens on the loopback address only.
				if (runningPort == -1) {

					rtspSocket = new ServerSocket();
					rtspSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				} else {
					rtspSocket = new ServerSocket(runningPort, 50, InetAddress.getLoopbackAddress());
					

				}

				// Reads back the bound port, which differs from the argument when it was -1.
				runningPort = rtspSocket.getLocalPort();

				logger.log(Level.INFO, "Starting server at port: " + runningPort);

				this.running = true;
				thread = new Thread(this);

				thread.setName("HTTP_RTSPServer@" + runningPort);
				thread.start();
				retry = false;
			} catch (IOException e) {
				// Try next port
				logger.log(Level.WARNING, "Unable to bind to port " + port, e);
				// Retries with the next port until one binds.
				runningPort++;
				logger.log(Level.INFO, "Trying to bind on {0}", runningPort);

			}
		}

		return runningPort;
	}

	private RTSPHandler client;

	@Override
	public void run() {

		// Clients are served one at a time on this thread; the next accept happens only after the
		// handshake returns.
		while (running) {
			try {
				logger.log(Level.INFO, "Ready to accept new client.");
				Socket clientSocket = rtspSocket.accept();

				logger.log(Level.INFO, "Accepted client connection: " + clientSocket.getRemoteSocketAddress().toString());

				// Replaced on each connection; the query methods below always act on the latest
				// handler.
				client = new RTSPHandler(clientSocket, provider, androidSdkVer);
				client.handleRTSPHandshake();
				client.shutdown();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Could not accept client socket.", e);

			} catch (Exception e) {
				logger.log(Level.WARNING, "Could not accept client socket.", e);

			}
		}
		// Cleared only once the accept loop ends; between sessions the server is still listening.
		runningPort = -1;

	}

	/**
	 * The port you server is running at, returns -1 if it is not started.
	 * 
	 * @return
	 */
	public int getPort() {
		return runningPort;
	}

	/**
	 * Stop the Server. If the client is connected then this will disconnect the client
	 * 
	 * @throws IOException
	 */
	public void stopServer() throws IOException {
		// Closing the socket makes a blocked accept() throw; that exception is logged and the loop
		// then checks running.
		running = false;
		rtspSocket.close();
	}

	/**
	 * Set the Input Stream provider, which provides the input stream given the clip name.
	 * 
	 * @param provider
	 */
	public void setInputStreamProvider(IRtspInputStreamProvider provider) {
		this.provider = provider;
	}
	
	/**
	 * Get the current duration so far of the URL. This will be sent to the browser. This will allow the browser to update the duration
	 * in the flash based browser. 
	 * 
	 * @return
	 */
	public int getCurrentDuration() {
		// Returns a fixed default until a client has connected.
		return client == null ? 10000 : client.getCurrentDuration();
	
	}
	
	/**
	 * Get the current bit rate of the video.
	 * 
	 * @return
	 */
	public int getCurrentBitrate() {
		return client == null ? 300 : client.getCurrentBitrate();
	}
	

	/**
	 * This is invoked when the buffering has been completed. The player will send this event
	 */
	public void onBufferingCompleted() {
		try {
			if (client != null) {
				// Caught because the shared source may be null at this point.
				client.setTurboMode(false); // Shutdown the turbo mode
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not set turbo mode off", e);
		}
	}
	
	/**
	 * This is invoked when the buffering process has stared.
	 */
	public void onBufferingStarted() {
		try {
			if (client != null) {
				client.setTurboMode(true); // Start the turbo mode.
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not set turbo mode on", e);
		}
	}

	/**
	 * This can notify the server that the player has moved to the give time range. The server can decide to do something with this. Note some players don't send this event, would likely be useful for 
	 * Controlling flash. 
	 * 
	 * @param playPosition
	 */
	public void notifyPlayPosition(int playPosition) { 
		if ( client != null  ) {
			// Not guarded: a source other than TLVChannelDataSource throws to the caller.
			client.setPlayPosition(playPosition);
		}
	}
		
	/**
	 * Get the Buffered media duration of the client.
	 * 
	 * @return
	 */
	public long getBufferedMediaDuration() {
		return client != null ? client.getBufferedMediaDuration() : 0;
	}

	/**
	 * Get the Player User Agent
	 * 
	 * @return
	 */
	public String getPlayerUserAgent() {
		return client != null ? client.getPlayerUserAgent() : "";
	}
	
	/**
	 * Set the Android SDk version (5 = > 2.0, 6 > = 2.0,1, 7 => 2.1, 8 => 2.2, 9 > 2.3
	 * @param androidSdkVer
	 */
	public void setAndroidSdkVer( int androidSdkVer )
	{
		// Read only when a handler is constructed, so a change takes effect on the next
		// connection.
		this.androidSdkVer = androidSdkVer;
	}
	
	public void reset( ) {
		// Clears the static source for all handlers, not only this server's client.
		RTSPHandler.reset();
	}

}
