/*
 * Wraps a single StringMessage holding a MIME type; serialization and deserialization both
 * delegate straight to Serializer with that one field.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 
 * This message is sent from the server to the client.
 * 
 */
public class MimeTypeMessage implements NetworkMessage {

	private StringMessage MIMEType;

	public MimeTypeMessage() {
		MIMEType = new StringMessage();
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(" MIME Type is : ");
		sb.append(MIMEType.toString());

		return sb.toString();
	}
	
	public StringMessage getMIMEType() {
		return MIMEType;
	}

	public void setMIMEType(StringMessage mIMEType) {
		// Replaces the wrapper itself, so a later deserialize fills whatever object was passed in
		// here.
		MIMEType = mIMEType;
	}

	public void deserialize(DataInputStream in) throws IOException {
		Serializer.deserialize(in, MIMEType);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, MIMEType);
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}
}
