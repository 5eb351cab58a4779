package com.ralrara.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stands in for the app's remote streaming server (SERVER_IP:CONTROLSOCKET_PORT in
 * ralrara.properties), which renders a page's video and streams it transcoded to the comms service
 * (DvcNetwork). That server is not rebuilt here: this plain server on 127.0.0.1 speaks the same TCP
 * framing (big-endian; 12-byte transport header, 4-byte multiplex header with the packet type, then
 * the body) and plays one fixed clip:
 * <ul>
 * <li>reads the handshake: AuthRequest (1), ClientCapabilities (49), ScreenSize (20), and answers
 * the AuthRequest with an AuthResponse (4096, code 0);</li>
 * <li>"enter streaming": the service turns StreamingCommand 52 / command 1 into a handshake in
 * streaming mode (AuthRequest initial mode 2); a 52 / command 1 on the wire is taken the same way.
 * It answers StreamingCommand 4119 / command 3, then StreamingMedia 4118 packets whose TLV samples
 * start with the config samples (SPS, PPS, video config, audio config, duration) and go on with
 * H.264 and AAC sample frames, then 4119 / command 4 once the clip's play time has passed; with
 * an error set (setError) it answers 4119 / command 5 with the message instead;</li>
 * <li>reads RTPStats (30), Log (51) and StreamingCommand (52) and keeps their types
 * (getReceivedTypes); closes the connection on Exit (29).</li>
 * </ul>
 */
public class StreamingServerStub
{
	private static final String TAG = StreamingServerStub.class.getName();
	private static final Logger logger = Logger.getLogger(TAG);

	/** The clip: 10 s of 320x240 video at 15 fps and 16 kHz stereo audio, 5 frames a packet. */
	public static final int VIDEO_WIDTH = 320;
	public static final int VIDEO_HEIGHT = 240;
	public static final int FRAME_RATE = 15;
	public static final int VIDEO_BITRATE = 300;
	public static final int AUDIO_SAMPLE_RATE = 16000;
	public static final int AUDIO_CONFIG = 0x1410;
	public static final int AUDIO_CHANNELS = 2;
	public static final int DURATION_MS = 10000;
	public static final int VIDEO_FRAMES = DURATION_MS * FRAME_RATE / 1000;
	private static final int FRAMES_PER_PACKET = 5;
	/** H.264 parameter sets of the clip (baseline profile, level 1.3). */
	public static final byte[] SPS = { 0x67, 0x42, (byte) 0xC0, 0x0D, (byte) 0x9A, 0x74, 0x0A, 0x0F, (byte) 0xD0, (byte) 0x80 };
	public static final byte[] PPS = { 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };

	/** Lets the client take the AuthResponse before command 3 resets its packet queue. */
	private static final long PAUSE_BEFORE_STREAMING = 300;
	private static final long PACKET_INTERVAL = 20;
	/**
	 * Lets the client take the last media packets before command 4 resets its packet queue; the
	 * end comes no sooner than the clip's play time after its start, as in a real-time stream.
	 */
	private static final long PAUSE_BEFORE_END = 500;
	private static final int MAX_BODY = 1024 * 1024;

	private static ServerSocket serverSocket;
	private static final List<Integer> receivedTypes = new ArrayList<Integer>();
	private static String errorMessage;
	private static int errorCode;

