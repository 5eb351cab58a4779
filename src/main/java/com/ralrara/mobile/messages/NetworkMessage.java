/*
 * Defines the contract every protocol message follows: write itself to a DataOutput, read itself
 * from a DataInputStream and report its serialized length. It also holds the numeric code for each
 * message kind, split by direction, with client-to-server codes from 1 upward plus two at 0xB5 and
 * 0xD3, and most server-to-client codes in the 0x1000 block. Every code fits in a short, the width
 * of the packet type field in MultiplexHeader.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Each message in this protocol implements this interface
 * 
 */
public interface NetworkMessage {

	/**
	 * Zero belongs to neither direction, so a packet type left at the default int value of 0
	 * matches this code rather than any real message.
	 */
	public static final int PACKET_TYPE_INVALID						= 0;
	
	/**
	 * Client-to-server codes run contiguously from 1 to 42; 43 through 47 have no name in this
	 * interface.
	 */
	public static final int PACKET_TYPE_C2S_AUTH_REQUEST 			= 1;
	public static final int PACKET_TYPE_C2S_ZOOM					= 2;
	public static final int PACKET_TYPE_C2S_SCREEN_MOVE				= 3;
	public static final int PACKET_TYPE_C2S_MOUSE_UP 				= 4;
	public static final int PACKET_TYPE_C2S_MOUSE_DOWN 				= 5;
	public static final int PACKET_TYPE_C2S_MOUSE_MOVE 				= 6;
	public static final int PACKET_TYPE_C2S_GO_TO_URL				= 7;
	public static final int PACKET_TYPE_C2S_SEARCH					= 8;
	public static final int PACKET_TYPE_C2S_HOME					= 9;
	public static final int PACKET_TYPE_C2S_SETTINGS				= 10;
	public static final int PACKET_TYPE_C2S_HELP					= 11;
	public static final int PACKET_TYPE_C2S_BOOKMARKS				= 12;
	public static final int PACKET_TYPE_C2S_ADD_BOOKMARK			= 13;
	public static final int PACKET_TYPE_C2S_HISTORY					= 14;
	public static final int PACKET_TYPE_C2S_BACK					= 15;
	public static final int PACKET_TYPE_C2S_FORWARD					= 16;
	public static final int PACKET_TYPE_C2S_STOP					= 17;
	public static final int PACKET_TYPE_C2S_REFRESH					= 18;
	public static final int PACKET_TYPE_C2S_PAGE_VIEW				= 19;
	public static final int PACKET_TYPE_C2S_SCREEN_SIZE				= 20;
	public static final int PACKET_TYPE_C2S_SET_APPLICATION			= 21;
	public static final int PACKET_TYPE_C2S_LEGACY_CAPABILITIES		= 22;
	public static final int PACKET_TYPE_C2S_LISTBOX_SELECT			= 23;
	public static final int PACKET_TYPE_C2S_SET_TEXT				= 24;
	public static final int PACKET_TYPE_C2S_SET_SMART_FIT			= 25;
	public static final int PACKET_TYPE_C2S_SET_AUTH_TIME			= 26;
	public static final int PACKET_TYPE_C2S_SET_CONNECT_TIME		= 27;
	public static final int PACKET_TYPE_C2S_REQUEST_I_FRAME			= 28;
	public static final int PACKET_TYPE_C2S_EXIT					= 29;
	public static final int PACKET_TYPE_C2S_RTP_STATS				= 30;
	public static final int PACKET_TYPE_C2S_SET_MUTE				= 31;
	public static final int PACKET_TYPE_C2S_PHONE_INFO				= 32;
	public static final int PACKET_TYPE_C2S_HELLO					= 33;
	public static final int PACKET_TYPE_C2S_MOUSE_OVER				= 34;
	public static final int PACKET_TYPE_C2S_CONTEXTUAL_ZOOM_TO_POINT = 35;
	public static final int PACKET_TYPE_C2S_SHARED_CONTENT			= 36;
	public static final int PACKET_TYPE_C2S_FOCUS_MESSAGE			= 37;
	public static final int PACKET_TYPE_C2S_VIDEO_HELLO				= 38;
	public static final int PACKET_TYPE_C2S_GET_CURRENT_URL			= 39;
	public static final int PACKET_TYPE_C2S_SHARED_CONTENT_REQUEST_ARG	= 40;
	public static final int PACKET_TYPE_C2S_REQUEST_RTSP			= 41;
	public static final int PACKET_TYPE_C2S_END_RTSP				= 42;
	
	
	/**
	 * This second client block is listed out of numeric order: KEY_EVENT is 48 and CAPABILITIES is
	 * 49, and 50 through 54 then follow in sequence.
	 */
	public static final int PACKET_TYPE_C2S_CAPABILITIES			= 49;
	public static final int PACKET_TYPE_C2S_KEY_EVENT 				= 48;
	public static final int PACKET_TYPE_C2S_AUDIO_PING				= 50;
	public static final int PACKET_TYPE_C2S_LOG_MESSAGE				= 51;
	public static final int PACKET_TYPE_C2S_STREAMING_COMMAND		= 52;
	public static final int PACKET_TYPE_C2S_SPEED_TEST_ACK			= 53;
	public static final int PACKET_TYPE_C2S_CATALOG_COMMAND			= 54;

