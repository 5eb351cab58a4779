/*
 * Runs one client session against a remote server over a control socket, with separate video and
 * audio sockets added on request. init records the startup URL, mode and default server, resolves
 * the server address from persisted storage or properties, and starts a network thread executing
 * run(). That thread performs the handshake once (connect, auth request, capabilities, screen
 * size). It then drains the PacketQueue that the socket readers fill, persists session ids, feeds
 * RTP headers to DvcRTP, returns stats and passes each packet to the packet processor. The public
 * send methods share the synchronized sendCommand, and socket errors lead to disconnectSockets
 * followed by a delayed reConnectSockets or an error dialog.
 */
package com.ralrara.mobile.controller;

import com.ralrara.application.ResourceManager;
import com.ralrara.db.PersistentManager;
import com.ralrara.mobile.messages.AuthRequestMessage;
import com.ralrara.mobile.messages.AuthResponseMessage;
import com.ralrara.mobile.messages.BooleanMessage;
import com.ralrara.mobile.messages.ClientCapabilitiesMessage;
import com.ralrara.mobile.messages.FocusMessage;
import com.ralrara.mobile.messages.GotoUrlMessage;
import com.ralrara.mobile.messages.LogMessage;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.PageStateMessage;
import com.ralrara.mobile.messages.PointMessage;
import com.ralrara.mobile.messages.RTPStatsMessage;
import com.ralrara.mobile.messages.ScreenSizeMessage;
import com.ralrara.mobile.messages.SmartFitRespMessage;
import com.ralrara.mobile.messages.StreamingMediaMessage;
import com.ralrara.mobile.messages.StringMessage;
import com.ralrara.mobile.messages.VideoMessage;
import com.ralrara.mobile.messages.ZoomMessage;
import com.ralrara.mobile.network.io.AudioSocket;
import com.ralrara.mobile.network.io.ControlSocket;
import com.ralrara.mobile.network.io.DvcSocketConnection;
import com.ralrara.mobile.network.io.PacketQueue;
import com.ralrara.mobile.network.io.SocketConnectionListener;
import com.ralrara.mobile.network.io.VideoSocket;
import com.ralrara.mobile.network.io.request.RequestCreator;
import com.ralrara.mobile.network.io.response.ResponsePacket;
import com.ralrara.mobile.util.DvcRTP;
import com.ralrara.mobile.util.INetworkPacketProcessor;
import com.ralrara.mobile.util.RemoteLogUtil;
import com.ralrara.mobile.util.RalraraException;
import com.ralrara.mobile.util.StateListener;
import com.ralrara.mobile.util.UIHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DvcNetwork implements StateListener, Runnable,
		SocketConnectionListener {

	/**
	 * Connection phase, using state constants inherited from an implemented interface. The network
	 * thread, the handshake and the reconnect helper thread write it; every public sender reads it
	 * and refuses to send unless it equals STATE_CONNECTED.
	 */
	private int				stateNumber			= STATE_NEW;

	/**
	 * Created once in the constructor and reused across reconnects: reConnectSockets calls
	 * reconnect() on the same objects rather than replacing them.
	 */
	private ControlSocket	ctrlSocket			= null;
	/**
	 * Shared inbox: the control reader, the audio connection and the video connection all receive
	 * this queue, and run() is its only consumer shown here; disconnectSockets resets it.
	 */
	private PacketQueue		queue				= null;
	private VideoSocket		videoSocket			= null;
	private AudioSocket		audioSocket			= null;
	
	/**
	 * Decodes RTP headers of incoming video and streaming packets; run() asks it after each packet
	 * for a stats message to send back.
	 */
	private DvcRTP			videoRtp			= null;

	/**
	 * Must be set before the handshake, because both handshake paths call its getMessage to build
	 * the screen size packet, and handleAuthResponse forwards to it without a null check.
	 */
	private INetworkPacketProcessor packetProcessor		= null;
	
	/**
	 * Current network thread; reConnectSockets waits for it to finish before init starts its
	 * replacement.
	 */
	private Thread network;

	/**
	 * Address handed to the control, audio and video sockets. When built from properties it has
	 * the form host:port, and an auth redirect replaces it with the entry point from the response.
	 */
	private String serverIP;

	/**
	 * Lazily created by getInstance; the constructor is private, so this is the only instance.
	 */
	private static DvcNetwork instance = null;

	private static final Logger logger = Logger
			.getLogger(DvcNetwork.class.getName());

	private boolean ssl;

	private String defaultServerIp;

	private String phoneInfo;

	private String initialUrlMetaData;
	private int initialMode;
	private String initialURL;

	private String defaultServerPort;
	
	/**
	 * Cleared on an auth redirect and by the reconnect helper thread; nothing in this class sets
	 * it to true.
	 */
	public static boolean firstConnEstablished = false;
	
	/**
	 * Counts connection errors since the last successful handshake; onConnectionError compares it
	 * with MAX_RETRY_LIMIT to choose between retrying and showing the failure dialog.
	 */
	private int connFailedCounter =0;
	
	/**
	 * Loop guard for run(): init sets it to true before starting the thread and disconnectSockets
	 * sets it to false, so the loop ends after its current pass.
	 */
	private boolean keepNetworkThreadAlive;

	private UIHandler uiHandler;
	
	public static final String SERVER_IP = "SERVER_IP";
	public static final String SSL_ENABLED = "SSL_ENABLED";

	/**
	 * Level.ALL has the lowest possible value, so messages logged at this level appear only when
	 * the logger itself is set to ALL.
	 */
	private Level level = Level.ALL;
	
	/**
	 * Builds all sockets, the RTP tracker and the queue up front and registers this object as the
	 * SocketConnectionListener of each socket, so socket failures come back into
	 * onConnectionError.
	 */
	private DvcNetwork() {
		
		ctrlSocket = new ControlSocket();
		videoRtp = new DvcRTP();
		queue = new PacketQueue();
		
		videoSocket = new VideoSocket();
		audioSocket = new AudioSocket();
		ssl = false;

		ctrlSocket.setListener(this);
		audioSocket.setListener(this);
		videoSocket.setListener(this);
	}

	public ControlSocket getControlSocket() {
		return ctrlSocket;
	}
	
	/**
	 * Synchronized so that two threads racing on the first call cannot create two instances.
	 */
	public static synchronized DvcNetwork getInstance() {
		if (instance == null) {
			instance = new DvcNetwork();
		}
		return instance;
	}
	
	public void setNetworkPacketProcessor(INetworkPacketProcessor packetProcessor) {
		this.packetProcessor = packetProcessor;
	}
	
	public void setUIHandler(UIHandler uiHandler) {
		this.uiHandler=uiHandler;
	}

	// Network thread loop starts here
	public void run() {

		// result stays 0 while things go well. If the handshake returns a nonzero status the loop
		// exits, so each network thread attempts the handshake only once, and a later handshake
		// happens only through reConnectSockets starting a new thread.
		byte result = 0;
		try {
			while ((result == 0) && keepNetworkThreadAlive) {

				// Any state other than CONNECTED, including the intermediate ones
				// sendHandshakePackets sets, makes this pass perform the handshake. Success resets
				// the failure counter, so MAX_RETRY_LIMIT counts only consecutive failures.
				if (stateNumber != STATE_CONNECTED) {
					result = sendHandshakePackets();

					if (result == 0) {
						stateNumber = STATE_CONNECTED;
						connFailedCounter = 0;
					} else if (result == -1) {
						logger.log(Level.SEVERE,
								"Network Thread Error:: Initial handshake failed");
					}
				} else {

					// Null packets are skipped, and the loop then goes around again to recheck
					// keepNetworkThreadAlive.
					ResponsePacket packet = queue.get();

					if (packet != null) {

						// Any packet that carries a session id in its transport header replaces
						// the static id used by the socket connections and is persisted, so
						// restoreOldSessionId can reload it later.
						byte[] sessionId = packet.getTransportHeader()
								.getSessionId();
						if (sessionId != null) {
							DvcSocketConnection.setSessionId(sessionId);
							PersistentManager.getInstance().persistSessionId(
									sessionId);
							logger.log(Level.INFO, "SessionId:"
									+ getSessionIdString());
						}

						// Only video and streaming packets feed the RTP tracker. Plain video
						// counts as a single frame, while streaming packets report their own frame
						// count.
						switch (packet.getMultiplexHeader().getPacketType()) {
						case NetworkMessage.PACKET_TYPE_S2C_VIDEO:
							VideoMessage videoMessage = (VideoMessage) packet
									.getMessageData();
							videoRtp.decodeRTPHeader(
									videoMessage.getRtpMessage(), 1);

							break;
						case NetworkMessage.PACKET_TYPE_S2C_STREAMING_DATA:
							StreamingMediaMessage streamingMessage = (StreamingMediaMessage) packet
									.getMessageData();
							videoRtp.decodeRTPHeader(streamingMessage
									.getRtpMessage(), streamingMessage
									.getNumVideoFrames());

							break;
						}

						// Stats are checked after every packet, not only media packets, and are
						// sent only when the tracker returns a non-null message.
						RTPStatsMessage rtpStats = videoRtp.buildStatsHeader();
						if (rtpStats != null) {
							sendCommand(rtpStats, NetworkMessage.PACKET_TYPE_C2S_RTP_STATS);
						}

						// Every packet, media included, is handed on once the RTP bookkeeping is
						// done.
						if (packetProcessor != null) {
							packetProcessor.processPacket(packet);
						}
					}
				}
			}

			// This logs a handshake failure a second time, after the message logged inside the
			// loop.
			if (result == -1) {
				logger.log(Level.SEVERE,
						"Network Thread Error:: handleState returned DVC_FAIL @ state: " + stateNumber);
			}

			
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Exception in network thread:", e);
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "Out from network loop");
		}
	}

	/**
	 * Acts on the auth response code. Success stores the user id. A redirect switches serverIP to
	 * the new entry point, persists it only when the response marks it permanent, and restarts the
	 * connection. Every other code is forwarded to the packet processor, with one code (see the
	 * inline note) also replacing the stored user id.
	 */
	private void handleAuthResponse(ResponsePacket packet) {
		AuthResponseMessage authResponse = (AuthResponseMessage) packet
				.getMessageData();

		short responseCode = authResponse.getResponseCode();
		logger.log(Level.INFO, "Auth response code=" + responseCode);

		if (responseCode == AuthResponseMessage.AUTH_RESPONSE_SUCCESS) {
			PersistentManager.getInstance().persistUserId(
					authResponse.getUserId());
		} else if (responseCode == AuthResponseMessage.AUTH_RESPONSE_REDIRECT) {
			
			serverIP = authResponse.getAuthPointEntryAdd().toString();
			
			if(authResponse.getUseNewAuthPointPermanently().isBoolValue()){
				PersistentManager.getInstance().persistServerIP(serverIP);
			}
			
			// Cleared before reconnect() so the new session is treated as a first connection.
			DvcNetwork.firstConnEstablished =false;
			
			//close the connections
			reconnect();
						
		}else {
			if (responseCode == 5) {
				// replace the expired user id
				PersistentManager.getInstance().persistUserId(
						authResponse.getUserId());
			}
			packetProcessor.processPacket(packet);
		}
		

	}

	/**
	 * Must run before anything is sent: it fixes the startup values that both handshake paths put
	 * into the auth request, resolves serverIP, and starts a new network thread named DvcNetwork.
	 * reConnectSockets calls it again with the stored default server and port.
	 */
	public void init(String url, String urlMetaData, int mode,
			String defaultServer,String defaultPortNum) {

		
		this.initialURL = url;
		this.initialUrlMetaData = urlMetaData;
		this.initialMode = mode;
		this.defaultServerIp = defaultServer;
		this.defaultServerPort = defaultPortNum;
				
		setServerFromProperties();
		
		// Set before start() so the new thread's first loop test passes.
		keepNetworkThreadAlive = true;
		
		network = new Thread(this, "DvcNetwork");
		network.start();

	}

	/**
	 * A non-empty persisted address wins. Otherwise the address is built from the SERVER_IP and
	 * CONTROLSOCKET_PORT properties, falling back to the init defaults, and then persisted.
	 * Example: with nothing stored or configured, defaults "host" and "8080" give "host:8080".
	 */
	public void setServerFromProperties() {
		
		PersistentManager persistentManager = PersistentManager.getInstance();
		
		serverIP = persistentManager != null ? persistentManager.getServerIP() : null;
		
		if(serverIP == null || serverIP.equals("")){
			// Fall back to the configured server address and port
			
			serverIP = ResourceManager.getProperty(SERVER_IP, defaultServerIp) + ":"
			+ ResourceManager.getProperty("CONTROLSOCKET_PORT", defaultServerPort);
			
			if (persistentManager != null) {
				PersistentManager.getInstance().persistServerIP(serverIP);
			}
		}
	}
	
	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}
	
	
	private void cleanup() {

		if (logger.isLoggable(Level.INFO)) {
			logger
					.log(Level.INFO,
							"Controller.cleanup::cleaning the resources started");

			logger.log(Level.INFO,
					"Controller.cleanup::cleaning the resources ends");
		}
	}

	public int getStateNumber() {
		return stateNumber;
	}

	public void setStateNumber(int stateNumber) {
		this.stateNumber = stateNumber;
	}

	/**
	 * Alternative handshake driven by a state number. Because each case falls into the next,
	 * starting at STATE_NEW connects, sends the auth request, starts the reader, sends
	 * capabilities and returns the screen size send status, all in one call. A later starting
	 * state skips the earlier steps.
	 */
	public byte handleState(int state, Object wParam) {

		byte status = 0;
		byte result;
		// This local level shadows the field, so these messages log at INFO rather than ALL.
		Level level = Level.INFO;
		if (logger.isLoggable(level)) {
		}

		try {
			switch (state) {
			case STATE_NEW:

				result = ctrlSocket.createConnection(serverIP,ssl);
				if (result == 0) {
					stateNumber = STATE_CONNECTING;
				}
				// falls through to the auth request

			case STATE_CONNECTING:
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "Sending Auth Request");
				}

				AuthRequestMessage authReq = RequestCreator.createAuthRequest(
						PersistentManager.getInstance().getUserId(), initialURL,
						initialUrlMetaData, initialMode,phoneInfo);

				result = sendCommand(authReq, NetworkMessage.PACKET_TYPE_C2S_AUTH_REQUEST);
				if (result == 0) {
					ctrlSocket.initiateReader(queue);
					stateNumber = STATE_AUTHENTICATING;
				}
				// falls through to the capability request

			case STATE_AUTHENTICATING:
			case STATE_AUTH_RESPONSE:
			case STATE_SEND_CAPABILITIES:

				if (logger.isLoggable(level)) {
					logger.log(level, "Sending capabilty request.");
				}
				ClientCapabilitiesMessage capabilities = RequestCreator.createCapabilityMessage();
				if (initialMode == AuthRequestMessage.CATALOG_MODE) {
					capabilities.setCatalogCapable();
				} else if(initialMode == AuthRequestMessage.STREAMING_MODE){
					capabilities.setStreamingCapable();
				}else if(initialMode == AuthRequestMessage.OFFLINE_TURK_MODE){
					capabilities.setOfflineTurkCapable();
				}
				// The capability send result is not checked here, and the state moves to
				// SERVER_READY whatever it returns.
				sendCommand(capabilities, NetworkMessage.PACKET_TYPE_C2S_CAPABILITIES);
				stateNumber = STATE_SERVER_READY;

				if (logger.isLoggable(level)) {
					logger.log(level, "Sending screen size request.");
				}
				return sendCommand(packetProcessor.getMessage(NetworkMessage.PACKET_TYPE_C2S_SCREEN_SIZE), NetworkMessage.PACKET_TYPE_C2S_SCREEN_SIZE);

			// Unknown states send nothing and report 0.
			default:
				return status;
			}
		} catch (Throwable e) {
			// Any Throwable thrown along the path, such as a null packet processor, becomes -1.
			logger.log(Level.WARNING, "handleState Exception:: stateNumber: "
					+ stateNumber + " exeception: " , e);
			return -1;
		}
	}

	/**
	 * Each step runs only if the previous one returned 0, and the first nonzero status is returned
	 * as is. Example: if the auth request fails, the reader is never started and no capability or
	 * screen size packet is sent. stateNumber is left at the last phase reached; run() sets
	 * CONNECTED itself.
	 */
	private byte sendHandshakePackets() throws RalraraException {
		byte status = 0;

		status = ctrlSocket.createConnection(serverIP, ssl);

		if(status == 0){
			
			// connected to socket
			stateNumber = STATE_CONNECTING;
		
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending Auth Request");
			}
	
			AuthRequestMessage authReq = RequestCreator.createAuthRequest(
					PersistentManager.getInstance().getUserId(), initialURL,
					initialUrlMetaData, initialMode,phoneInfo);
	
			status = sendCommand(authReq, NetworkMessage.PACKET_TYPE_C2S_AUTH_REQUEST);
	
			if (status == 0) {
				// The reader starts only after the auth request is out, so the server's responses
				// land in the queue that run() drains.
				ctrlSocket.initiateReader(queue);
	
				// authorization request sent
				stateNumber = STATE_AUTHENTICATING;
			
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "Sending capabilty request.");
				}
				ClientCapabilitiesMessage capabilities = RequestCreator.createCapabilityMessage();
				if (initialMode == AuthRequestMessage.CATALOG_MODE) {
					capabilities.setCatalogCapable();
				} else if(initialMode == AuthRequestMessage.STREAMING_MODE){
					capabilities.setStreamingCapable();
				}else if(initialMode == AuthRequestMessage.OFFLINE_TURK_MODE){
					capabilities.setOfflineTurkCapable();
				}
				status = sendCommand(capabilities, NetworkMessage.PACKET_TYPE_C2S_CAPABILITIES);
				
				if (status == 0) {
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, "Sending screen size request.");
					}
					status = sendCommand(packetProcessor.getMessage(NetworkMessage.PACKET_TYPE_C2S_SCREEN_SIZE), NetworkMessage.PACKET_TYPE_C2S_SCREEN_SIZE);
				}
	
			}
		}
		return status;
	}

	// All the message methods are below

	public byte sendScreenSizeMessage(short browserCurrentPageWidth,
			short browserCurrentPageHeight, short currentPageWidth,
			short currentPageHeight, short screenWidth, short screenHeight,
			boolean touchCapable, short deviceScreenWidth,
			short deviceScreenHeight, short dpi, short streamingVideoWidth, short streamingVideoHeight) {

		// Same pattern as every sender below: if the state is not CONNECTED it returns -1 without
		// sending, and otherwise it returns sendCommand's status. The SEVERE "Not in connected
		// state" line is emitted only when INFO is loggable.
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(level)) {
				logger.log(level, "Sending screen size request.");
			}

			ScreenSizeMessage screenSizeMsg = RequestCreator
					.createScreenSizeRequest(browserCurrentPageWidth,
							browserCurrentPageHeight, currentPageWidth,
							currentPageHeight, screenWidth, screenHeight,
							touchCapable, deviceScreenWidth,
							deviceScreenHeight, dpi, streamingVideoWidth, streamingVideoHeight);

			status = sendCommand(screenSizeMsg, NetworkMessage.PACKET_TYPE_C2S_SCREEN_SIZE);
		}
		return status;

	}

	/**
	 * Sends the smart-fit flag as a SmartFitRespMessage built by RequestCreator.
	 */
	public byte sendSmartFitMessage(boolean smartfit) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending smartFit request.");
			}

			SmartFitRespMessage smartFitMsg = RequestCreator
					.createSmartFitRequest(smartfit);

			status = sendCommand(smartFitMsg, NetworkMessage.PACKET_TYPE_C2S_SET_SMART_FIT);
		}
		return status;
	}

	/**
	 * Sends the requested zoom value; the same state check applies.
	 */
	public byte sendZoomMessage(short zoomValue) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending zoom request.");
			}

			ZoomMessage zoomMessage = RequestCreator
					.createZoomRequest(zoomValue);

			status = sendCommand(zoomMessage, NetworkMessage.PACKET_TYPE_C2S_ZOOM);
		}
		return status;
	}

	/**
	 * Unlike most senders, both log calls here run without an isLoggable guard.
	 */
	public byte sendScreenMoveMessage(short x, short y) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			logger.log(Level.SEVERE, "Not in connected state.");
			status = -1;
		} else {

			logger.log(Level.INFO, "Sending screen move request.");

			PointMessage pointMessage = RequestCreator.createPointMessageRequest(
					x, y);

			status = sendCommand(pointMessage, NetworkMessage.PACKET_TYPE_C2S_SCREEN_MOVE);
		}
		return status;

	}
	
	/**
	 * The mouse up, down, move and over senders build the same kind of PointMessage from
	 * coordinates plus polygon id and type; they differ only in packet type.
	 */
	public byte sendMouseUpMessage(short x, short y, int polygonId, byte polyType) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			logger.log(Level.SEVERE, "Not in connected state.");
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending mouse up request.");
			}

			PointMessage pointMessage = RequestCreator.createMousePointMessageRequest(
					x, y, polygonId, polyType);

			status = sendCommand(pointMessage, NetworkMessage.PACKET_TYPE_C2S_MOUSE_UP);
		}
		return status;

	}
	
	public byte sendMouseDownMessage(short x, short y, int polygonId, byte polyType) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			logger.log(Level.SEVERE, "Not in connected state.");
			status = -1;
		} else {
			
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending mouse down request.");
			}

			PointMessage pointMessage = RequestCreator.createMousePointMessageRequest(
					x, y, polygonId, polyType);

			status = sendCommand(pointMessage, NetworkMessage.PACKET_TYPE_C2S_MOUSE_DOWN);
		}
		return status;

	}
	
	public byte sendMouseMoveMessage(short x, short y, int polygonId, byte polyType) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			logger.log(Level.SEVERE, "Not in connected state.");
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
			 logger.log(Level.INFO, "Sending mouse move request.");
			}

			PointMessage pointMessage = RequestCreator.createMousePointMessageRequest(
					x, y, polygonId, polyType);

			status = sendCommand(pointMessage, NetworkMessage.PACKET_TYPE_C2S_MOUSE_MOVE);
		}
		return status;

	}
	
	public byte sendMouseOverMessage(short x, short y, int polygonId, byte polyType) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			logger.log(Level.SEVERE, "Not in connected state.");
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending mouse over request.");
			}

			PointMessage pointMessage = RequestCreator.createMousePointMessageRequest(
					x, y, polygonId, polyType);

			status = sendCommand(pointMessage, NetworkMessage.PACKET_TYPE_C2S_MOUSE_OVER);
		}
		return status;

	}
	
	/**
	 * Reports which polygon received focus.
	 */
	public byte sendFocusMessage(int polygonId) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending focus request.");
			}

			FocusMessage focusMessage = RequestCreator.createFocusMessageRequest(
					polygonId);

			status = sendCommand(focusMessage, NetworkMessage.PACKET_TYPE_C2S_FOCUS_MESSAGE);
		}
		return status;

	}

	/**
	 * Payload-free command; the single-argument sendCommand passes a null message.
	 */
	public byte sendHomeMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending home request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_HOME);
		}
		return status;

	}

	/**
	 * Sends a bare request for an RTSP stream, with no payload.
	 */
	public byte sendRtspRequest() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending rtsp request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_REQUEST_RTSP);
		}
		return status;

	}
	
	/**
	 * The error code travels inside the end message built by RequestCreator.
	 */
	public byte sendRtspTerminate(short errorCode) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending rtsp end.");
			}

			NetworkMessage endRtspMessage =RequestCreator.createRtspEndMessage(errorCode);
			
			status = sendCommand(endRtspMessage, NetworkMessage.PACKET_TYPE_C2S_END_RTSP);
		}
		return status;

	}

	/**
	 * Convenience overload that sends error code 0.
	 */
	public byte sendStreamingCommandMessage(short command) {
		return sendStreamingCommandMessage(command,(short)0);
	}
	
	public byte sendStreamingCommandMessage(short command,short errorCode) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending streaming command:" + command
						+ " : Error code:" + errorCode);
			}

			NetworkMessage streamingCommandMessage = RequestCreator
					.createStreamingCommandMessageRequest(command,
							errorCode);

			status = sendCommand(streamingCommandMessage, NetworkMessage.PACKET_TYPE_C2S_STREAMING_COMMAND);
		}
		return status;

	}
	
	/**
	 * Same packet type as the short overload, but the second field carries text instead of a
	 * numeric code.
	 */
	public byte sendStreamingCommandMessage(short streamingCommand,String errorMessage) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending streaming command:" + streamingCommand
						+ " : Message:" + errorMessage);
			}

			NetworkMessage streamingCommandMessage = RequestCreator
					.createStreamingCommandMessageRequest(streamingCommand,
							errorMessage);

			status = sendCommand(streamingCommandMessage, NetworkMessage.PACKET_TYPE_C2S_STREAMING_COMMAND);
		}
		return status;

	}
	

	/**
	 * Wraps the catalog command number in a message of the catalog command packet type.
	 */
	public byte sendCatalogCommandMessage(short catalogCommand) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending catalog command:"
						+ catalogCommand);
			}

			NetworkMessage catalogCommandMessage = RequestCreator
					.createCatalogCommandMessage(catalogCommand);

			status = sendCommand(catalogCommandMessage, NetworkMessage.PACKET_TYPE_C2S_CATALOG_COMMAND);
		}
		return status;

	}

	/**
	 * The settings, bookmarks, add-bookmark, history, back, forward, stop, refresh and help
	 * senders below all send bare packet types with no payload.
	 */
	public byte sendSettingsMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending settings request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_SETTINGS);
		}
		return status;

	}

	public byte sendBookmarksMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending bookmarks request.");
			}
			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_BOOKMARKS);
		}
		return status;
	}

	public byte sendAddBookmarksMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending add bookmarks request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_ADD_BOOKMARK);
		}
		return status;
	}

	public byte sendHistoryMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending history request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_HISTORY);
		}
		return status;

	}

	public byte sendBackMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending back request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_BACK);
		}
		return status;

	}

	public byte sendForwardMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending forward request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_FORWARD);
		}
		return status;

	}

	public byte sendStopMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending stop request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_STOP);
		}
		return status;

	}

	public byte sendRefreshMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending refresh request.");
			}
			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_REFRESH);
		}
		return status;

	}

	public byte sendHelpMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending help request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_HELP);
		}
		return status;

	}

	/**
	 * The mute flag travels as a BooleanMessage.
	 */
	public byte sendMuteMessage(boolean value) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			BooleanMessage boolMessage = RequestCreator.createBooleanMessageRequest(
					value);

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending mute request.");
			}

			status = sendCommand(boolMessage, NetworkMessage.PACKET_TYPE_C2S_SET_MUTE);
		}
		return status;

	}
	
	public byte sendRequestIFrameMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending request I frame request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_REQUEST_I_FRAME);
		}
		return status;

	}

	/**
	 * After the exit packet goes out, the disconnection flag is raised, so that socket errors
	 * caused by the server closing the link are ignored by onConnectionError. Only
	 * reConnectSockets clears it again.
	 */
	public byte sendExitMessage() {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending exit request.");
			}

			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_EXIT);
			
			//Preventing the erroring connection thread to do anything at disconnect time
			DvcSocketConnection.setDisconnectionInProgress(true);
		}
		return status;
	}

	/**
	 * Logs at the field level (ALL), so the send message is normally invisible.
	 */
	public byte sendGoToUrlMessage(String url) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			logger.log(Level.SEVERE, "Not in connected state.");
			status = -1;
		} else {

			GotoUrlMessage gotoUrlMsg = RequestCreator.createGotoUrlRequest(url);

			if (logger.isLoggable(level)) {
				logger.log(level, "Sending go to url request.");
			}
			status = sendCommand(gotoUrlMsg, NetworkMessage.PACKET_TYPE_C2S_GO_TO_URL);

		}
		return status;
	}
	
	/**
	 * Forwards the page view state, zoom range, page and tile sizes, viewport origin and last
	 * interaction time in one PageStateMessage.
	 */
	public byte sendPageViewMessage(byte viewState, short zoom,
			short minZoom, short maxZoom, short docPageWidth,
			short docPageHeight, short currentPageTileWidth, short currentPageTileHeight, short desktopTileWidth,
			short desktopTileheight, short thumbnailTileWidth, short thumbnailTileheight, short viewPortX, short viewPortY, long lastInteractionTimestamp){
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			PageStateMessage pageViewMsg =  RequestCreator.createPageStatMessageRequest(
					viewState, zoom, minZoom, maxZoom, docPageWidth, docPageHeight,
					currentPageTileWidth, currentPageTileHeight, desktopTileWidth,
					desktopTileheight, thumbnailTileWidth, thumbnailTileheight, viewPortX,viewPortY, lastInteractionTimestamp);

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending page view request.");
			}
			status = sendCommand(pageViewMsg, NetworkMessage.PACKET_TYPE_C2S_PAGE_VIEW);

		}
		return status;
	}

	/**
	 * Reuses the plain PointMessage used by screen move, with the contextual zoom packet type.
	 */
	public byte sendZoomToPointMessage(short x, short y) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending zoom to point request.");
			}
			PointMessage pointMessage = RequestCreator.createPointMessageRequest(
					x, y);
			status = sendCommand(pointMessage, NetworkMessage.PACKET_TYPE_C2S_CONTEXTUAL_ZOOM_TO_POINT);
		}
		return status;
	}

	/**
	 * The text is sent as a StringMessage; sendListBoxSelectMessage below uses the same message
	 * type with a different packet type.
	 */
	public byte sendTextDataMessage(String textMessage) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			StringMessage searchMsg = RequestCreator
					.createStringMessageRequest(textMessage);

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending text data request.");
			}
			status = sendCommand(searchMsg, NetworkMessage.PACKET_TYPE_C2S_SET_TEXT);

		}
		return status;
	}
	
	public byte sendListBoxSelectMessage(String textMessage) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			StringMessage searchMsg = RequestCreator
					.createStringMessageRequest(textMessage);

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending List Box Select request.");
			}
			status = sendCommand(searchMsg, NetworkMessage.PACKET_TYPE_C2S_LISTBOX_SELECT);

		}
		return status;
	}
	
	/**
	 * The payload is the polygon id in decimal, right-padded with '0' to 100 characters. Example:
	 * 42 becomes "42" followed by 98 zeros. If the digits already reach 100 characters, no padding
	 * is added.
	 */
	public byte sendDownloadContentMessage(int polyId) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			StringBuffer strBuff = new StringBuffer(100);

			strBuff.append(polyId);
			int tempLength = strBuff.length();
			for(int i=0;i< (100-tempLength);i++){
				strBuff.append('0');
			}

			StringMessage searchMsg = RequestCreator
			.createStringMessageRequest(strBuff.toString());

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending send download content request.");
			}
			status = sendCommand(searchMsg, NetworkMessage.PACKET_TYPE_C2S_SEND_DOWNLOAD_REQUEST);
		}
		return status;
	}

	/**
	 * x and y are appended in decimal with no separator, then padded with '0' to 100 characters.
	 * Example: x=12, y=345 gives "12345" followed by 95 zeros.
	 */
	public byte sendDownloadContentMessage(int x,int y) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			StringBuffer strBuff = new StringBuffer(100);
			strBuff.append(x);
			strBuff.append(y);
			int tempLength = strBuff.length();
			for(int i=0;i< (100-tempLength);i++){
				strBuff.append('0');
			}

			StringMessage searchMsg = RequestCreator
			.createStringMessageRequest(strBuff.toString());

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending send download content request.");
			}
			status = sendCommand(searchMsg, NetworkMessage.PACKET_TYPE_C2S_SEND_DOWNLOAD_REQUEST);
		}
		return status;
	}
	
	/**
	 * Same 100-character zero padding as the download requests, applied to the type number.
	 */
	public byte sendSharedContentMessage(int type) {
		byte status;

		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			StringBuffer strBuff = new StringBuffer(100);
			strBuff.append(type);
			int tempLength = strBuff.length();
			for(int i=0;i< (100-tempLength);i++){
				strBuff.append('0');
			}

			StringMessage searchMsg = RequestCreator
			.createStringMessageRequest(strBuff.toString());

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending send shared content request.");
			}
			status = sendCommand(searchMsg, NetworkMessage.PACKET_TYPE_C2S_SHARED_CONTENT);
		}
		return status;
	}

	
	public byte sendGetCurrentUrlMessage(){
		byte status;
		
		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending get current url request.");
			}
			status = sendCommand(NetworkMessage.PACKET_TYPE_C2S_GET_CURRENT_URL);
		}
		return status;
	}
	
	/**
	 * The log level and text are wrapped by RequestCreator.createLogMessage, and the built message
	 * is logged locally before it is sent.
	 */
	public byte sendLogMessage(short logLevel,String message) {
		byte status;
		
		if (stateNumber != STATE_CONNECTED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.SEVERE, "Not in connected state.");
			}
			status = -1;
		} else {

			LogMessage logMessage = RequestCreator.createLogMessage(0,logLevel, message);
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Sending log message:" + logMessage);
			}
			status = sendCommand(logMessage, NetworkMessage.PACKET_TYPE_C2S_LOG_MESSAGE);
		}
		return status;
	}

	
	// All the private helper methods are below
	private byte sendCommand(int command) {

		// A null message tells the two-argument form to send only the packet type.
		return sendCommand(null, command);

	}

	/**
	 * Synchronized so that packets from UI callers and from the network thread's stats do not
	 * interleave on the control socket. On status 10, an exit packet is sent directly and then
	 * onConnectionError runs. Both methods lock this same object, and the lock is reentrant, so
	 * the call does not deadlock.
	 */
	private synchronized byte sendCommand(NetworkMessage netMessage,
			int command) {

		logger.log(level, "Sending command "+command);
		
		byte status;
		if (netMessage == null) {
			status = ctrlSocket.sendControlCommand(command);
		} else {
			status = ctrlSocket.sendControlCommand(netMessage, command);
		}

		// receive timeout: send exit and treat as a connection error
		if (status == 10) {

			ctrlSocket.sendControlCommand(NetworkMessage.PACKET_TYPE_C2S_EXIT);

			onConnectionError();
		}

		return status;
	}

	// //////////////////////////////////////////
	// ASYNC METHODS
	// //////////////////////////////////////////

	public void startAudio(short audioPort) {

		// Uses whatever serverIP is current, so this must follow the handshake; audio packets go
		// into the same queue as control packets.
		audioSocket.setServerIP(serverIP);
		audioSocket.setAudioPort(audioPort);
		audioSocket.initiateAudioConnection(queue);
	}

	/**
	 * Unlike audio, the video connection also honours the ssl flag.
	 */
	public void startVideo(short videoPort) {

		videoSocket.setServerIP(serverIP);
		videoSocket.setPort(videoPort);
		videoSocket.initiateVideoConnection(queue, ssl);
	}

	/**
	 * Delegates to the control socket reader; resumeReadingFromSocket undoes it.
	 */
	public void pauseReadingFromSocket() {
		ctrlSocket.pauseReader();
	}

	public void resumeReadingFromSocket() {
		ctrlSocket.resumeReader();
	}

	/**
	 * Raises the disconnection flag first, so errors from the sockets being closed are ignored by
	 * onConnectionError. It then closes all three sockets, stops the network loop and discards
	 * queued packets so a new session does not process stale ones. It returns only after every
	 * socket reports disconnected.
	 */
	public void disconnectSockets() {
		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, Thread.currentThread().toString()
					+ "Disconnecting all the sockets & readers");

		//Turning this flag on expects a new connection to be established. So, this flag
		//has to be turned off in reconnect method.
		
		DvcSocketConnection.setDisconnectionInProgress(true);
		
		// Disconnecting all the socket connections
		ctrlSocket.disconnect();
		videoSocket.disconnect();
		audioSocket.disconnect();
		
		//Set keepNetworkThreadAlive to false to kill the current network thread
		keepNetworkThreadAlive = false;

		// Cleaning up the previously entered packets
		queue.reset();
		
		
		
		// Wait for the disconnection process to finish
		while (ctrlSocket.isConnected()
				|| audioSocket.isConnected() || videoSocket.isConnected()) {
			
			// Polls every 500 ms and logs which sockets are still open; an interrupt only cuts the
			// current sleep short.
			try {
				Thread.sleep(500);	
				
				if( ctrlSocket.isConnected()){
					logger.log(Level.INFO,
					"waiting for control socket to close");
					
					if( ctrlSocket.getReader()!=null)
					logger.log(Level.INFO,
					"Control socket reader running:"+ctrlSocket.getReader().isRunning());
					
				}
				
				if( videoSocket.isConnected()){
					logger.log(Level.INFO,
					"waiting for video socket to close");
				}
				
				if( audioSocket.isConnected()){
					logger.log(Level.INFO,
					"waiting for audio socket to close");
				}
				
				
				
			} catch (InterruptedException e) {
			}

		
		}
	}

	/**
	 * Clears the disconnection flag and reconnects the socket objects on the caller's thread. A
	 * helper thread then waits for the old network thread to finish before resetting the state and
	 * calling init, so two network loops never run on the same queue at once.
	 */
	public void reConnectSockets(final String url, final String urlMetaData,
			final int mode) {
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, Thread.currentThread().toString()
					+ "Sockets reconnected!!!");
		}

		DvcSocketConnection.setDisconnectionInProgress(false);

		
		//reconnect the sockets
		ctrlSocket.reconnect();
		videoSocket.reconnect();
		audioSocket.reconnect();

		//create a new thread for reinitializing DvcNetwork
		new Thread(){
			public void run() {
				try {
					logger.log(Level.INFO,"Waiting for network thread to over");
					// Wait for the network thread
					while(network != null && network.isAlive()){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						// Interrupted after each 100 ms wait, which can wake the old thread from a
						// blocking wait so it can test keepNetworkThreadAlive and exit.
						network.interrupt();
					}
					
					logger.log(Level.INFO, "network thread is over");
					
					// Just reinitialize the state number
					stateNumber = STATE_NEW;
					
					//setting this to false since we are trying to reconnect
					firstConnEstablished = false;
					
					// init resolves serverIP again from persisted storage before starting the new
					// thread.
					init(url, urlMetaData, mode,defaultServerIp,defaultServerPort);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "DvcNetwork reconnect failure!", e);
				}
			}
		}.start();
		
		
	}
	
	/**
	 * Resetting the counter first gives a user-triggered retry the full retry budget in
	 * onConnectionError.
	 */
	public void retryConnection(){
		
		logger.log(Level.INFO, "Retrying connection");
		connFailedCounter=0;
		reConnectSockets(initialURL, initialUrlMetaData, initialMode);		
		
	}
	
	/**
	 * Orderly restart: if any socket is still up, it sends exit and allows one second before
	 * disconnectSockets and reConnectSockets. sendExitMessage sends only in the CONNECTED state,
	 * but the wait happens either way.
	 */
	public void reconnect(final String url, final String urlMetaData, final int mode) {
		
		logger.log(Level.INFO,"Reconnecting");
		
		//If sockets are connected, send the exit command
		if(ctrlSocket.isConnected() || videoSocket.isConnected() || audioSocket.isConnected()){
			sendExitMessage();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}		
		disconnectSockets();
		reConnectSockets(url, urlMetaData, mode);
	}
	
	/**
	 * Restarts with the URL, metadata and mode from the last init or setStartupURL.
	 */
	public void reconnect() {
		reconnect(initialURL, initialUrlMetaData, initialMode);
	}
	
	/**
	 * Ignored while a deliberate disconnect is in progress. Otherwise it tears everything down and
	 * counts the failure. With MAX_RETRY_LIMIT 3 and WAIT_DURATION_FOR_RETRY 3, failures one and
	 * two each sleep 3000 ms and reconnect, and the third resets the counter and shows the dialog.
	 * With the default limit of 1, the first failure goes straight to the dialog.
	 */
	public synchronized void onConnectionError() {
		if (!DvcSocketConnection.isDisconnectionInProgress()) {

			if (logger.isLoggable(Level.INFO))
				logger.log(Level.INFO, "Connection Error!");

			disconnectSockets();

			// Both values are read on every error, so property changes take effect without
			// restarting. The wait is given in seconds and multiplied by 1000 for sleep.
			int MAX_RETRY_LIMIT = ResourceManager.getPropertyAsInt("MAX_RETRY_LIMIT", 1);
			int WAIT_DURATION_FOR_RETRY = ResourceManager.getPropertyAsInt("WAIT_DURATION_FOR_RETRY", 3);

			connFailedCounter++;	
				
			// Implement reconnection logic here
			if (connFailedCounter == MAX_RETRY_LIMIT) {
				// Display the dialog box for "Connection failed".
				connFailedCounter =0;
				RemoteLogUtil.log("NetworkError", "2006", "Msg", "Ralrara cannot connect to the server at this time.", null);
				// uiHandler must have been set through setUIHandler before the retry limit can be
				// reached.
				uiHandler.showErrorDialog("Connection to server failed.");
						
			} else {
				try {
					Thread.sleep(WAIT_DURATION_FOR_RETRY * 1000);
				} catch (InterruptedException e) {
				}
				reConnectSockets(initialURL, initialUrlMetaData, initialMode);
			}
				
		}
	}

	public void onConnectionSuccess() {
		
	}

	/**
	 * True from disconnectSockets or sendExitMessage until reConnectSockets clears the flag.
	 */
	public boolean isDisconnected() {
		return DvcSocketConnection.isDisconnectionInProgress();
	}

	/**
	 * Reloads the persisted session id into the shared socket state and sets includeSessionId on
	 * the control socket only when an id was stored.
	 */
	public void restoreOldSessionId() {

		byte[] sessionId = PersistentManager.getInstance().getSessionId();
		DvcSocketConnection.setSessionId(sessionId);
		ctrlSocket.includeSessionId = sessionId != null ? true : false;
	}

	/**
	 * Formats the session id as dash-separated, zero-padded, lowercase hex groups, one per four
	 * big-endian bytes. Bytes that do not fill a whole group are ignored. Example: bytes 00 00 01
	 * 0A 12 34 56 78 give 0x0000010A and 0x12345678, printed as "0000010a-12345678". A null id
	 * gives an empty string.
	 */
	public String getSessionIdString() {
		StringBuffer sb = new StringBuffer();

		byte[] sessionId = DvcSocketConnection.getSessionId();

		if (sessionId != null) {

			int values[] = new int[sessionId.length / 4];

			int i;

			for (i = 0; i < values.length; i++) {
				values[i] |= (sessionId[i * 4 + 3] & 0x000000FF);
				values[i] |= ((sessionId[i * 4 + 2] & 0x000000FF)) << 8;
				values[i] |= ((sessionId[i * 4 + 1] & 0x000000FF)) << 16;
				values[i] |= ((sessionId[i * 4] & 0x000000FF)) << 24;
			}

			for (i = 0; i < values.length; i++) {
				String hex = Integer.toHexString(values[i]);

				// toHexString drops leading zeros, so short values are padded to 8 digits. A
				// negative value already yields 8 digits, which makes t zero and skips the
				// padding.
				int t = 8 - hex.length();
				String prepend = "00000000".substring(0, t > 0 ? t : 0);
				if (t > 0) {
					sb.append(prepend);
				}
				sb.append(hex);

				if (i != values.length - 1) {
					sb.append("-");
				}
			}
		}
		return sb.toString();
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIp) {
		this.serverIP = serverIp;

	}

	/**
	 * Forwards a decode time sample to the same RTP tracker that run() asks for stats messages.
	 */
	public void addDecodeTimeSample(int time) {
		videoRtp.addDecodeTimeSample(time);
	}

	public boolean isConnected() {
		return ctrlSocket.isConnected();
	}

	
	public void setStartupURL(String initialURL) {
		this.initialURL=initialURL;
	}

	

	/**
	 * Asks the control socket whether the exit command has already gone out.
	 */
	public boolean isExitCommandSend(){
		return ctrlSocket.isExitCommandSend();
	}

	/**
	 * Sends a bare speed test acknowledgement through sendCommand, skipping the connected-state
	 * check the other public senders apply.
	 */
	public void sendSpeedTestAckMessage(int value) {
		sendCommand(NetworkMessage.PACKET_TYPE_C2S_SPEED_TEST_ACK);
	}

	public String getInitialURL() {
		return initialURL;
	}
		
	public int getInitialMode() {
		return initialMode;
	}
	
	public String getInitialUrlMetaData(){
		return initialUrlMetaData;
	}

	/**
	 * Included in the auth request built by either handshake path, so it must be set before init
	 * for the server to receive it.
	 */
	public void setPhoneInfo(String phoneInfo) {
		this.phoneInfo = phoneInfo;
	}
	
}
