/*
 * Carries a server state code followed by an info string. On the wire it is one state byte, then
 * the additional info in its own WStringMessage encoding. Deserialize reads both into this
 * instance in that order, and serializedLength measures by a dry-run serialize.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ServerStateInfoMessage implements NetworkMessage
{
	public static final byte PAGE_AVAILABLE = 0;
	public static final byte CONNECTED = 1;
	public static final byte WAIT_FOR_APP = 2;
	public static final byte APP_READY = 3;
	public static final byte PAGE_LOADING = 4;
	public static final byte PAGE_LOADED = 5;
	public static final byte APP_FAIL = 6;
	public static final byte UNKNOWN = 7;
	public static final byte FULLY_LOADED = 8;

	/**
	 * Set only by deserialize; callers compare it against the constants above.
	 */
	private byte serverState;

	private WStringMessage additionalInfo = new WStringMessage();

	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" Server State is : " + serverState);
		sb.append(" Additional Info is : " + additionalInfo);
		return sb.toString();
	}

	/**
	 * Returns the live object, typed as StringMessage, so edits through it change what is sent.
	 */
	public StringMessage getAdditionalInfo()
	{
		return additionalInfo;
	}

	public void setAdditionalInfo(WStringMessage additionalInfo)
	{
		this.additionalInfo = additionalInfo;
	}

	public byte getServerState()
	{
		return serverState;
	}


	public void deserialize(DataInputStream in) throws IOException
	{
		serverState = Serializer.deserializeByte(in);
		Serializer.deserialize(in, additionalInfo);
	}

	public void serialize(DataOutput out) throws IOException
	{
		Serializer.serialize(out, serverState);
		Serializer.serialize(out, additionalInfo);
	}

	public int serializedLength()
	{
		return Serializer.serializedLength(this);
	}

}
