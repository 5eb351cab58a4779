package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class object which is sent from host to client durine polygon setup. The host always sends the polygon descriptions 
 * for a specific screen. These are the visual elements that can be selected/clicked by the user. 
 * For example, link, image, image link, image map etc.
 * 
 */
public class DvcPolygon implements NetworkMessage {
	
	// Polygon types.
	public static final byte eTypeOther = 0;
	/**
	 * These values are the byte written as the element type.
	 */
	public static final byte eTypeLink = 1;
	public static final byte eTypeInput = 2;
	public static final byte eTypeIframe = 3;
	public static final byte eTypeButton = 4;
	public static final byte eTypeSelect = 5;
	public static final byte eTypeCheckbox = 6;
	public static final byte eTypeRadio = 7;
	public static final byte eTypeFormImage = 8;
	public static final byte eTypeFile = 9;
	public static final byte eTypeObject = 10;
	public static final byte eTypeEmbed = 11;
	public static final byte eTypeApplet = 12;
	public static final byte eTypeMapArea = 13;
	public static final byte eTypeCircle = 14;
	public static final byte eTypeVideo = 15;
	public static final byte eTypeCursorPointer = 16;
	public static final byte eTypeImageLink = 17;
	public static final byte eTypeImage = 18;
	
	/**
	 * Type of polygon.
	 */
	private byte mElementType;
	
	/**
	 * ElementIndex - This is used to group DvcPolygons to a <element>.
	 */
	private short elementIndex;
	
	/**
	 * Polygon index.
	 */
	private byte polygonIndex;
	
	/**
	 * Start point. We aassume that the polygon follows axis-oriented rules a rectangle.
	 * So once the start point is received, we can simply calculate the top left, the 
	 * bottom left, and the bottom right corner automatically.
	 */
	private PointMessage startPoint = new PointMessage();
	
	/**
	 * Opposite corner of the rectangle.
	 */
	private PointMessage cornerPoint = new PointMessage();
	
	
	/**
	 * Prints only the type.
	 */
	public final String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append(" Element type is : "+mElementType);
		
		return sb.toString();
	}
	
	public byte getElementType() {
		return mElementType;
	}
	public void setMElementType(byte elementType) {
		mElementType = elementType;
	}
	/**
	 * Order is type byte, element index short, polygon index byte, start point, one properties
	 * byte, corner point.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		mElementType = Serializer.deserializeByte(in);
		elementIndex = Serializer.deserializeShort(in);
		polygonIndex = Serializer.deserializeByte(in);
		Serializer.deserialize(in, startPoint);
		// Polygon properties byte, read and ignored.
		Serializer.deserializeByte(in);
		// The properties byte just above has already been consumed, so this reads the corner at
		// the right offset.
		Serializer.deserialize(in, cornerPoint);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, mElementType);
		Serializer.serialize(out, elementIndex);
		Serializer.serialize(out, polygonIndex);
		Serializer.serialize(out, startPoint);
		// Always written as this fixed value. It fills the properties slot so that the corner
		// point follows at the offset the reader expects.
		Serializer.serialize(out,(byte) 0x80);
		Serializer.serialize(out, cornerPoint);
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}

	public int getPolygonId() {
		// Puts the polygon index in the high 16 bits and the element index in the low 16. For
		// example, polygon 2 and element 5 give 0x00020005 = 131077.
		return (((int)polygonIndex) << 16) | (elementIndex & 0xFFFF);
	}
	
	public PointMessage getStartPoint() {
		return startPoint;
	}
	
	public PointMessage getOppositeCorner() {
		return cornerPoint;
	}
	
	/**
	 * Inclusive on all four edges. Assumes startPoint has the smaller x and y; otherwise no point
	 * matches.
	 */
	public boolean containsPoint(int x, int y) {
		if(x < startPoint.getXValue() || x > cornerPoint.getXValue() ||
		   y < startPoint.getYValue() || y > cornerPoint.getYValue()) {
			return false;
		}
		return true;
	}

}
