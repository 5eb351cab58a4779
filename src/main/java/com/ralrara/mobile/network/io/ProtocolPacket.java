package com.ralrara.mobile.network.io;

/**
 * Class to specify all the protocol packets.
 * This class is used to mark all the possible types of 
 * packets used by protocol layer.
 * 
 */
public class ProtocolPacket 
{
	public final static byte SEND_PACKET = 0;
	public final static byte RECEIVE_PACKET = 0;
}
