/*
 * Reads one response packet from a stream in three steps: a transport header, then a multiplex
 * header, then a body. The body's length is the transport header's packet length minus both header
 * lengths. The body is copied into the caller's buffer and wrapped in its own stream, so the
 * message parser can only read that packet's bytes. createNetworkMessage uses the multiplex
 * header's packet type to pick the message class, and that message then deserializes itself from
 * the body stream. Both headers and the message go into a ResponsePacket, and errors while parsing
 * the message are logged rather than thrown.
 */
package com.ralrara.mobile.network.io.response;

import com.ralrara.mobile.messages.ActivityRespCountMessage;
import com.ralrara.mobile.messages.AudioMessage;
import com.ralrara.mobile.messages.AuthResponseMessage;
import com.ralrara.mobile.messages.CapabilitiesMessage;
import com.ralrara.mobile.messages.CatalogCommandMessage;
import com.ralrara.mobile.messages.CatalogDataMessage;
import com.ralrara.mobile.messages.ContextualRectArrayMessage;
import com.ralrara.mobile.messages.DownloadMessage;
import com.ralrara.mobile.messages.ListBoxMessage;
import com.ralrara.mobile.messages.MultiplexHeader;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.OfflineTurkDataMessage;
import com.ralrara.mobile.messages.PageStateMessage;
import com.ralrara.mobile.messages.SaplingDirectMessage;
import com.ralrara.mobile.messages.ServerStateInfoMessage;
import com.ralrara.mobile.messages.SharedContentMessage;
import com.ralrara.mobile.messages.SmartFitRespMessage;
import com.ralrara.mobile.messages.SpatialNavigationInitMessage;
import com.ralrara.mobile.messages.SpeedTestMessage;
import com.ralrara.mobile.messages.StreamingCommandMessage;
import com.ralrara.mobile.messages.StreamingMediaMessage;
import com.ralrara.mobile.messages.TextMessage;
import com.ralrara.mobile.messages.TransportHeader;
import com.ralrara.mobile.util.RalraraException;
import com.ralrara.mobile.util.VideoMessageFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless: both methods are static, and the only field is the shared logger.
 */
public class ResponseParser {
    private static Logger logger = Logger.getLogger(ResponseParser.class.getName());

    /**
     * dataBuffer is scratch space supplied by the caller. Its length caps the body size, and each
     * call overwrites it. Throws RalraraException when the body length falls outside
     * 0..dataBuffer.length.
     */
    public static ResponsePacket readPacketFromDataInputStream(DataInputStream dataIn, byte[] dataBuffer)
            throws IOException, RalraraException {
        // Rejects a null stream before any byte is read.
        if (dataIn == null) {
            throw new RalraraException("Packets length mis match from data...");
        }
        ResponsePacket responseMsg = new ResponsePacket();

        // De-Serialize TransportHeader from the stream.
        TransportHeader th = new TransportHeader();

        // The transport header is read before the multiplex header, matching their order in the
        // stream, and the body length below depends on both.
        th.deserialize(dataIn);
        responseMsg.setTransportHeader(th);

        // De-Serialize MultiplexHeader.
        MultiplexHeader mh = new MultiplexHeader();
        mh.deserialize(dataIn);
        responseMsg.setMultiplexHeader(mh);

        // De-Serialize NetworkMessage from dataBuffer
        int networkMessageLength = th.getPacketLength() - th.getHeaderLength() - mh.getHeaderLength();
        // Example: packet length 100, transport header 8 and multiplex header 6 give a body of 86
        // bytes, which must fit in dataBuffer. If the headers claim more than the packet length,
        // the result is negative and is rejected here, before readFully could index outside the
        // buffer.
        if (networkMessageLength < 0 || networkMessageLength > dataBuffer.length) {
            throw new RalraraException("Invalid network message length: " + networkMessageLength);
        }
        // readFully blocks until exactly networkMessageLength bytes have arrived, and it throws
        // EOFException if the stream ends first.
        dataIn.readFully(dataBuffer, 0, networkMessageLength);
        // Only the first networkMessageLength bytes are exposed, so bytes left in dataBuffer by an
        // earlier call are never parsed. Because the whole body was already consumed above, the
        // outer stream sits at the next packet however much the message parser reads.
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(dataBuffer, 0, networkMessageLength));

        // Unrecognised packet types yield null here.
        NetworkMessage networkMessage = createNetworkMessage(mh.getPacketType(), din);

        // When the type is unknown, deserialize is skipped, the body bytes are discarded, and the
        // packet carries null message data.
        if (networkMessage != null) {
            // Any exception, including reading past the end of the body, is logged and swallowed.
            // The caller still receives the message object in whatever state deserialize left it.
            try {
                networkMessage.deserialize(din);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception in parsing network message:" + (int) mh.getPacketType()
                        + " : Exception:" + ex, ex);
            }
        }
        responseMsg.setMessageData(networkMessage);

        return responseMsg;
    }

    /**
     * Maps a multiplex packet type to a new message instance for the caller to fill. dataInput is
     * used only by the video case.
     */
    private static NetworkMessage createNetworkMessage(short type, DataInputStream dataInput) {
        NetworkMessage networkMessage = null;
        switch (type) {
            case NetworkMessage.PACKET_TYPE_S2C_AUTH_RESPONSE:
                networkMessage = new AuthResponseMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_TEXT:
                networkMessage = new TextMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_SERVER_STATE:
                networkMessage = new ServerStateInfoMessage();
                break;
            // A client-to-server capabilities type is accepted too, and it builds the same class
            // as the server-to-client case below.
            case NetworkMessage.PACKET_TYPE_C2S_CAPABILITIES:
                networkMessage = new CapabilitiesMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_CAPABILITIES:
                networkMessage = new CapabilitiesMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_SMART_FIT_RESPONSE:
                networkMessage = new SmartFitRespMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_SPATIAL_NAVIGATION_INIT:
                networkMessage = new SpatialNavigationInitMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_ACTIVITY_RESPONSE_COUNT:
                networkMessage = new ActivityRespCountMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_LIST_BOX_DATA:
                networkMessage = new ListBoxMessage();
                break;
            // Video is the only case that does not construct a fixed class. It hands the body
            // stream to VideoMessageFactory to produce the message.
            case NetworkMessage.PACKET_TYPE_S2C_VIDEO:
                networkMessage = VideoMessageFactory.getVideoMessage(dataInput);
                break;
            case NetworkMessage.PACKET_TYPE_S2C_AUDIO:
                networkMessage = new AudioMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_PAGE_STATE:
                networkMessage = new PageStateMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_SAPLING_DIRECT:
                networkMessage = new SaplingDirectMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_SHARED_CONTENT:
                networkMessage = new SharedContentMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_CONTEXTUAL_ALL_ZOOMS:
                networkMessage = new ContextualRectArrayMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_DOWNLOAD:
                networkMessage = new DownloadMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_SPEED_TEST:
                networkMessage = new SpeedTestMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_STREAMING_DATA:
                networkMessage = new StreamingMediaMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_STREAMING_COMMAND:
                networkMessage = new StreamingCommandMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_CATALOG_COMMAND:
                networkMessage = new CatalogCommandMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_CATALOG_DATA:
                networkMessage = new CatalogDataMessage();
                break;
            case NetworkMessage.PACKET_TYPE_S2C_OFFLINE_TURK_DATA:
                networkMessage = new OfflineTurkDataMessage();
                break;
        }

        // There is no default branch, so a type matching no case returns the initial null.
        return networkMessage;
    }
}
