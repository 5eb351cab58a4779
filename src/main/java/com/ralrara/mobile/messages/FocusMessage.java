/*
 * Carries a single int polygon id, written and read through Serializer as the message's only
 * field.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class FocusMessage implements NetworkMessage {

	private int polygonId;
	
	public final String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(" Polygon id is : "+polygonId);

		return sb.toString();
	}

	public int getPolygonId() {
		return polygonId;
	}

	public void setPolygonId(int polygonId) {
		this.polygonId = polygonId;
	}

	/**
	 * The whole payload is this one int, so serialize and deserialize cannot drift out of order.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		polygonId = Serializer.deserializeInt(in);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, polygonId);
	}

	public int serializedLength() {
        return Serializer.serializedLength(this);
	}

}
