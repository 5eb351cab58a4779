/*
 * Runs the client side of a streaming session. It takes packets from the control connection,
 * writes media bytes into a local RTSP server that the media player reads from, and reports
 * session stats and errors back to the server. All state is static, so init must run once before
 * any other static method. init builds the RTSP server, the data channel and the buffer
 * controller, stores the service, and registers the single instance with DvcNetwork for packets
 * and UI callbacks. Incoming packets go through processPacket to the auth, command and data
 * handlers, while outgoing messages go through sendMessage. shutDown clears rtspServer, so init
 * must run again before methods that use it.
 */
package com.ralrara.comms;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ralrara.android.media.channel.RTSPDataChannel;
import com.ralrara.android.rtsp.RTSPServer;
import com.ralrara.application.ResourceManager;
import com.ralrara.browser.mediaplayer.FileServiceProvider;
import com.ralrara.browser.mediaplayer.MediaPlayerBufferController;
import com.ralrara.browser.utils.MLog;
import com.ralrara.db.PersistentManager;
import com.ralrara.db.provider.DefaultPersistentContentProvider;
import com.ralrara.mobile.controller.DvcNetwork;
import com.ralrara.mobile.controller.MessageDispatcher;
import com.ralrara.mobile.messages.AuthResponseMessage;
import com.ralrara.mobile.messages.ClientCapabilitiesMessage;
import com.ralrara.mobile.messages.LogMessage;
import com.ralrara.mobile.messages.MediaSettingsMessage;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.ServerStateInfoMessage;
import com.ralrara.mobile.messages.StreamingCommandMessage;
import com.ralrara.mobile.messages.StreamingMediaMessage;
import com.ralrara.mobile.network.io.request.RequestCreator;
import com.ralrara.mobile.network.io.response.ResponsePacket;
import com.ralrara.mobile.util.DeviceInfoUtil;
import com.ralrara.mobile.util.INetworkPacketProcessor;
import com.ralrara.mobile.util.RemoteLogUtil;
import com.ralrara.mobile.util.UIHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Will take full control over Streaming Server and Control Message Server
 */
public class CommsManager implements INetworkPacketProcessor, UIHandler {

	private static Logger logger = Logger.getLogger(CommsManager.class.getName());

	/**
	 * Set by the constructor and used by many static methods to reach the player UI; it is null
	 * until init runs.
	 */
	private static CommsService service;

	/**
	 * Shared network object; init configures it, handleStreamingData pauses and resumes its reads,
	 * and shutDown disconnects it.
	 */
	private static DvcNetwork dvcNetwork = DvcNetwork.getInstance();

	// The streaming server the media player connects to
	private static RTSPServer rtspServer;

	// holds the audio and video information in an inter-threaded communication
	// fashion
	private static RTSPDataChannel rtspDataChannel;

	// holds the properties associated with media network buffering during play
	// back
	private static MediaPlayerBufferController mediaBufferController;

	// When was the time video stated playing?
	private static long videoStartTime;

	// total audio frames streamed for an media encode session
	private static int totalNumOfAudioFrames;

	// total video frames streamed for an media encode session
	public static int totalNumOfVideoFrames;

	// total bytes streamed for an media encode session
	public static long totalStreamingBytes;

	/**
	 * Lets static callbacks such as onBufferingTimeOut reach the instance method showErrorDialog;
	 * set in the constructor, so it is null before init.
	 */
	private static CommsManager instance;

	/**
	 * Video size recorded by notifyStreamingStart and sent back in the screen size request; both
	 * stay 0 until that call.
	 */
	private static short videoWidth;

	private static short videoHeight;

	/**
	 * Zero means no error recorded yet; getStreamingErrorCode fills it in on demand and
	 * notifyStreamingStart clears it back to zero.
	 */
	private static int streamingErrorCode;


	/**
	 * Private, so init is the only way to create it; the display size is stored in
	 * MediaSettingsMessage here, before any message that carries it is built.
	 */
	private CommsManager(CommsService service) {
		CommsManager.service = service;
		instance = this;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		MediaSettingsMessage.setScreenWidth(displayMetrics.widthPixels);
		MediaSettingsMessage.setScreenHeight(displayMetrics.heightPixels);
	}

