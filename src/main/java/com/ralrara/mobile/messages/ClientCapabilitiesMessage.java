package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class contains Dvc setup information which is send by client to host at the start of the connection setup.
 */
public class ClientCapabilitiesMessage extends CapabilitiesMessage implements NetworkMessage {

	/**
	 * Format is raw, i.e. send the bits straight in the packet
	 */
	private static final short AUDIO_STREAM_TYPE_RAW = 0; 

	/**
	 * Format is ADTS, i.e. has the ADTS extra 7 bytes as a frame header
	 */
	private static final short AUDIO_STREAM_TYPE_ADTS = 1;

	/**
	 *  constant value for using the first version of 
	 * the RTP protocol, which does not include any padding or 
	 * length information in the RTP header.
	 */
	public static final int USE_1_1_RTP_FORMAT	= (1 << 0);
		
	 /**
	  * constant Flag value specifying if Media Packets could contain multiple audio frames
	  */
	public static final int MULTIPLE_AUDIO_FRAMES_IN_AUDIO_PACKET	= (1 << 1);
		
	//E_STREAMING_CLIENT indicates that the client or the service can generate media packets (RTP packets)
	public static final int E_STREAMING_CLIENT  = (1 << 2);
	/**
	 * Each flag is a distinct bit of capabilitiesFlags1, so flags can be ORed together. Bits 3 and
	 * 4 are declared out of order and have no setter here.
	 */
	public static final int CAP_TAILOR_FG_TILES  = (1 << 4);
	public static final int CAP_TWO_DECODERS     = (1 << 3);
	public static final int E_NOT_TILING_CAPABLE = (1 << 5);//constant value specifying that the client is not tiling capable.
	public static final int E_CATALOG_CLIENT	 = (1 << 6);
	public static final int E_OFFLINE_TURK_MODE	 = (1 << 7);


    /**
     * Constant value for the Unique identifier for this client type for h.264 media.
     */
	private static final short MEDIA_TYPE_H264   = 0x0001;

    /**
     *  Constant value for the Unique identifier for this client type for JPG media.
     */
	private static final short MEDIA_TYPE_JPEG   = 0x0002;

    /**
     *  Instance of media packet capabilities
     */
	private static MediaSettingsMessage mediaSettingsMessage = 	new MediaSettingsMessage(); 										  

	/**
	 * Flag for hybrid tiling.
	 */
	private BooleanMessage supportsHybridTiling = new BooleanMessage();
	
	/**
	 * FlagBoolean for layered polygons.
	 */
	private BooleanMessage supportsLayeredPolygons = new BooleanMessage();

	/** 
	 * Default type of media device, from the supported types (H264, RLE, MJPEG, etc)
	 */
	private byte dvcMediaType = MEDIA_TYPE_JPEG;

	/**
	 * Default type of audio to stream, from (RAW, ADTS, AMR, GSM.. etc)
	 */
	private byte audioStreamType = AUDIO_STREAM_TYPE_ADTS;

	/**
	 * Additional Dvc Capability flags
	 */
	private int capabilitiesFlags1 = 0x0;
	
	/**
	 * Audio Sample rate, in Hz
	 */
	private int audioSampleRate = 16000;

	/**
	 * Audio bits per sample
	 */
	private byte audioBitDepth = 16;

	/**
	 * Audio Channels
	 */
	private byte audioChannelCount = 2;
	
	/**
	 * AnnexB, or else AVCC style?
	 */
	private BooleanMessage annexB = new BooleanMessage();

    /**
     * Defaults are bits 5, 1 and 0: 0x20 | 0x02 | 0x01 = 0x23.
     */
    public ClientCapabilitiesMessage() {
		super();
		capabilitiesFlags1 = E_NOT_TILING_CAPABLE | MULTIPLE_AUDIO_FRAMES_IN_AUDIO_PACKET | USE_1_1_RTP_FORMAT;
	}

