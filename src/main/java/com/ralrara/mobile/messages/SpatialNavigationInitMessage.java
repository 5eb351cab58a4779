/*
 * Sends a list of DvcPolygon entries as a short count followed by each polygon's own encoding.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class SpatialNavigationInitMessage implements NetworkMessage {

	private Vector polygons;

	public SpatialNavigationInitMessage() { //constructor
		polygons = new Vector();
	}
	
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" Number of polygons is : " + polygons.size());
		return sb.toString();
	}

	public Vector getDvcPolygons() {
		return polygons;
	}

	public void deserialize(DataInputStream in) throws IOException {
		
		// Entries are appended to the existing vector without clearing it, so reading twice into
		// one instance keeps the earlier polygons. A zero or negative count adds none.
		short numPolygons = Serializer.deserializeShort(in);
		for (short i=0; i < numPolygons; i++)
		{
			DvcPolygon polygon = new DvcPolygon();
			Serializer.deserialize(in, polygon);
			polygons.addElement(polygon);
		}

	}

	public void serialize(DataOutput out) throws IOException {
		
		// Each element must be a NetworkMessage, or the cast below throws ClassCastException.
		Serializer.serialize(out, (short)polygons.size());
		for(int i=0; i<polygons.size(); i++) {
			Serializer.serialize(out, (NetworkMessage)polygons.elementAt(i));
		}
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}
}
