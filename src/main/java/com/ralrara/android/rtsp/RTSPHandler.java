package com.ralrara.android.rtsp;

import com.ralrara.android.rtp.RTPSender;
import com.ralrara.android.rtp.RTPSource;
import com.ralrara.rtpDataSource.PcapRTPDataSource;
import com.ralrara.rtpDataSource.TLVChannelDataSource;
import com.ralrara.rtpDataSource.TLVDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RTSPHandler {
	/**
	 * Devices below this version get the npt range in both the SDP and the PLAY reply.
	 */
	private static final int GINGERBREAD = 9; // Android SDK version of Gingerbread.

	private static Logger logger = Logger.getLogger(RTSPHandler.class.getName());
	private Socket clientRTSPSocket; // This is the socket connected to the RTSP
										// client
	private HashMap<String, String> headers;

	private String command;
	private String trackName;
	private String requestURL;
	private int clientPort1; // Both audio and
	private int clientPort2; // video have the same value, normally clientPort2
								// = clientPort1 + 1;
	private String localAddress;
	/**
	 * Reused for every reply; handleCommand empties it before each command is processed.
	 */
	private StringBuilder response = new StringBuilder();

	private int seqNum = 0;
	private String serverName = "CarbonStreamingServer";

	// Contains the user agent of the player.
	private String playerUserAgent = "";

	// Local Session ID is used to track the RTSP suites for a single conversion
	private long localSessionId = -1;
	/**
	 * Reported as seq in the PLAY reply's RTP-Info.
	 */
	private int audioSeqStart = 42;
	private int videoSeqStart = 42;
	/**
	 * Video is advertised as TRACK_ID and audio as TRACK_ID + 1, in both DESCRIBE and PLAY.
	 */
	private int TRACK_ID = 0;
	private int clientVideoPort = -1;
	private int clientAudioPort = -1;
	private IRtspInputStreamProvider provider;
	private int androidSdkVer; // The SDK version running on mobile device determines how
	// the RTSP packet is created for SDP.

	private static RTPSource rtpSource;

	/**
	 * Sends the RTP media to the client once playing has started.
	 */
	private RTPSender rtpSender;

	/**
	 * Static, so ids keep increasing across handlers; each session takes one on its first SETUP.
	 */
	private static long sessionId = 85684597573049L;

	public RTSPHandler(Socket rtspSocket, IRtspInputStreamProvider streamProvider, int androidSdkVer) {
		clientRTSPSocket = rtspSocket;
		// InetAddress.toString() gives "host/address"; with no host name cached it starts with the
		// slash that substring(1) drops.
		this.localAddress = rtspSocket.getLocalAddress().toString().substring(1);
		provider = streamProvider;
		this.androidSdkVer = androidSdkVer; // The RTSPHandler needs to knowm what is the SDK that it needs to follow.
	}

	public void shutdown() {

		// The running guard lets shutdown be called from TEARDOWN, the handshake's finally and the
		// server without closing twice.
		if (running) {
			logger.info("Shutting down RTSP session ");
			running = false;

			if (rtpSender != null) {
				rtpSender.stop();

			}

			if (mediaSocket != null) {
				mediaSocket.close();
			}
			if (mediaRTCPSocket != null) {
				mediaRTCPSocket.close();
			}
			
			if ( clientRTSPSocket != null) {
				try {
					clientRTSPSocket.close();
				} catch (IOException e) {
					// ignore
				}
			}

		}

	}

	private final String NEW_LINE = "\r\n";

	private final String NPT = "0-360000.000";

	private boolean running = false;

	/**
	 * Serves requests on this connection until the stream ends, a blank request arrives, TEARDOWN
	 * or an exception; shutdown always runs on exit.
	 */
	public void handleRTSPHandshake() throws Exception {

		if (running) {
			throw new Exception("Already running the RTSP Handshake loop");
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(clientRTSPSocket.getInputStream()));
		ArrayList<String> request = new ArrayList<String>();
		headers = new HashMap<String, String>();
		// Set before the try so the finally's shutdown sees running and releases the sender and
		// socket.
		running = true;
		try {
			while (running) {
				String currentLine;
				request.clear();
				headers.clear();
				// A request ends at the first blank line or end of stream. Splitting at the first
				// colon only keeps values that contain colons intact.
				while ((currentLine = r.readLine()) != null && !currentLine.trim().equals("") && currentLine.charAt(0) != '\r' && currentLine.charAt(0) != '\n') {
					String[] parts = currentLine.split(":", 2);
					if (parts.length > 1) {
						addHeader(parts[0], parts[1]);
					}
					request.add(currentLine);
				}

				// Nothing read means the client closed the connection or sent only a blank line.
				if (request.size() == 0) {
					break;
				}

				command = request.get(0);
				handleCommand();
			}
		} finally {
			shutdown();
		}
	}

	/**
	 * This will add the headers to the element to the local cache
	 * 
	 * @param key
	 * @param value
	 */
	private void addHeader(String key, String value) {
		if (key.trim().equalsIgnoreCase("User-Agent")) {
			playerUserAgent = value.trim();
			logger.log(Level.INFO, "Player user agent: " + playerUserAgent);
		}
		// Keys are lowercased for case-insensitive lookup; values keep the whitespace after the
		// colon.
		headers.put(key.toLowerCase(), value);
	}

	/**
	 * For a given header name (case insensitive) return the header value
	 * 
	 * @param header
	 * @return
	 */
	private String getHeader(String header) {
		return headers.get(header.toLowerCase());
	}

	private void handleCommand() throws Exception {
		response.delete(0, response.length());

		logger.log(Level.INFO, "Received: " + command);

		String seq = headers.get("cseq");
		if (seq != null) {
			try {
				// The client's CSeq is echoed; if missing or not a number, the value left by the
				// previous reply's increment is used.
				seqNum = Integer.parseInt(seq.trim());
			} catch (Exception e) {
				// No track information. So do nothing, this is ok.
			}
		}
		if (command.startsWith("OPTIONS")) {
			parseOptions();
		} else if (command.startsWith("DESCRIBE")) {
			parseDescribe();
		} else if (command.startsWith("PAUSE")) {
			parsePause();
		} else if (command.startsWith("GET_PARAMETER") || command.startsWith("SET_PARAMETER")) {
			appendOkHeader(response);
			response.append(NEW_LINE);
			sendResponse("Parameter", response);
		} else {

			// The rest of the commands only make sense if you have created a data source for handling the request
			if (rtpSource == null && !command.startsWith("TEARDOWN")) {
				throw new Exception("RTPSource must be created for the reamiander of the commands");
			}

			if (command.startsWith("SETUP")) {
				parseSetup();
			} else if (command.startsWith("PLAY")) {
				parsePlay();
			}
		}

		// must handle this even in the case where RTPSource has not been set. In cases where the user has exited the browser with out creating opening a video.
		if (command.startsWith("TEARDOWN")) {
			parseTeardown();
		}
	}

	private void parsePause() throws IOException {
		// Before PLAY there is no sender yet, so there is nothing to pause; the reply is still sent.
		if (rtpSender != null) {
			rtpSender.pause(); // This will stop the rtp sender for the given track.
		}

		appendOkHeader(response);
		response.append("\r\n");
		sendResponse("Pause", response);

	}

	private void parseTeardown() throws IOException {
		appendOkHeader(response);
		response.append(NEW_LINE);
		sendResponse("Teardown", response);
		shutdown();
	}

	private void parsePlay() throws Exception {
		appendOkHeader(response);

		int videoRtpTime = 18467; // didn't find any information from the server

		int audioRtpTime = 18467;
		// Same version test as the SDP range line in DESCRIBE.
		if (androidSdkVer < GINGERBREAD) {
			response.append("Range: npt=").append(NPT).append(NEW_LINE);
		}
		// The control URLs here must match the trackID values advertised in the SDP.
		response.append("RTP-Info: ").append("url=").append(requestURL).append("/trackID=").append(TRACK_ID).append(";seq=").append(videoSeqStart).append(";rtptime=").append(videoRtpTime)
				.append(",url=").append(requestURL).append("/trackID=").append(TRACK_ID + 1).append(";seq=").append(audioSeqStart).append(";rtptime=").append(audioRtpTime).append(NEW_LINE).append(NEW_LINE);

		sendResponse("Play", response);

		// The first PLAY starts the sender with the ports and sockets from SETUP; a PLAY after
		// PAUSE resumes the same sender.
		if (rtpSender == null) {
			rtpSender = new RTPSender(clientRTSPSocket, clientVideoPort, clientAudioPort, mediaSocket, mediaRTCPSocket, rtpSource);
			rtpSender.startThread();
		} else {
			rtpSender.resume();
		}
	}

	/**
	 * The source type follows the extension, but the stream name is fixed per type; other names
	 * get a TLVChannelDataSource with no stream.
	 */
	private RTPSource createDataSource(String trackName) throws IOException {
		// This is a hard coded to the file.
		RTPSource dataSource;
		InputStream is = null; 
		
		if (trackName.endsWith(".dat")) {
			dataSource = new TLVDataSource();
			is = provider.getStream( "all.dat");
		} else if (trackName.endsWith(".mp4")) {
			dataSource = new PcapRTPDataSource();
			is = provider.getStream("dss_rtp_rtcp_full.pcap");
		} else {
			dataSource = new TLVChannelDataSource();
		}
		dataSource.setInputStream(is);

		logger.info("Created data source: " + dataSource.describe());

		return dataSource;
	}
	
	/**
	 * Acts on the shared static source, which is null until a DESCRIBE has run.
	 */
	public void setTurboMode( boolean turboMode )
	{
		// Notifiy the data source that it needs to go full steam, as there is an event that has been triggered like seeking.
		rtpSource.setTurboMode( turboMode);
		
	}
	
	public int getCurrentDuration()
	{
		
		// The cast requires a TLVChannelDataSource, meaning a track name not ending in .dat or
		// .mp4; otherwise it throws ClassCastException.
		return ((TLVChannelDataSource)rtpSource).GetCurrentDuration();
	}
	
	public void setPlayPosition( int pos )
	{
		((TLVChannelDataSource)rtpSource).setPlayPosition( pos );
	}
	
	public int getCurrentBitrate()
	{
		return ((TLVChannelDataSource)rtpSource).GetCurrentClipBitrate();
		
	}

	private DatagramSocket mediaSocket; // The media socket that will be used to send out the RTP media.
	private DatagramSocket mediaRTCPSocket; // The media socket that will be used to send out RTCP reports.

	public static void sendRTPData() throws IOException {
	}

	private void parseSetup() throws Exception {

		String transport = getHeader("Transport");
		if (transport == null) {
			throw new Exception("Invalid Setup command");
		}

		// Example: "RTP/AVP;unicast;client_port=5000-5001" yields groups 5000 and 5001; the
		// leading greedy .* makes the last "=n-n" pair win.
		Pattern p = Pattern.compile(".*[(client_port)|(interleaved)]=(\\d+)-(\\d+).*");
		Matcher m = p.matcher(transport);
		if (m.matches() && m.groupCount() == 2) {
			String s1 = m.group(1);
			String s2 = m.group(2);

			try {
				clientPort1 = Integer.parseInt(s1);
				clientPort2 = Integer.parseInt(s2);
			} catch (NumberFormatException e) {
				throw new Exception("Invalid port number value.");
			}

		} else {
			throw new Exception("Client port number missing in the SETUP message. <" + transport + ">");
		}

		// Falls back to 1400 when the header is absent or does not parse.
		rtpSource.setBlockSize(getIntHeader("Blocksize", 1400));

		// Created on the first SETUP and reused for both tracks.
		if (mediaSocket == null) {
			mediaSocket = new DatagramSocket();
			mediaRTCPSocket = new DatagramSocket();
		}

		// Assigned before appendOkHeader so the SETUP reply already carries the Session header.
		if (localSessionId == -1) {
			localSessionId = sessionId++;
		}

		appendOkHeader(response);

		int port = mediaSocket.getLocalPort();

		String ssrc = "";
		// A third SETUP leaves both ports unchanged and replies with an empty ssrc.
		if (clientVideoPort == -1) {
			clientVideoPort = clientPort1;
			// Fixed SSRC values: the first SETUP is the video track, the second the audio track.
			ssrc = "000018BE";
		} else if (clientAudioPort == -1) {
			clientAudioPort = clientPort1;
			ssrc = "00006784";
		}

		response.append("Transport: RTP/AVP/UDP;unicast;source=").append(localAddress).append(";client_port=").append(clientPort1).append("-").append(clientPort2).append(";server_port=")
				.append(port).append("-").append(port + 1).append(";ssrc=").append(ssrc).append(NEW_LINE);

		response.append(NEW_LINE);
		sendResponse("Setup", response);
	}

	/**
	 * Get the int header. Return the default value if it does not exist or is not a number.
	 * 
	 * @param headerName
	 * @return
	 */
	private int getIntHeader(String headerName, int defaultValue) {
		String value = getHeader(headerName);

		int intValue = defaultValue;
		if (value != null) {
			try {
				intValue = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// Do nothing as the default value would be set. This is by design.
			}
		}
		return intValue;
	}

	private void parseDescribe() throws Exception {

		String[] parts;
		// OPTIONS normally sets trackName; the request line is parsed here only if it did not.
		if (trackName == null) {
			parts = command.split("[ ]+");
			if (parts.length < 3) {
				throw new Exception("Malformed RTSP request");
			} else {
				String[] trackNameParts = parts[1].split("/");
				if (trackNameParts.length > 1) {
					requestURL = parts[1];
					trackName = trackNameParts[trackNameParts.length - 1];

				}
			}
		}

		// Assemble the SDP information.
		// This should come from a configuration file
		appendOkHeader(response);
		response.append("Content-type: application/sdp").append(NEW_LINE);
		response.append("Content-Base: ").append(requestURL).append(NEW_LINE);

		boolean enableAudioChannel = true;
		boolean enableVideoChannel = true;

		// The source is static, so it outlives this handler until reset(). The audio flag is read
		// only when it is created here; a reused source always advertises audio.
		if (rtpSource == null) {
			rtpSource = createDataSource(trackName);
			enableAudioChannel = rtpSource.audioEnabled();
		}

		StringBuilder sdpInfo = new StringBuilder();
		sdpInfo.append("v=0").append(NEW_LINE).append("o=").append(serverName).append(" 1299263475 1126142240 IN IP4 ") // ID is some kind of counter value, should be increaesed for 
																														// each session, should be okay to hardcode this though.
				.append(localAddress).append(NEW_LINE).append("s=\\").append(trackName).append(NEW_LINE).append("c=IN IP4 0.0.0.0").append(NEW_LINE).append("t=0 0")
				.append(NEW_LINE).append("a=control:*").append(NEW_LINE);
		if ( androidSdkVer < GINGERBREAD ) {
			
			sdpInfo.append("a=range:npt=").append(NPT).append(" ").append(NEW_LINE);
		}
		sdpInfo.append("");

		if (enableVideoChannel) {

			String spropParameter = rtpSource.getSpropParameter();
			// Payload type 98 is video and 99 audio; the trackID values must match those in PLAY's
			// RTP-Info.
			sdpInfo.append("m=video 0 RTP/AVP 98").append(NEW_LINE).append("a=rtpmap:98 H264/90000").append(NEW_LINE).append("a=control:").append("trackID=").append(TRACK_ID).append(NEW_LINE)
					.append("a=fmtp:98 profile-level-id=42C00D; packetization-mode=1; sprop-parameter-sets=").append(spropParameter).append(",aM48gA==").append(NEW_LINE).append("");
		}

		if (enableAudioChannel) {

			// The LATM choice comes from the static setting on TLVChannelDataSource, whatever the
			// source type.
			boolean useLATM = TLVChannelDataSource.getUseLATM();
			String audioSampleRate = rtpSource.getAudioSampleRate();
			String audioConfig = rtpSource.getAACConfig();

			String rtpmap;
			if (useLATM) {
				rtpmap = "a=rtpmap:99 MP4A-LATM/";
			} else {
				rtpmap = "a=rtpmap:99 mpeg4-generic/";
			}

			StringBuilder fmtp = new StringBuilder();

			if (useLATM) {
				fmtp.append("a=fmtp:99 profile-level-id=15;cpresent=0;config=").append(audioConfig).append(";").append(NEW_LINE);

			} else {
				fmtp.append("a=fmtp:99 profile-level-id=40; config=").append(audioConfig).append("; streamType=5; mode=AAC-hbr; objectType=64; sizeLength=13; indexLength=3; indexDeltaLength=3")
						.append(NEW_LINE);

			}

			sdpInfo.append("m=audio 0 RTP/AVP 99").append(NEW_LINE).append(rtpmap).append(audioSampleRate).append(NEW_LINE).append("a=control:trackID=").append(TRACK_ID + 1).append(NEW_LINE)
					.append(fmtp).append("");
		}

		// Counts chars; it equals the byte count only while the SDP encodes to one byte per char
		// in the default charset used by sendResponse.
		response.append("Content-Length: ").append(sdpInfo.length()).append(NEW_LINE);
		response.append(NEW_LINE);
		response.append(sdpInfo);

		sendResponse("Describe", response);

	}

	/**
	 * seqNum is incremented after use, so a later request without CSeq is answered with the
	 * previous value plus one. Session appears only once SETUP has assigned an id.
	 */
	private void appendOkHeader(StringBuilder buf) {

		buf.append("RTSP/1.0 200 OK").append(NEW_LINE);
		buf.append("Server: ").append(serverName).append(NEW_LINE);
		buf.append("Cseq: ").append(seqNum).append(NEW_LINE);
		if (localSessionId != -1) {
			buf.append("Session: ").append(localSessionId).append(";timeout=90").append(NEW_LINE);
		}
		seqNum++;
	}
	
	private void append501Header(StringBuilder buf) {		

		buf.append("RTSP/1.0 501  Not Implemented").append(NEW_LINE);
		buf.append("Server: ").append(serverName).append(NEW_LINE);
		buf.append("Cseq: ").append(seqNum).append(NEW_LINE);
		if (localSessionId != -1) {
			buf.append("Session: ").append(localSessionId).append(NEW_LINE); // note timeout is not sent for 501.
		}
		seqNum++;
	}

	private void parseOptions() throws Exception {
		String[] parts = command.split("[ ]+");
		if (parts.length < 3) {
			throw new Exception("Malformed RTSP request");
		} else {
			String[] trackNameParts = parts[1].split("/");
			if (trackNameParts.length > 1) {
				requestURL = parts[1];
				trackName = trackNameParts[trackNameParts.length - 1];

			}
		}
		appendOkHeader(response);
		response.append("Public : DESCRIBE, GET_PARAMETER, OPTIONS, PAUSE, PLAY, SETUP, SET_PARAMETER, TEARDOWN").append(NEW_LINE).append(NEW_LINE);

		sendResponse("OPTIONS", response);
	}

	private void sendResponse(String comments, StringBuilder buf) throws IOException {

		String str = buf.toString();

		// getBytes uses the platform default charset.
		clientRTSPSocket.getOutputStream().write(str.getBytes());
		clientRTSPSocket.getOutputStream().flush();

		logger.log(Level.INFO, "Sending response to " + comments + ":" + str);

	}

	/**
	 * Get the Buffered media duration for the given session.
	 * 
	 * @return
	 */
	public long getBufferedMediaDuration() {
		return ((TLVChannelDataSource) rtpSource).getBufferedMediaDuration();
	}

	/**
	 * This return the player's user agent.
	 * 
	 * @return
	 */
	public String getPlayerUserAgent() {
		return playerUserAgent;
	}
	
	/**
	 * Reset the server. Note, that the server can only be reset between sessions and not in the middle of a session. 
	 */
	public static void reset( ) {
		// Static, so the next DESCRIBE on any handler creates a new source.
		rtpSource=null;
	}

}
