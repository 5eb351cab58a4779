/*
 * Carries page display state between the two ends as one fixed-layout record: zoom and its limits,
 * page and tile sizes, viewport position, a timestamp, a state-flag byte and a server state index.
 * Setters fill values one at a time before serialize, or deserialize fills all of them at once.
 * deserialize reads the fields in exactly the order serialize writes them. No field is checked or
 * derived, and the record length is left to Serializer.serializedLength.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class PageStateMessage implements NetworkMessage{
	/**
	 * Bit set built from the STATE_ constants below. Each constant is a distinct bit, so several
	 * can be set at once; for example STATE_THUMBNAIL_VIEW | STATE_CLEAR_T_CACHE gives 0x09.
	 */
	private byte state;
	private short zoom;
	private short zoom_min;
	private short zoom_max;
	private short docPageWidth;
	private short docPageHeight;
	private short currentTitleWidth;
	private short currentTitleHeight;
	private short desktopTileWidth;
	private short desktopTileHeight;
	private short thumbnailTileWidth;
	private short thumbnailTileHeight;
	/**
	 * Declared among the sizes but written last on the wire, after currentServerStateIndex. Only
	 * deserialize sets it, so a freshly built message sends zero.
	 */
	private short clientZoom;
	private short viewPortX;
	private short viewPortY;
	private long timestamp;
	/**
	 * Only deserialize sets this index; a new instance sends zero.
	 */
	private short currentServerStateIndex;
	
	/**
	 * Test these against the state byte with a mask such as (getState() & STATE_DIALOG) != 0. All
	 * five fit in the low byte, so casting their OR to byte for setState keeps every bit.
	 */
	public static final int STATE_THUMBNAIL_VIEW 	= 0x01;
	public static final int STATE_DIALOG 			= 0x02;
	public static final int STATE_HARD_RESET 		= 0x04;
	public static final int STATE_CLEAR_T_CACHE 	= 0x08;
	public static final int STATE_CLEAR_D_CACHE 	= 0x10;
	
	public void setState(byte state) {
		this.state = state;
	}

	public void setZoom(short zoom) {
		this.zoom = zoom;
	}

	public void setZoomMin(short zoom_min) {
		this.zoom_min = zoom_min;
	}

	public void setZoomMax(short zoom_max) {
		this.zoom_max = zoom_max;
	}

	public void setDocPageWidth(short docPageWidth) {
		this.docPageWidth = docPageWidth;
	}

	public void setDocPageHeight(short docPageHeight) {
		this.docPageHeight = docPageHeight;
	}

	public void setCurrentTitleWidth(short currentTitleWidth) {
		this.currentTitleWidth = currentTitleWidth;
	}

	public void setCurrentTitleHeight(short currentTitleHeight) {
		this.currentTitleHeight = currentTitleHeight;
	}

	public void setDesktopTileWidth(short desktopTileWidth) {
		this.desktopTileWidth = desktopTileWidth;
	}

	public void setDesktopTileHeight(short desktopTileHeight) {
		this.desktopTileHeight = desktopTileHeight;
	}

	public void setThumbnailTileWidth(short thumbnailTileWidth) {
		this.thumbnailTileWidth = thumbnailTileWidth;
	}

	public void setThumbnailTileHeight(short thumbnailTileHeight) {
		this.thumbnailTileHeight = thumbnailTileHeight;
	}

	public void setViewPortX(short viewPortX) {
		this.viewPortX = viewPortX;
	}

	public void setViewPortY(short viewPortY) {
		this.viewPortY = viewPortY;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The field order must match serialize exactly, including clientZoom after
	 * currentServerStateIndex. Moving one read shifts every later field.
	 */
	public void deserialize(DataInputStream input) throws IOException {
		state			= Serializer.deserializeByte		(input);
		zoom			= Serializer.deserializeShort	(input);
		zoom_min		= Serializer.deserializeShort	(input);
		zoom_max		= Serializer.deserializeShort	(input);
		docPageWidth	= Serializer.deserializeShort	(input);
		docPageHeight	= Serializer.deserializeShort	(input);
		currentTitleWidth = Serializer.deserializeShort (input);
		currentTitleHeight= Serializer.deserializeShort (input);
		desktopTileWidth 	= Serializer.deserializeShort	(input);
		desktopTileHeight= Serializer.deserializeShort		(input);
		thumbnailTileWidth = Serializer.deserializeShort 	(input);
		thumbnailTileHeight= Serializer.deserializeShort 	(input);
		viewPortX		= Serializer.deserializeShort	(input);
		viewPortY		= Serializer.deserializeShort	(input);
		timestamp		= Serializer.deserializeLong	(input);
		currentServerStateIndex	= Serializer.deserializeShort 		(input);
		clientZoom		= Serializer.deserializeShort	(input);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize	(out, state);
		Serializer.serialize	(out, zoom);
		Serializer.serialize	(out, zoom_min);
		Serializer.serialize	(out, zoom_max);
		Serializer.serialize	(out, docPageWidth);
		Serializer.serialize	(out, docPageHeight);
		Serializer.serialize	(out, currentTitleWidth);
		Serializer.serialize	(out, currentTitleHeight);
		Serializer.serialize	(out, desktopTileWidth);
		Serializer.serialize	(out, desktopTileHeight);
		Serializer.serialize	(out, thumbnailTileWidth);
		Serializer.serialize	(out, thumbnailTileHeight);
		Serializer.serialize	(out, viewPortX);
		Serializer.serialize	(out, viewPortY);
		Serializer.serialize	(out, timestamp);
		Serializer.serialize	(out, currentServerStateIndex);
		Serializer.serialize(out, clientZoom);
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}

	public byte getState() {
		return state;
	}


	/**
	 * Getters widen the stored short to int with sign extension, so a stored 0xFFFF reads as -1,
	 * not 65535.
	 */
	public int getDocPageWidth() {
		return docPageWidth;
	}

	/**
	 * Returns the currentTitleWidth field, as getCurrentTileHeight returns currentTitleHeight.
	 */
	public int getCurrentTileWidth() {
		return currentTitleWidth;
	}

	public int getCurrentTileHeight() {
		return currentTitleHeight;
	}

	public int getDesktopTileHeight() {
		return desktopTileHeight;
	}

	public int getDesktopTileWidth() {
		return desktopTileWidth;
	}

	public int getDocPageHeight() {
		return docPageHeight;
	}

	public int getThumbnailTileWidth() {
		return thumbnailTileWidth;
	}

	public int getThumbnailTileHeight() {
		return thumbnailTileHeight;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public int getViewPortX() {
		return viewPortX;
	}
	
	public int getZoom() {
		return zoom; 
	}
	
	public int getZoomMin() {
		return zoom_min;
	}
	
	public int getZoomMax() {
		return zoom_max;
	}

	public int getViewPortY() {
		return viewPortY;
	}

	public short getCurrentServerStateIndex() {
		return currentServerStateIndex;
	}
}
