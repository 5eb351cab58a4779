package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * This class contains an array of ContextualRectMessage objects.
 * 
 */
public class ContextualRectArrayMessage implements NetworkMessage {
	
	/**
	 * Padding.
	 */
	private int padding;
	
	/**
	 * An array of ContextualRectMessage objects.
	 */
	private Vector rects = new Vector();
	
	/**
	 * Set Padding.
	 * 
	 * @param value The value for Padding.
	 */
	public void setPadding(int value) {
		padding = value;
	}
	
	/**
	 * Get Padding.
	 * 
	 * @return Padding.
	 */
	public int getPadding() {
		return padding;
	}
	
	/**
	 * Set the vector of ContextualRectMessage objects
	 * 
	 * @param value The Vector of rects.
	 */
	public void setRectVector(Vector value) {
		// Stored by reference. The caller's vector is the one that gets serialized.
		rects = value;
	}
	
	/**
	 * Get the vector of ContextualRectMessage objects
	 * @return The Vector of rects.
	 */
	public Vector getRectVector() {
		return rects;
	}
	
    /**
     * Appends to the current vector without clearing it. A count read as zero or negative adds
     * nothing.
     */
    public void deserialize(DataInputStream in) throws IOException {
		padding = Serializer.deserializeInt(in);
		
		int numOfRects = Serializer.deserializeInt(in);
		for(int i = 0; i < numOfRects; i++) {
			// Every element read is a ContextualRectMessage.
			ContextualRectMessage message = new ContextualRectMessage();
			Serializer.deserialize(in, message);
			rects.addElement(message);
		}
	}

	/**
	 * Each element must be a NetworkMessage, or the cast fails.
	 */
	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, padding);
		Serializer.serialize(out, rects.size());
		for(int i = 0; i < rects.size(); i++) {
			Serializer.serialize(out, (NetworkMessage) rects.elementAt(i));
		}
	}

	public int serializedLength() {
        return Serializer.serializedLength(this);
	}
}
