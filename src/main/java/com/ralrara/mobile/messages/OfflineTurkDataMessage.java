/*
 * Wraps one StringMessage of turk data that Serializer reads and writes; setTurkData swaps the
 * wrapper, so a later deserialize fills the object passed in.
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
public class OfflineTurkDataMessage implements NetworkMessage {

	private StringMessage turkData;

	public OfflineTurkDataMessage() {
		turkData = new StringMessage();
	}


	public StringMessage getTurkData() {
		return turkData;
	}

	public void setTurkData(StringMessage turkData) {
		this.turkData = turkData;
	}

	public void deserialize(DataInputStream in) throws IOException {
		Serializer.deserialize(in, turkData);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, turkData);
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}
}