	public static void init(final CommsService service) {
		CommsManager cmgr = new CommsManager(service);

		// Set before the RTSP server starts because startRTSPServer reads the OS version through
		// DeviceInfoUtil.
		DeviceInfoUtil.setDeviceInfoProvider(new AndroidDeviceInfoProvider(service));

		rtspServer = new RTSPServer();
		FileServiceProvider fsp = new FileServiceProvider(service);
		rtspServer.setInputStreamProvider(fsp);
		startRTSPServer();

		rtspDataChannel = RTSPDataChannel.getInstance();
		mediaBufferController = new MediaPlayerBufferController();

		// Keeps a local config file in the application's files directory.
		readPropFromCard(service);

		// These lookups come after readPropFromCard so that they read the properties it loaded.
		RemoteLogUtil.setEnabled(ResourceManager.getPropertyAsBoolean("UNCLE_SERVER_LOG_ENABLED", true));
		RemoteLogUtil.setServerIP(ResourceManager.getProperty("UNCLESERVERNAME", "remotelog.example"));

		// make the running flag to false
		PersistentManager pm = PersistentManager.getInstance(new DefaultPersistentContentProvider());
		pm.reset();

		String sfUrl = ResourceManager.getProperty("SERVER_IP", "entry.example");
		// Joins host and control port with a colon, e.g. a host value and port 4243 give
		// host:4243; the same string is persisted and handed to DvcNetwork.
		String serverIP = sfUrl + ":" + ResourceManager.getProperty("CONTROLSOCKET_PORT", "4243");

		CommsManager.setServerIP(serverIP);

		dvcNetwork.setSsl(ResourceManager.getPropertyAsBoolean("SSL_ENABLED", false));
		dvcNetwork.setServerIP(serverIP);
		// Makes this object the target of DvcNetwork's packet processing and UI callbacks, so
		// received packets arrive in processPacket.
		dvcNetwork.setNetworkPacketProcessor(cmgr);

		dvcNetwork.setUIHandler(cmgr);

		boolean defaultLoggingOn = ResourceManager.getPropertyAsBoolean("LOGGING_ENABLED", false);
		MLog.setGlobalEnabled(defaultLoggingOn);
		MediaPlayerBufferController.setInterMediaPlaybackTimeOut(ResourceManager.getPropertyAsLong("INTER_VIDEO_PLAYBACK_TIMEOUT", 10000L));
	} // CommsManager()