	/**
	 * These two client codes sit apart from the rest, at 181 and 211 in decimal.
	 */
	public static final int PACKET_TYPE_C2S_SEND_DOWNLOAD_REQUEST	= 0xB5;
	public static final int PACKET_TYPE_C2S_MEDIA_DEBUG_SETTINGS = 0xD3;

	/**
	 * This is the only negative code and the only one without the PACKET_TYPE_ prefix, and it lies
	 * outside the 0x1000 range of the other server codes.
	 */
	public static final int S2C_CLICK_TO_CALL						= -106;
	public static final int PACKET_TYPE_S2C_SERVER_STATE			= 0x1001; //4097
	public static final int PACKET_TYPE_S2C_AUTH_RESPONSE			= 0x1000; //4096
	public static final int PACKET_TYPE_S2C_ACTIVITY_RESPONSE_COUNT	= 0x1002; //4098
	/**
	 * The server block is listed out of order here, because SMART_FIT_RESPONSE (0x1003) follows
	 * TEXT and LIST_BOX_DATA.
	 */
	public static final int PACKET_TYPE_S2C_TEXT					= 0x1004;
	public static final int PACKET_TYPE_S2C_LIST_BOX_DATA			= 0x1005;
	public static final int PACKET_TYPE_S2C_SMART_FIT_RESPONSE		= 0x1003;
	public static final int PACKET_TYPE_S2C_SPATIAL_NAVIGATION_INIT = 0x1006;
	public static final int PACKET_TYPE_S2C_SPATIAL_NAVIGATION_UPDATE = 0x1007;
	/**
	 * From here each server code is the previous one plus one, up to OFFLINE_TURK_DATA at 0x101B
	 * (4123), so the 0x1000 block has no gaps.
	 */
	public static final int PACKET_TYPE_S2C_VIDEO					= 0x1008;
	public static final int PACKET_TYPE_S2C_AUDIO					= 0x1009;
	public static final int PACKET_TYPE_S2C_CAPABILITIES			= 0x100A;
	public static final int PACKET_TYPE_S2C_PAGE_STATE 				= 0x100B;
	public static final int PACKET_TYPE_S2C_SAPLING_DIRECT			= 0x100C;
	public static final int PACKET_TYPE_S2C_CONTEXTUAL_ZOOM_RECT 	= 0x100D;
	public static final int PACKET_TYPE_S2C_SHARED_CONTENT			= 0x100E;
	public static final int PACKET_TYPE_S2C_CONTEXTUAL_ALL_ZOOMS	= 0x100F;
	
	public static final int PACKET_TYPE_S2C_DOWNLOAD				= 0x1010;
	public static final int PACKET_TYPE_S2C_MIME_TYPE				= 0x1011;	
	public static final int PACKET_TYPE_S2C_VIDEO_HEARTBEAT			= 0x1012;
	public static final int PACKET_TYPE_S2C_CONTROL_HEARTBEAT		= 0x1013;
	public static final int PACKET_TYPE_S2C_AUDIO_PONG				= 0x1014;
	
	public static final int PACKET_TYPE_S2C_RTSP_READY				= 0x1015;
	public static final int PACKET_TYPE_S2C_STREAMING_DATA			= 0x1016;
	/**
	 * STREAMING_COMMAND also has a client code, 52, and CATALOG_COMMAND has 54, so the same name
	 * uses a separate number in each direction.
	 */
	public static final int PACKET_TYPE_S2C_STREAMING_COMMAND		= 0x1017;
	public static final int PACKET_TYPE_S2C_SPEED_TEST				= 0x1018;
	
    public static final int PACKET_TYPE_S2C_CATALOG_COMMAND         = 0x1019;
    public static final int PACKET_TYPE_S2C_CATALOG_DATA            = 0x101A;
    
    public static final int PACKET_TYPE_S2C_OFFLINE_TURK_DATA       = 0x101B;    

	/**
	 * Output a serialized version of itself on the given output stream
	 *
	 * @param out the stream to write out to
	 */
	public void serialize(DataOutput out) throws IOException;

	/**
	 * Reads out a serialized version of itself on the given input stream
	 * @param in the stream to read from
	 */
	public void deserialize(DataInputStream in) throws IOException;

	/**
	 *
	 * @return the length this message requires
	 */
	public int serializedLength(); 
}
