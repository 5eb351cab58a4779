/*
 * Pairs a content string with its content-type string and moves both as two consecutive
 * StringMessage encodings, content first. Deserialize fills the existing objects in place, and
 * serialize writes them in the same order.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Both strings start out empty, so a message received from the server can be read into at once.
 */
public class SharedContentMessage implements NetworkMessage
{
	/**
	 * Replaced as a whole by setSharedContent; the getter hands out this same object, so edits
	 * made through it change what is sent.
	 */
	private StringMessage sharedContent = new StringMessage();

	private StringMessage sharedContentType = new StringMessage();

	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" Shared Content : " + sharedContent.toString());
		sb.append(" Content Type : " + sharedContentType.toString());
		return sb.toString();
	}

	public StringMessage getSharedContent()
	{
		return sharedContent;
	}

	public void setSharedContent(StringMessage value)
	{
		sharedContent = value;
	}

	public StringMessage getSharedContentType()
	{
		return sharedContentType;
	}

	public void setSharedContentType(StringMessage value)
	{
		sharedContentType = value;
	}

	public void deserialize(DataInputStream in) throws IOException
	{
		Serializer.deserialize(in, sharedContent);
		Serializer.deserialize(in, sharedContentType);
	}

	public void serialize(DataOutput out) throws IOException
	{
		// The order must match deserialize: content first, then type.
		Serializer.serialize(out, sharedContent);
		Serializer.serialize(out, sharedContentType);
	}

	public int serializedLength()
	{
		return Serializer.serializedLength(this);
	}

}