	/**
	 * Starts listening on 127.0.0.1:port (0 picks a free port) and returns the port. A server
	 * already running is kept.
	 */
	public static synchronized int start(int port) throws IOException
	{
		if (serverSocket == null) {
			final ServerSocket s = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
			serverSocket = s;
			Thread t = new Thread("StreamingServerStub") {
				@Override
				public void run() {
					while (!s.isClosed()) {
						try {
							final Socket client = s.accept();
							Thread c = new Thread("StreamingServerStub-client") {
								@Override
								public void run() {
									serve(client);
								}
							};
							c.setDaemon(true);
							c.start();
						} catch (IOException e) {
							// closed by stop()
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
			logger.log(Level.INFO, "listening on 127.0.0.1:" + s.getLocalPort());
		}
		return serverSocket.getLocalPort();
	}

	/**
	 * Stops listening. Open connections stay until their client exits (the app's next connection
	 * sends Exit on the old one), so stopping raises no connection error in the app.
	 */
	public static synchronized void stop()
	{
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
		synchronized (receivedTypes) {
			receivedTypes.clear();
		}
		errorMessage = null;
	}

	/** Makes the next streaming requests fail with StreamingCommand 5 carrying this message and code. */
	public static synchronized void setError(String message, int code)
	{
		errorMessage = message;
		errorCode = code;
	}

	/** The packet types received from clients, oldest first. */
	public static List<Integer> getReceivedTypes()
	{
		synchronized (receivedTypes) {
			return new ArrayList<Integer>(receivedTypes);
		}
	}

	/** java com.ralrara.stubs.StreamingServerStub [port]: default 4243, runs until killed. */
	public static void main(String[] args) throws Exception
	{
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 4243);
		System.out.println("StreamingServerStub listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private static void serve(Socket client)
	{
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			int mode = 0;
			while (true) {
				// transport header: length, flag, version, packet length, request id [, session id]
				int headerLength = in.readUnsignedShort();
				byte[] header = new byte[headerLength - 2];
				in.readFully(header);
				int packetLength = ((header[2] & 0xFF) << 24) | ((header[3] & 0xFF) << 16) | ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
				// multiplex header: length, packet type
				int muxLength = in.readUnsignedShort();
				byte[] mux = new byte[muxLength - 2];
				in.readFully(mux);
				int type = ((mux[0] & 0xFF) << 8) | (mux[1] & 0xFF);
				int bodyLength = packetLength - headerLength - muxLength;
				if (bodyLength < 0 || bodyLength > MAX_BODY) {
					throw new IOException("bad packet length " + packetLength);
				}
				byte[] body = new byte[bodyLength];
				in.readFully(body);
				synchronized (receivedTypes) {
					receivedTypes.add(type);
				}
				logger.log(Level.INFO, "got packet " + type + " (" + bodyLength + " bytes)");

				if (type == 1) {
					// AuthRequest ends with its initial mode (4 bytes)
					mode = bodyLength >= 4 ? ((body[bodyLength - 4] & 0xFF) << 24) | ((body[bodyLength - 3] & 0xFF) << 16)
							| ((body[bodyLength - 2] & 0xFF) << 8) | (body[bodyLength - 1] & 0xFF) : 0;
					send(out, 4096, authResponse());
				} else if ((type == 20 && mode == 2) || (type == 52 && bodyLength >= 2 && body[0] == 0 && body[1] == 1)) {
					stream(out);
				} else if (type == 29) {
					break;
				}
			}
		} catch (IOException e) {
			logger.log(Level.INFO, "client gone: " + e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	/** Answers one streaming request on its own thread, so the client's packets keep being read. */
	private static void stream(final OutputStream out)
	{
		final String error = errorMessage;
		final int code = errorCode;
		Thread t = new Thread("StreamingServerStub-stream") {
			@Override
			public void run() {
				try {
					Thread.sleep(PAUSE_BEFORE_STREAMING);
					if (error != null) {
						send(out, 4119, streamingCommand(5, code, error));
						return;
					}
					send(out, 4119, streamingCommand(3, 0, ""));
					long end = System.currentTimeMillis() + DURATION_MS;
					int videoFrame = 0;
					int audioFrame = 0;
					int seq = 0;
					while (videoFrame < VIDEO_FRAMES) {
						ByteArrayOutputStream samples = new ByteArrayOutputStream();
						DataOutputStream s = new DataOutputStream(samples);
						if (videoFrame == 0) {
							configSamples(s);
						}
						for (int i = 0; i < FRAMES_PER_PACKET; i++) {
							videoSample(s, videoFrame++);
							audioSample(s, audioFrame++);
						}
						send(out, 4118, streamingMedia(seq++, videoFrame * 1000 / FRAME_RATE, FRAMES_PER_PACKET, FRAMES_PER_PACKET, samples.toByteArray()));
						Thread.sleep(PACKET_INTERVAL);
					}
					Thread.sleep(Math.max(PAUSE_BEFORE_END, end - System.currentTimeMillis()));
					send(out, 4119, streamingCommand(4, 0, ""));
				} catch (Exception e) {
					logger.log(Level.INFO, "streaming ended: " + e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void send(OutputStream out, int type, byte[] body) throws IOException
	{
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(packet);
		d.writeShort(12);
		d.writeByte(0);
		d.writeByte(0);
		d.writeInt(12 + 4 + body.length);
		d.writeInt(0);
		d.writeShort(4);
		d.writeShort(type);
		d.write(body);
		synchronized (out) {
			out.write(packet.toByteArray());
			out.flush();
		}
	}

	private static byte[] authResponse() throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0x0100007F); // server id: 127.0.0.1, lowest byte first
		d.writeShort(0); // success
		shortBinary(d, "OK");
		shortBinary(d, "");
		shortBinary(d, "standin-user");
		d.writeShort(0); // auto-suggest data URL (wide string)
		d.writeShort(0);
		d.writeShort(0); // auto-suggest config URL
		d.writeShort(0);
		string(d, ""); // auth point entry
		d.writeBoolean(false);
		return b.toByteArray();
	}

	private static void shortBinary(DataOutputStream d, String s) throws IOException
	{
		byte[] bytes = s.getBytes("US-ASCII");
		d.writeShort(bytes.length);
		d.write(bytes);
	}

	private static void string(DataOutputStream d, String s) throws IOException
	{
		byte[] bytes = s.getBytes("US-ASCII");
		d.writeShort(bytes.length + 1);
		d.writeShort(0);
		d.write(bytes);
		d.writeByte(0);
	}

	private static byte[] streamingCommand(int command, int code, String params) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(command);
		d.writeInt(code);
		string(d, params);
		return b.toByteArray();
	}

	private static byte[] streamingMedia(int seq, int timestamp, int audioFrames, int videoFrames, byte[] samples) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// RTP header: version 2, no contributing sources
		d.writeByte(0x80);
		d.writeByte(96);
		d.writeShort(seq);
		d.writeInt(timestamp);
		d.writeInt(0x5354);
		d.writeInt(0); // payload offset
		d.writeShort(audioFrames);
		d.writeShort(videoFrames);
		d.writeInt(samples.length);
		d.write(samples);
		return b.toByteArray();
	}

	/** One TLV sample header: type, sequence number, timestamp (ms), length. */
	private static void sampleHeader(DataOutputStream s, int type, int seq, int timestamp, int length) throws IOException
	{
		s.writeByte(type);
		s.writeShort(seq);
		s.writeInt(timestamp);
		s.writeInt(length);
	}

	private static void configSamples(DataOutputStream s) throws IOException
	{
		sampleHeader(s, 5, 0, 0, SPS.length);
		s.write(SPS);
		sampleHeader(s, 6, 0, 0, PPS.length);
		s.write(PPS);
		sampleHeader(s, 8, 0, 0, 14);
		s.writeInt(FRAME_RATE);
		s.writeInt(1);
		s.writeShort(VIDEO_WIDTH);
		s.writeShort(VIDEO_HEIGHT);
		s.writeShort(VIDEO_BITRATE);
		sampleHeader(s, 9, 0, 0, 7);
		s.writeInt(AUDIO_SAMPLE_RATE);
		s.writeShort(AUDIO_CONFIG);
		s.writeByte(AUDIO_CHANNELS);
		sampleHeader(s, 16, 0, 0, 8);
		s.writeInt(DURATION_MS);
		s.writeInt(1);
	}

	/** A key frame every second (2000 bytes, sent in fragments), otherwise a 400-byte frame. */
	private static void videoSample(DataOutputStream s, int frame) throws IOException
	{
		boolean key = frame % FRAME_RATE == 0;
		byte[] nal = new byte[key ? 2000 : 400];
		nal[0] = (byte) (key ? 0x65 : 0x41);
		for (int i = 1; i < nal.length; i++) {
			nal[i] = (byte) (frame + i);
		}
		sampleHeader(s, 4, frame & 0xFFFF, frame * 1000 / FRAME_RATE, 4 + nal.length);
		s.writeInt(nal.length);
		s.write(nal);
	}

	/** An AAC frame of 1024 samples. */
	private static void audioSample(DataOutputStream s, int frame) throws IOException
	{
		byte[] aac = new byte[120];
		for (int i = 0; i < aac.length; i++) {
			aac[i] = (byte) (frame * 7 + i);
		}
		sampleHeader(s, 1, frame & 0xFFFF, frame * 1024 * 1000 / AUDIO_SAMPLE_RATE, aac.length);
		s.write(aac);
	}
}