	/**
	 * After the base stream list and extra block comes hybrid tiling, layered polygons, media type
	 * byte, annexB, audio stream type, flags int, sample rate int, bit depth byte, channel count
	 * byte, then media settings.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		super.deserialize(in);
		
		Serializer.deserialize(in, supportsHybridTiling);
		Serializer.deserialize(in, supportsLayeredPolygons);
		// Numbered like MEDIA_TYPE_H264 and MEDIA_TYPE_JPEG.
		dvcMediaType = Serializer.deserializeByte(in);
		Serializer.deserialize(in, annexB);
		// Numbered like the AUDIO_STREAM_TYPE constants.
		audioStreamType = Serializer.deserializeByte(in);
		// Replaces the whole flags word, including the constructor defaults.
		capabilitiesFlags1 = Serializer.deserializeInt(in);
		audioSampleRate = Serializer.deserializeInt(in);
		audioBitDepth = Serializer.deserializeByte(in);
		audioChannelCount = Serializer.deserializeByte(in); 
		
		// mediaSettingsMessage is static. Reading into any instance changes what every other
		// instance will serialize.
		mediaSettingsMessage.deserialize(in);
	}

	/**
	 * Order mirrors deserialize field for field. Any change must be made in both places.
	 */
	public void serialize(DataOutput out) throws IOException {
		super.serialize(out);
		
		Serializer.serialize(out, supportsHybridTiling);
		Serializer.serialize(out, supportsLayeredPolygons);
		Serializer.serialize(out, dvcMediaType);
		Serializer.serialize(out, annexB);
		Serializer.serialize(out, audioStreamType);
		Serializer.serialize(out, capabilitiesFlags1);
		Serializer.serialize(out, audioSampleRate);
		Serializer.serialize(out, audioBitDepth);
		Serializer.serialize(out, audioChannelCount);

		mediaSettingsMessage.serialize(out);
	}
	
	/**
	 * Return the supportsHybridTiling value.
	 * 
	 * @return The supportsHybridTiling value.
	 */
	public boolean supportsHybridTiling() {
		return supportsHybridTiling.isBoolValue();
	}
	
	/**
	 * Return the supportsLayeredPolygons value.
	 * 
	 * @return The supportsLayeredPolygons value.
	 */
	public boolean supportsLayeredPolygons() {
		return supportsLayeredPolygons.isBoolValue();
	}
	
	/**
	 * Set if indicated client supports hybrid tiling.
	 * 
	 * @param aBoolValue true if client supports hybrid tiling, else false.
	 */
	public void setSupportsHybridTiling(boolean aBoolValue) {
		this.supportsHybridTiling.setBoolValue(aBoolValue);
	}

	/**
	 * Set if indicated client supports layered polygons.
	 * 
	 * @param aBoolValue true if client supports layered polygons, else false.
	 */
	public void setSupportsLayeredPolygons(boolean aBoolValue) {
		this.supportsLayeredPolygons.setBoolValue(aBoolValue);
	}

	/**
	 * Set AnnnexB or else AVCC packetization style
	 * 
	 * @param aBoolValue true if annexB packetization is supported
	 */
	public void setAnnexB(boolean aBoolValue) {
		this.annexB.setBoolValue(aBoolValue);
	}

	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}

	public byte getAudioBitDepth() {
		return audioBitDepth;
	}

	public void setAudioBitDepth(byte audioBitDepth) {
		this.audioBitDepth = audioBitDepth;
	}

	public byte getAudioChannelCount() {
		return audioChannelCount;
	}

	public void setAudioChannelCount(byte audioChannelCount) {
		this.audioChannelCount = audioChannelCount;
	}

	/**
	 * Use this to signal that tiling is disabled
	 */
	public void setTilingDisabled() {
		// These setters only OR bits in, and nothing here clears a bit. The constructor already
		// sets this one.
		capabilitiesFlags1 |= E_NOT_TILING_CAPABLE;		
	}
	
	/**
	 * Use this to signal that this client is a catalog client
	 */
	public void setCatalogCapable() {
		capabilitiesFlags1 |= E_CATALOG_CLIENT ;
	}
	
	/**
	 * Use this to set that the client supports streaming.
	 */
	public void setStreamingCapable() {
		capabilitiesFlags1 |= E_STREAMING_CLIENT ;
	}
	
	/**
	 * set to indicate that this client works in offline turkmode.
	 */
	public void setOfflineTurkCapable() {
		capabilitiesFlags1 |= E_OFFLINE_TURK_MODE ; 
	}
	
	/**
	 * To get instance of mediaSettings
	 * @return The shared media settings message.
	 */
	public static MediaSettingsMessage	 getMediaSettingsMessage() {
		// Returns the one instance shared by all ClientCapabilitiesMessage objects. Changes made
		// through it affect every later serialize.
		return mediaSettingsMessage;
	}
}
