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
 * Decodes one response packet from a stream in wire order: transport header, then multiplex
 * header, then a message body of the remaining length.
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
        if (dataIn == null) {
            throw new RalraraException("Packets length mis match from data...");
        }
        ResponsePacket responseMsg = new ResponsePacket();

        // De-Serialize TransportHeader from the stream.
        TransportHeader th = new TransportHeader();

        // The headers must be read in this order because both come straight off the same stream.
        th.deserialize(dataIn);
        responseMsg.setTransportHeader(th);

        // De-Serialize MultiplexHeader.
        MultiplexHeader mh = new MultiplexHeader();
        mh.deserialize(dataIn);
        responseMsg.setMultiplexHeader(mh);

        // De-Serialize NetworkMessage from dataBuffer
        int networkMessageLength = th.getPacketLength() - th.getHeaderLength() - mh.getHeaderLength();
        // A negative value means the header lengths exceed the packet length. A value above the
        // buffer length could not be stored. In both cases the body is not read.
        if (networkMessageLength < 0 || networkMessageLength > dataBuffer.length) {
            throw new RalraraException("Invalid network message length: " + networkMessageLength);
        }
        // Reading exactly the body length leaves the stream at the start of the next packet.
        // readFully blocks until every byte arrives, or it throws EOFException.
        dataIn.readFully(dataBuffer, 0, networkMessageLength);
        // The message decodes from a bounded copy, so its deserializer can never read past this
        // packet's body.
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(dataBuffer, 0, networkMessageLength));

        // For type 4104 the factory also gets din. Any bytes it reads are consumed before
        // deserialize runs on the same stream.
        NetworkMessage networkMessage = createNetworkMessage(mh.getPacketType(), din);

        // For unlisted types the body has already been consumed and discarded, and the packet
        // carries a null message.
        if (networkMessage != null) {
            // A failure here is logged, not rethrown. The packet still carries the message as far
            // as it was filled, and the outer stream stays aligned because the whole body was
            // read.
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
     * Returns a new message object for the multiplex packet type, or null for any type not listed.
     * Types 49 and 4106 both map to CapabilitiesMessage.
     */
    private static NetworkMessage createNetworkMessage(short type, DataInputStream dataInput) {
        NetworkMessage networkMessage = null;
        switch (type) {
            case 4096:
                networkMessage = new AuthResponseMessage();
                break;
            case 4100:
                networkMessage = new TextMessage();
                break;
            case 4097:
                networkMessage = new ServerStateInfoMessage();
                break;
            case 49:
                networkMessage = new CapabilitiesMessage();
                break;
            case 4106:
                networkMessage = new CapabilitiesMessage();
                break;
            case 4099:
                networkMessage = new SmartFitRespMessage();
                break;
            case 4102:
                networkMessage = new SpatialNavigationInitMessage();
                break;
            case 4098:
                networkMessage = new ActivityRespCountMessage();
                break;
            case 4101:
                networkMessage = new ListBoxMessage();
                break;
            case 4104:
                networkMessage = VideoMessageFactory.getVideoMessage(dataInput);
                break;
            case 4105:
                networkMessage = new AudioMessage();
                break;
            case 4107:
                networkMessage = new PageStateMessage();
                break;
            case 4108:
                networkMessage = new SaplingDirectMessage();
                break;
            case 4110:
                networkMessage = new SharedContentMessage();
                break;
            case 4111:
                networkMessage = new ContextualRectArrayMessage();
                break;
            case 4112:
                networkMessage = new DownloadMessage();
                break;
            case 4120:
                networkMessage = new SpeedTestMessage();
                break;
            case 4118:
                networkMessage = new StreamingMediaMessage();
                break;
            case 4119:
                networkMessage = new StreamingCommandMessage();
                break;
            case 4121:
                networkMessage = new CatalogCommandMessage();
                break;
            case 4122:
                networkMessage = new CatalogDataMessage();
                break;
            case 4123:
                networkMessage = new OfflineTurkDataMessage();
                break;
        }

        return networkMessage;
    }
}