	/**
	 * Copies the bundled properties into the files directory if no local copy
	 * exists and loads the local copy. If that fails, the bundled properties
	 * are loaded instead.
	 * 
	 * @return true if the local copy was loaded
	 */
	public static boolean readPropFromCard(ContextWrapper contextWrapper) {
		// Both streams are declared outside the try so the finally block can close them whichever
		// path the method leaves by.
		InputStream in = null;
		InputStream is = null;
		File file = null;
		boolean copying = false;
		try {
			// Local file in the application's files directory
			file = new File(contextWrapper.getFilesDir() + File.separator + "ralrara.properties");

			// Copy a default properties file from the assets folder if no
			// local copy exists yet
			in = contextWrapper.getAssets().open("ralrara.properties");

			// The copy happens only when no local file exists, so later starts load the existing
			// local file and edits to it persist.
			if (!file.exists()) {
				// Marks a half-written file so the catch block deletes it and the next call copies
				// again instead of loading a truncated file.
				copying = true;
				file.createNewFile();

				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				PrintWriter writer = new PrintWriter(new FileWriter(file));
				try {
					String line;
					// Copies line by line, so println rewrites each line ending with the platform
					// separator.
					while ((line = reader.readLine()) != null) {
						writer.println(line);
					}
					writer.flush();
				} finally {
					writer.close();
				}
				copying = false;
				in.close();
			}

			is = new FileInputStream(file);
			ResourceManager.loadTextFile(is);
			return true;
		} catch (Exception e) {
			// Reached on any failure: missing asset, unwritable directory or a load error.
			logger.log(Level.WARNING, "Not able to copy config file into SDCard:" + e);
			if (copying)
				file.delete();
			InputStream fallback = null;
			try {
				// A fresh asset stream is opened because the first one may already be consumed or
				// closed.
				fallback = contextWrapper.getAssets().open("ralrara.properties");
				ResourceManager.loadTextFile(fallback);
				// only the bundled defaults were loaded
				return false;
			} catch (Exception e2) {
				// Both fallback outcomes return false, so the return value only tells whether the
				// local copy was loaded.
				return false;
			} finally {
				if (fallback != null) {
					try {
						fallback.close();
					} catch (Exception e3) {
						// do nothing
					}
				}
			}
		} finally {
			// These closes run on every path, including the returns inside try and catch.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// do nothing
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * A streaming command whose first argument is the Short 1 first zeroes the session counters
	 * and resets the channel, server and buffer controller, so the new stream's stats start from
	 * zero. The first argument must be a Short or the cast throws. The result is whatever
	 * MessageDispatcher returns.
	 */
	public static int sendMessage(int messageid, List args) {
		if (messageid == NetworkMessage.PACKET_TYPE_C2S_STREAMING_COMMAND) {
			short commandType = ((Short) args.get(0));
			if (commandType == 1) {
				totalNumOfAudioFrames = 0;
				totalNumOfVideoFrames = 0;
				totalStreamingBytes = 0;
				rtspDataChannel.reset();
				rtspServer.reset();
				mediaBufferController.restart();
			}
		}

		return MessageDispatcher.sendMessage(messageid, args);
	}

	/**
	 * Process the packets received over the control channel
	 */
	@Override
	public void processPacket(ResponsePacket packet) {
		// A null packet carries nothing to act on.
		if (packet == null) {
			return;
		}
		int packettype = packet.getMultiplexHeader().getPacketType();

		// firstConnEstablished becomes true on the first packet that is not an auth response and
		// is never set back to false here.
		if (!DvcNetwork.firstConnEstablished && packettype != NetworkMessage.PACKET_TYPE_S2C_AUTH_RESPONSE) {
			DvcNetwork.firstConnEstablished = true;
		}

		if (packet != null) {
			// Packet types not listed here are ignored.
			switch (packet.getMultiplexHeader().getPacketType()) {
			case NetworkMessage.PACKET_TYPE_S2C_AUTH_RESPONSE:
				// The server ID is unpacked as a little-endian IPv4 address for logging only; if
				// it can't be parsed, a warning is logged and handling continues.
				AuthResponseMessage authResponseMessage = (AuthResponseMessage) packet.getMessageData();
				try {
					logger.log(Level.INFO, "Streaming Server: {sessionid="
							+ dvcNetwork.getSessionIdString()
							+ ", serverid="
							+ InetAddress.getByAddress(intToByteArray(authResponseMessage.getServerID()))
									.getHostAddress() + "}");
				} catch (UnknownHostException e) {
					logger.log(Level.WARNING, "Could not parse server ip address from auth response: "
							+ authResponseMessage.getServerID());
				}

				handleAuthResponse(authResponseMessage);
				service.setBufferingProgressText("Optimizing for your device...\nThis could save you 75% bandwidth over Flash...");
				break;


			case NetworkMessage.PACKET_TYPE_S2C_SERVER_STATE:
				ServerStateInfoMessage serverStateMsg = (ServerStateInfoMessage) packet.getMessageData();
				if (serverStateMsg.getServerState() == ServerStateInfoMessage.PAGE_LOADED) {
					MessageDispatcher.onPageLoadSuccess();
				}
				break;

			case NetworkMessage.PACKET_TYPE_S2C_STREAMING_COMMAND:
				handleStreamingCommand((StreamingCommandMessage) packet.getMessageData());
				break;

			case NetworkMessage.PACKET_TYPE_S2C_STREAMING_DATA:
				handleStreamingData((StreamingMediaMessage) packet.getMessageData());
				break;

			case NetworkMessage.PACKET_TYPE_S2C_OFFLINE_TURK_DATA:
				logger.log(Level.SEVERE, "Got Offline turk data message");
				break;
			}
		} // if (packet != null)
	}// processPacket()

	/**
	 * Lowest byte first: 0x0100007F gives {0x7F, 0x00, 0x00, 0x01}, which InetAddress reads as
	 * 127.0.0.1.
	 */
	private static final byte[] intToByteArray(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	@Override
	public NetworkMessage getMessage(int key) {
		// Only the screen size key builds a message; any other key returns null.
		NetworkMessage msg = null;
		switch (key) {
		case NetworkMessage.PACKET_TYPE_C2S_SCREEN_SIZE:
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displayMetrics);

			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;
			// Turns the density scale into dots per inch, rounded: density 1.5 gives 1.5 * 160 +
			// 0.5 = 240.5, cast to 240.
			int rss = (int) (displayMetrics.density * 160f + 0.5f);

			// Screen width and height fill several size slots and are cast to short; the video
			// size comes from notifyStreamingStart and is 0 before it.
			msg = RequestCreator.createScreenSizeRequest((short) screenWidth, (short) screenHeight,
					(short) screenWidth, (short) screenHeight, (short) screenWidth, (short) screenHeight, true,
					(short) screenWidth, (short) screenHeight, (short) rss, videoWidth, videoHeight);
			break;
		}
		return msg;
	}

	/**
	 * Handles the streaming commands from server
	 */
	private void handleStreamingCommand(StreamingCommandMessage streamingControlMessage) {
		// ENTER starts the buffering timer, which startMediaPlayer later stops. EXIT and ERROR
		// record ERROR_FROM_SERVER so that getStreamingErrorCode keeps it instead of deriving
		// another code. Other commands are ignored.
		switch (streamingControlMessage.getCommand()) {
		case StreamingCommandMessage.COMMAND_STREAMING_ENTER:
			logger.log(Level.INFO, "Resetting RTSP Data channel before entering in to streaming mode");
			mediaBufferController.startBufferingTimer();
			break;
		case StreamingCommandMessage.COMMAND_STREAMING_EXIT:
			streamingErrorCode = StreamingCommandMessage.ERROR_FROM_SERVER;
			stopMediaPlayer();
			break;

		case StreamingCommandMessage.COMMAND_STREAMING_ERROR:
			streamingErrorCode = StreamingCommandMessage.ERROR_FROM_SERVER;
			mediaBufferController.stop();
			String errorMessage = streamingControlMessage.getParams().toString();
			// An error code of -1 adds nothing; any other code is appended, e.g. params text X
			// with code 5 shows "X Error code:5".
			if (streamingControlMessage.getErrorCode() != -1) {
				errorMessage += " Error code:" + streamingControlMessage.getErrorCode();
			}
			reportStreamingError("ServerStreamingError", null, "Msg", (errorMessage + ":" + streamingControlMessage.getErrorCode()));
			showErrorDialog(errorMessage);
			NetworkInfoUtil.stopMeasuringBandwidth();
			service.notifyStreamingErrorFromServer(streamingControlMessage.getErrorCode());

			break;
		}
	}// handleStreamingCommand()

	/**
	 * Handles the media streaming data from the server
	 */
	private void handleStreamingData(StreamingMediaMessage streamingMediaMessage) {

		try {
			// Frame counts are added even when the data chunk below is skipped.
			short audioFramesInMsg = streamingMediaMessage.getNumAudioFrames();
			totalNumOfAudioFrames += audioFramesInMsg;

			short videoFramesInMsg = streamingMediaMessage.getNumVideoFrames();
			totalNumOfVideoFrames += videoFramesInMsg;

			byte[] data = streamingMediaMessage.getMediaData().getBinaryData();
			// Only non-empty chunks whose first byte is below 0xFE reach the channel; a chunk
			// starting with 0xFE or 0xFF adds to the frame counts but not to totalStreamingBytes.
			if (data != null && data.length > 0 && (data[0] & 0xFF) < 0xFE) {

				// Write the data into the RTSP data channel
				try {

					// Bandwidth count, channel write and media info extraction run in this order.
					// If any of them throws, the chunk's bytes are not added to the total and the
					// overflow check is skipped.
					NetworkInfoUtil.onDataReceive(data.length);

					rtspDataChannel.write(data);

					mediaBufferController.extractMediaInfo(data);

					totalStreamingBytes += data.length;

					logger.log(Level.INFO, "Streaming Data: Added:" + data.length + " Total:"
							+ rtspDataChannel.getAvailableDataLength() + " Total Video Frames:"
							+ totalNumOfVideoFrames + " Total Audio Frames:" + totalNumOfAudioFrames);

				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in writing RTSP data into channel", e);
					return;
				}

				// Check the channel overflow
				if (rtspDataChannel.isChannelOverFlow() && !rtspDataChannel.isBlockedForWrite()) {
					// pause reading socket
					dvcNetwork.pauseReadingFromSocket();
					Thread t = new Thread() {
						@Override
						public void run() {

							// channel is full here, block until the
							// media player has consumed data
							rtspDataChannel.blockForWrite();

							// resume reading the data
							dvcNetwork.resumeReadingFromSocket();
						}
					};
					// Non-daemon, so the waiting thread keeps the process alive until the channel
					// drains and reading resumes.
					t.setDaemon(false);
					t.start();
				}// if (rtspDataChannel.isChannelOverFlow())
			}// if (data != null && data.length > 0)
		} catch (Exception e) {
			// Any other failure while handling the message stops the buffer controller; the
			// counters already added are kept.
			logger.log(Level.SEVERE, "Exception in handling streaming data", e);
			mediaBufferController.stop();
		}
	}// handleStreamingData()

	/**
	 * Starts the media player if it is not running yet and records the start
	 * time of the video.
	 * 
	 * @see #stopMediaPlayer()
	 */
	public synchronized static void startMediaPlayer() {
		// synchronized together with the isPlayerStarted check means concurrent callers start the
		// player once. videoStartTime is the base for TotalTime in notifyVideoPlaybackComplete.
		if (!service.isPlayerStarted()) {
			// Stop buffering timer if start is being called
			mediaBufferController.stopBufferingTimer();
			service.startMediaPlayer();
			videoStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Leaves the counters and streamingErrorCode untouched; callers that need an error code set it
	 * first, as the EXIT handler does.
	 */
	public static void stopMediaPlayer() {
		mediaBufferController.stop();
		service.stopMediaPlayer();
		NetworkInfoUtil.stopMeasuringBandwidth();
	}

	/**
	 * Handles the success or failure authentication message.
	 * 
	 * @param authResponseMessage
	 */
	private void handleAuthResponse(AuthResponseMessage authResponseMessage) {
		int responseCode = authResponseMessage.getResponseCode();
		String responseMessage = authResponseMessage.getResponseMessage();

		// Show error dialog based on response
		switch (responseCode) {
		case AuthResponseMessage.AUTH_RESPONSE_SUCCESS:
			break;
		case AuthResponseMessage.AUTH_RESPONSE_FORCED_UPGRADE:
			exitApp(true);
			break;
		case AuthResponseMessage.AUTH_RESPONSE_OPTIONAL_UPGRADE:
			break;
		default:
			showErrorDialog(responseMessage);
			exitApp(true);
			break;
		}
	}

	public static void exitApp(boolean forceCloseMPlayer) {

	}

	@Override
	public void showErrorDialog(String message) {
		// Marks the page load as failed, stops the player and then shows the message. Auth
		// failures, server streaming errors and buffering timeouts all end here.
		MessageDispatcher.onPageLoadError();
		service.stopMediaPlayer();
		service.showErrorMessage(message);
	}

	private static void startRTSPServer() {
		try {
			// Listens on a fixed local port. A failure is only logged, so init continues with a
			// server object that may not be listening.
			rtspServer.startServer(9554);
			rtspServer.setAndroidSdkVer(DeviceInfoUtil.getOsVersionNumber());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in starting RTSP server", e);
		}
	}

	private static void stopRTSPServer() {
		if (rtspServer != null) {
			try {
				rtspServer.stopServer();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in stopping RTSP server", e);
			}
			// Clearing the reference makes a repeated shutDown skip the stop, and getRtspServer
			// returns null afterwards.
			rtspServer = null;
		}
	}

	public static RTSPServer getRtspServer() {
		return rtspServer;
	}

	public static RTSPDataChannel getRtspDataChannel() {
		return rtspDataChannel;
	}

	public static void shutDown() {
		// Stop the RTSP server
		stopRTSPServer();

		// Send the exit command to server and wait for some time
		dvcNetwork.sendExitMessage();
		// Polls every 100 ms for about one second, roughly ten sleeps, until DvcNetwork reports
		// that the exit message was sent; sockets are disconnected either way.
		long startTime = System.currentTimeMillis();
		long now = startTime;
		while (!dvcNetwork.isExitCommandSend() && ((now - startTime) < 1000)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.log(Level.INFO, "Exiting!!!");
			now = System.currentTimeMillis();
		}
		dvcNetwork.disconnectSockets();
		// The running flag is cleared only when the exit message went out; commit always runs so
		// other persisted values are written.
		if (dvcNetwork.isExitCommandSend()) {
			PersistentManager.getInstance().persist("APP_RUNNING_FLAG", false);
		}
		PersistentManager.getInstance().commit();
		// Run Garbage Collector
		System.gc();
	}

	public static void notifyStreamingStart(short videoWidth, short videoHeight) {
		CommsManager.videoWidth = videoWidth;
		CommsManager.videoHeight = videoHeight;
		// Clearing the code lets getStreamingErrorCode derive a fresh result for this stream.
		streamingErrorCode = 0;
	}

	public static void notifyVideoPlaybackInitiate() {
	}

	public static void notifyVideoPlaybackComplete() {
		mediaBufferController.stop();
		NetworkInfoUtil.stopMeasuringBandwidth();

		// Example: a player started 90000 ms ago gives "key=RTSPStreamingStats, TotalTime=90000,
		// TotalBytes=…, AudioFrames=…, VideoFrames=…", sent as LOG_STATS.
		long totalTimeSpent = (System.currentTimeMillis() - videoStartTime);

		StringBuffer sb = new StringBuffer();
		sb.append("key=RTSPStreamingStats, TotalTime=");
		sb.append(totalTimeSpent);
		sb.append(", TotalBytes=");
		sb.append(totalStreamingBytes);
		sb.append(", AudioFrames=");
		sb.append(totalNumOfAudioFrames);
		sb.append(", VideoFrames=");
		sb.append(totalNumOfVideoFrames);

		// send log message to server
		dvcNetwork.sendLogMessage(LogMessage.LOG_STATS, sb.toString());
	}

	public static void setServerIP(String serverIP) {
		// Only the persisted copy is updated; DvcNetwork receives its server address separately in
		// init.
		PersistentManager.getInstance().persistServerIP(serverIP);
	}

	// NativeMediaPlayer related methods
	public static void onMPlayerBufferingCompleted() {
		// Passes media player buffering events on to the RTSP server; these need rtspServer set,
		// so they work only after init and before shutDown.
		rtspServer.onBufferingCompleted();
	}

	public static void onMPlayerBufferingStarted() {
		rtspServer.onBufferingStarted();
	}

	public static List<Integer> getMediaSettings() {
		return ClientCapabilitiesMessage.getMediaSettingsMessage().toList();
	}

	public static void setMediaDebugMessage(String msg) {
		service.setMediaDebugMessage(msg);
	}

	public static int updateMediaDuration(final long timeInMilli) {
		return service.updateMediaDuration(timeInMilli, rtspServer.getBufferedMediaDuration());
	}

	public static void setPauseEnable(boolean flag) {
		service.setPauseEnable(flag);
	}

	public static void setMediaSettings(List<Integer> params) {
		ClientCapabilitiesMessage.getMediaSettingsMessage().fromList(params);
	}

	public static void onBufferingTimeOut() {
		service.notifyBufferingTimeOut();
		// The byte total picks the cause: zero bytes since the last reset means the server sent
		// nothing, while any bytes mean data arrived too slowly. instance must already be set by
		// init.
		if (totalStreamingBytes == 0) {
			streamingErrorCode = StreamingCommandMessage.ERROR_NO_STREAMING_DATA_AND_TIMEOUT;
			reportStreamingError("ClientStreamingError", null, "Msg", "No streaming data from server");
			instance.showErrorDialog("We are having difficulties with this video and cannot play it at this time. Sorry for the inconvenience");
		} else {
			streamingErrorCode = StreamingCommandMessage.ERROR_NOT_ENOUGH_BANDWIDTH;
			reportStreamingError("ClientStreamingError", null, "Msg", "Not enough bandwidth to stream");
			instance.showErrorDialog("Oops, seems like you do not have adequate network bandwidth to stream video.");
		}
	}

	public static void onPlaybackComplete() {
		// ERROR_VIDEO_END marks a normal end, so getStreamingErrorCode returns it instead of
		// deriving an error.
		streamingErrorCode = StreamingCommandMessage.ERROR_VIDEO_END;
		service.notifyPlaybackCompleted();
	}

	public static void reportStreamingError(String event, String action, String attrName1, String attrValue1) {
		// Every report carries the session id, the initial URL and the metadata; JSONObject.quote
		// keeps quotes and commas in the metadata inside one quoted value.
		StringBuffer dataToLog = new StringBuffer();
		dataToLog.append("SessionID="); 
		dataToLog.append(dvcNetwork.getSessionIdString());
		dataToLog.append(",URL="); 
		dataToLog.append(dvcNetwork.getInitialURL());
		dataToLog.append(",MetaData="); 
		dataToLog.append(JSONObject.quote(dvcNetwork.getInitialUrlMetaData()));

		RemoteLogUtil.log(event, action, attrName1, attrValue1, dataToLog.toString());
	}

	public static void notifyBufferingCompleted(int preBufferPercent) {
		service.notifyBufferingCompleted(preBufferPercent);
	}

	public static void sendClientFeedbackForMissingVideo(String url, String absoluteCatalogStoreUrl, String userComments) {
		StringBuffer dataToLog = new StringBuffer();
		dataToLog.append("URL="); 
		dataToLog.append(url);
		dataToLog.append(",WebServiceURL="); 
		dataToLog.append(absoluteCatalogStoreUrl);
		RemoteLogUtil.log("ClientFeedback", null, "Msg", userComments, dataToLog.toString());
	}

	public static void sendFeedbackForVideoError(String url, String absoluteCatalogStoreUrl) {
		StringBuffer dataToLog = new StringBuffer();
		dataToLog.append("URL="); 
		dataToLog.append(url);
		dataToLog.append(",WebServiceURL="); 
		dataToLog.append(absoluteCatalogStoreUrl);
		RemoteLogUtil.log("ClientFeedbackForVideoFailure", null, "Msg", "Video doesn't play", dataToLog.toString());
	}

	public static void sendCrashLogs(List crashLogs) {
		StringBuilder dataToLog = new StringBuilder();
		// Joins entries with commas and no trailing comma; an empty list sends an empty string.
		for (int i = 0; i < crashLogs.size(); i++) {
			Object o = crashLogs.get(i);
			dataToLog.append(o.toString());
			if (i != crashLogs.size() - 1) {
				dataToLog.append(",");
			}
		}

		RemoteLogUtil.log("ClientCrash", null, "Msg", "Client Crashed", dataToLog.toString());
	}

	public static int getStreamingErrorCode() {
		// Derived only when no code is recorded: no video frames gives NO_STREAMING_DATA, frames
		// while not buffering gives INCOMPLETE_VIDEO, and frames while still buffering gives
		// VIDEO_NOT_STARTED. The result is stored, so later calls return it unchanged.
		if (streamingErrorCode == 0) {
			if (totalNumOfVideoFrames == 0) {
				streamingErrorCode = StreamingCommandMessage.ERROR_NO_STREAMING_DATA;
			} else if (!service.isBuffering()) {
				streamingErrorCode = StreamingCommandMessage.ERROR_INCOMPLETE_VIDEO;
			} else {
				streamingErrorCode = StreamingCommandMessage.ERROR_VIDEO_NOT_STARTED;
			}
		}
		return streamingErrorCode;
	}

	public static void notifyPlayerError(int what, int extra) {
		// The player's what and extra values are reported as "what:extra", e.g. 3 and 7 give
		// "3:7".
		streamingErrorCode = StreamingCommandMessage.ERROR_FROM_MEDIA_PLAYER;
		reportStreamingError("MediaPlayerError", null, "Msg", (what + ":" + extra));
	}
}
