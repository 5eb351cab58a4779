package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This message supports client initiated navigation requests for search queries.
 * 
 */
public class GotoUrlMessage implements NetworkMessage {
	StringMessage url = new StringMessage();
	BooleanMessage bypassSearchParsing = new BooleanMessage();
	
	/**
	 * There is no no-arg constructor, so an instance to read into needs some url first.
	 * deserialize then overwrites it.
	 */
	public GotoUrlMessage(String url) {
		this.url.setString(url);
		bypassSearchParsing.setBoolValue(false); //don't bypass search parsing since we're sending a url
	}

	/**
	 * Order is url, then the bypass flag, matching serialize.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		Serializer.deserialize(in, url);
		Serializer.deserialize(in, bypassSearchParsing);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, url);
		Serializer.serialize(out, bypassSearchParsing);
	}

	public int serializedLength() {
        return Serializer.serializedLength(this);
	}

}
