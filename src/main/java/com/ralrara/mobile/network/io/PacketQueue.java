/*
 * Holds received response packets in arrival order between producer threads, which call put or
 * processPacket, and a consumer that blocks in get. The list itself serves as the lock and
 * monitor. Streaming-enter and successful streaming-exit commands clear the queue before they are
 * added, so packets from the earlier mode are dropped.
 */
package com.ralrara.mobile.network.io;

import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.StreamingCommandMessage;
import com.ralrara.mobile.network.io.response.ResponsePacket;
import com.ralrara.mobile.util.INetworkPacketProcessor;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PacketQueue implements INetworkPacketProcessor
{
	private static final Logger logger = Logger.getLogger(PacketQueue.class.getName());
	
	private ArrayList<ResponsePacket> packetQueue = new ArrayList<ResponsePacket>();

	public void put(ResponsePacket obj) 
	{
		synchronized (packetQueue) 
		{
			// streaming command packets: start (3) and successful exit (4) reset the queue
			if(obj.getMultiplexHeader().getPacketType() == NetworkMessage.PACKET_TYPE_S2C_STREAMING_COMMAND)
			{
				// The message data of a streaming command packet is cast to
				// StreamingCommandMessage; any other type throws ClassCastException to the caller
				// of put.
				StreamingCommandMessage commandMessage = (StreamingCommandMessage) obj.getMessageData();
				if(commandMessage.getCommand() == StreamingCommandMessage.COMMAND_STREAMING_ENTER)
				{
					if(logger.isLoggable(Level.INFO))
					{
						logger.log(Level.INFO, "Reseting packet queue on entering into streaming mode");
					}
					reset();
				}
				else if(commandMessage.getCommand() == StreamingCommandMessage.COMMAND_STREAMING_EXIT && commandMessage.getErrorCode() == DvcResultType.DVC_OK)
				{
					if(logger.isLoggable(Level.INFO))
					{
						logger.log(Level.INFO, "Reseting packet queue on exit from streaming mode");
					}
					reset();
				}
			}
			// The command packet is added after the reset, so it becomes the first entry of the
			// new mode.
			packetQueue.add(obj);
			// notify wakes one waiting get.
			packetQueue.notify();
		}
	}

	public ResponsePacket get() 
	{
		ResponsePacket obj = null;
		
		try
		{
			synchronized (packetQueue) 
			{
				if (packetQueue.size() == 0) 
				{
					try 
					{
						// Waits only once: if woken while the list is still empty, for example by
						// reset's notifyAll, get(0) throws, the outer catch swallows it, and null
						// is returned.
						packetQueue.wait();
					}
					catch (InterruptedException e){}
				}

				obj = packetQueue.get(0);
				packetQueue.remove(0);
			}
		}
		catch(Exception ex){
		}
		
		return obj;
	}

	@Override
	public void processPacket(ResponsePacket packet) 
	{
		put(packet);
	}

	public int size() 
	{
		return packetQueue.size();
	}
	
	public void reset() 
	{
		synchronized(packetQueue) 
		{
			packetQueue.clear();
			packetQueue.notifyAll();
		}
	}

	@Override
	public NetworkMessage getMessage(int messageId) 
	{
		return null;
	}
}
