package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps a single boolean so it can be embedded as a field of other messages and be read or written
 * through Serializer like them.
 */
public class BooleanMessage implements NetworkMessage {
	
	/**
	 * The boolean value for this message.
	 */
	private boolean boolValue;
	
	public final String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(" Boolean Value is : "+boolValue);
		
		return sb.toString();
	}
	
	/**
	 * Gets the boolean value for this message.
	 * 
	 * @return The boolean value for this message.
	 */
	public boolean isBoolValue() {
		return boolValue;
	}
	
	/**
	 * Sets the boolean value for this message.
	 */
	public void setBoolValue(boolean boolValue) {
		this.boolValue = boolValue;
	}
	
	/**
	 * Must read exactly what serialize writes.
	 */
	public void deserialize(DataInputStream in) throws IOException{
		boolValue = Serializer.deserializeBoolean(in);
	}
	
	public void serialize(DataOutput out) throws IOException{
		Serializer.serialize(out, boolValue);
	}

	/**
	 * Computed by Serializer from this message.
	 */
	public int serializedLength() {
        return Serializer.serializedLength(this);
	}
}
