package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This subclass of PointMessage contains additional polygon information. 
 * This message is used at the end of polygon setup messages rather than PointMessage.
 * 
 */
public class ExtendedPointMessage extends PointMessage {

	/**
	 * Polygon ID.
	 */
	private int polygonId;
	
	/**
	 * Polygon type.
	 */
	private byte polygonType;
	
	/**
	 * Point fields first, then the int polygon id and the byte type. serialize mirrors this.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		super.deserialize(in);
		polygonId = Serializer.deserializeInt(in);
		polygonType = Serializer.deserializeByte(in);
	}

	public void serialize(DataOutput out) throws IOException {
		super.serialize(out);
		Serializer.serialize(out, polygonId);
		Serializer.serialize(out, polygonType);
	}
	
	/**
	 * Values are only stored for sending, and none is checked here.
	 */
	public void setPolygon(int id, byte type) {
		polygonId = id;
		polygonType = type;
	}
}
