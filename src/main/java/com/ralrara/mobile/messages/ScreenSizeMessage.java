/*
 * Describes the client's display: browser, current and inner sizes, a touch-screen flag, physical
 * screen size and dpi, and streaming video size. serialize and deserialize walk the fields in one
 * fixed order, with the BooleanMessage between the inner size and the screen size. Any new field
 * must therefore go into both methods at the same position. Apart from touchScreen, every value is
 * a plain short set through its setter, with no check on range or sign.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ScreenSizeMessage implements NetworkMessage {

	private short browserWidth;
	private short browserHeight;
	private short currentWidth;
	private short currentHeight;
	private short innerWidth;
	private short innerHeight;
	/**
	 * Starts as false; setTouchScreen replaces it.
	 */
	private BooleanMessage touchScreen = new BooleanMessage();
	private short screenWidth;
	private short screenHeight;
	private short screenDpi;
	private short streamingVideoWidth;
	private short streamingVideoHeight;


	/**
	 * Lists only the six browser, current and inner sizes plus the touch flag. Screen size, dpi
	 * and video size do not appear in this text.
	 */
	public final String toString()
	{
		StringBuffer theBuffer = new StringBuffer();
		theBuffer.append(" Browser Width value is : " + browserWidth);
		theBuffer.append(" Browser Height value is : " + browserHeight);
		theBuffer.append(" Current Width value is : " + currentWidth);
		theBuffer.append(" Current Height value is : " + currentHeight);
		theBuffer.append(" Inner Width value is : " + innerWidth);
		theBuffer.append(" Inner Height value is : " + innerHeight);
		// String concatenation calls the BooleanMessage's toString, or prints null if
		// setTouchScreen was given null.
		theBuffer.append(" Touch Screen flag is : " + touchScreen);
		return theBuffer.toString();
	}

	public short getBrowserWidth() {
		return browserWidth;
	}

	public void setBrowserWidth(short browserWidth) {
		this.browserWidth = browserWidth;
	}

	public short getBrowserHeight() {
		return browserHeight;
	}

	public void setBrowserHeight(short browserHeight) {
		this.browserHeight = browserHeight;
	}

	public short getCurrentWidth() {
		return currentWidth;
	}

	public void setCurrentWidth(short currentWidth) {
		this.currentWidth = currentWidth;
	}

	public short getCurrentHeight() {
		return currentHeight;
	}

	public void setCurrentHeight(short currentHeight) {
		this.currentHeight = currentHeight;
	}

	public short getInnerWidth() {
		return innerWidth;
	}

	public void setInnerWidth(short innerWidth) {
		this.innerWidth = innerWidth;
	}

	public short getInnerHeight() {
		return innerHeight;
	}

	public void setInnerHeight(short innerHeight) {
		this.innerHeight = innerHeight;
	}

	/**
	 * Returns the held object itself, so a caller keeping it sees the values written by the next
	 * deserialize.
	 */
	public BooleanMessage getTouchScreen() {
		return touchScreen;
	}

	/**
	 * The new object is the one that later deserialize calls fill and serialize writes.
	 */
	public void setTouchScreen(BooleanMessage touchScreen) {
		this.touchScreen = touchScreen;
	}

	public short getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(short screenWidth) {
		this.screenWidth = screenWidth;
	}

	public short getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(short screenHeight) {
		this.screenHeight = screenHeight;
	}

	public short getScreenDpi() {
		return screenDpi;
	}

	public void setScreenDpi(short screenDpi) {
		this.screenDpi = screenDpi;
	}

	public short getStreamingVideoWidth() {
		return streamingVideoWidth;
	}

	public void setStreamingVideoWidth(short streamingVideoWidth) {
		this.streamingVideoWidth = streamingVideoWidth;
	}

	public short getStreamingVideoHeight() {
		return streamingVideoHeight;
	}

	public void setStreamingVideoHeight(short streamingVideoHeight) {
		this.streamingVideoHeight = streamingVideoHeight;
	}

	/**
	 * Reads in exactly the order serialize writes. A field moved in one method but not the other
	 * shifts every later value.
	 */
	public void deserialize(DataInputStream input) throws IOException {
		browserWidth = Serializer.deserializeShort(input);
		browserHeight = Serializer.deserializeShort(input);
		currentWidth = Serializer.deserializeShort(input);
		currentHeight = Serializer.deserializeShort(input);
		innerWidth = Serializer.deserializeShort(input);
		innerHeight = Serializer.deserializeShort(input);
		// This call fills the object touchScreen already refers to; the field is not reassigned.
		Serializer.deserialize(input, touchScreen);
		screenWidth = Serializer.deserializeShort(input);
		screenHeight = Serializer.deserializeShort(input);
		screenDpi = Serializer.deserializeShort(input);
		streamingVideoWidth = Serializer.deserializeShort(input);
		streamingVideoHeight = Serializer.deserializeShort(input);
	}

	/**
	 * touchScreen goes to Serializer between innerHeight and screenWidth, which is where
	 * deserialize expects it.
	 */
	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, browserWidth);
		Serializer.serialize(out, browserHeight);
		Serializer.serialize(out, currentWidth);
		Serializer.serialize(out, currentHeight);
		Serializer.serialize(out, innerWidth);
		Serializer.serialize(out, innerHeight);
		Serializer.serialize(out, touchScreen);
		Serializer.serialize(out, screenWidth);
		Serializer.serialize(out, screenHeight);
		Serializer.serialize(out, screenDpi);
		Serializer.serialize(out, streamingVideoWidth);
		Serializer.serialize(out, streamingVideoHeight);
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}
	
}
