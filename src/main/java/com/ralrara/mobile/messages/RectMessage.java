/*
 * Holds a rectangle as x, y, width and height shorts and moves them through Serializer in that
 * fixed order. Nothing requires width or height to be positive.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class RectMessage implements NetworkMessage {

	private short x;
	private short y;
	private short width;
	private short height;

	public void setX(short n) {
		x = n;
	}

	public short getX() {
		return x;
	}

	public void setY(short n) {
		y = n;
	}

	public short getY() {
		return y;
	}

	public void setWidth(short n) {
		width = n;
	}

	public short getWidth() {
		return width;
	}

	public void setHeight(short n) {
		height = n;
	}

	public short getHeight() {
		return height;
	}

	/**
	 * The read order x, y, width, height must match serialize, because the values carry no tags on
	 * the wire.
	 */
	public void deserialize(DataInputStream input) throws IOException {
		x = Serializer.deserializeShort(input);
		y = Serializer.deserializeShort(input);
		width = Serializer.deserializeShort(input);
		height = Serializer.deserializeShort(input);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, x);
		Serializer.serialize(out, y);
		Serializer.serialize(out, width);
		Serializer.serialize(out, height);
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}
	
}
