package com.ralrara.mobile.network.io.response;

import com.ralrara.mobile.messages.MultiplexHeader;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.TransportHeader;

/**
 * Holds one decoded server packet: its transport header, its multiplex header and its message
 * body. ResponseParser fills all three. The message is null when the multiplex packet type has no
 * matching message class.
 */
public class ResponsePacket {
    private TransportHeader transportHeader;
    private MultiplexHeader multiplexHeader;
    private NetworkMessage messageData;
    
    /**
     * @return the transportHeader
     */
    public TransportHeader getTransportHeader() {
        return transportHeader;
    }
    
    /**
     * @param aTransportHeader the transportHeader to set
     */
    public void setTransportHeader( TransportHeader aTransportHeader ) {
        transportHeader = aTransportHeader;
    }
    
    /**
     * @return the multiplexHeader
     */
    public MultiplexHeader getMultiplexHeader() {
        return multiplexHeader;
    }
    
    /**
     * @param aMultiplexHeader the multiplexHeader to set
     */
    public void setMultiplexHeader( MultiplexHeader aMultiplexHeader ) {
        multiplexHeader = aMultiplexHeader;
    }
    
    /**
     * @return the messageData
     */
    public NetworkMessage getMessageData() {
        return messageData;
    }
    
    /**
     * @param aNetworkMessage the messageData to set
     */
    public void setMessageData( NetworkMessage aNetworkMessage ) {
        messageData = aNetworkMessage;
    }
}
