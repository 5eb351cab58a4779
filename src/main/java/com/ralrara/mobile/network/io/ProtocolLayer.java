package com.ralrara.mobile.network.io;

/**
 * This abstract class is used by all the layers of the protocol
 * This class defines two methods handleReceive() and transmit(). These 
 * functions are abstract functions and hence they need to be defined
 * by individual protocol layer based on the need.
 * 
 * These two methods defined in this abstract class, defines  
 * the architecture and interaction with respective layer.
 * 
 * Also this class defines getLowerLayerObj() & getUpperLayerObj() 
 * methods which will be useful to know the Obj of upper layer or
 * lower layer by the given protocol layer.
 *  
 */

public abstract class ProtocolLayer 
{
	/**
	 * Both links start as null and are set by whoever assembles the stack. They stay null at the
	 * ends of the stack.
	 */
	private ProtocolLayer lowerLayerObj;
	private ProtocolLayer upperLayerObj;
	
	public ProtocolLayer getLowerLayerObj() 
	{
	    return lowerLayerObj;
	}
	
	public void setLowerLayerObj(ProtocolLayer lowerLayerObj) 
	{
		this.lowerLayerObj = lowerLayerObj;
	}
	
	public ProtocolLayer getUpperLayerObj() 
	{
		return upperLayerObj;
	}
	
	public void setUpperLayerObj(ProtocolLayer upperLayerObj) 
	{
		this.upperLayerObj = upperLayerObj;
	}
	
	/**
     * handleReceive (uplink)  
     */
     public abstract int handleReceive(ProtocolPacket protocolPacket);

	/**
	 * transmit (downlink)
	 */
	public abstract int transmit(ProtocolPacket protocolPacket);

}
