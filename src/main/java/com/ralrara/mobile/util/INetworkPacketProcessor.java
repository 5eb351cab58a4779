/*
 * Contract for processing incoming ResponsePackets and for supplying the NetworkMessage that
 * corresponds to a message type number.
 */
package com.ralrara.mobile.util;

import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.network.io.response.ResponsePacket;

public interface INetworkPacketProcessor
{
    public NetworkMessage getMessage(int messageType);
    public void processPacket(ResponsePacket packet);
}
