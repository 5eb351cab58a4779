package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class contains area definition for a contextual zoom and indicates whether 
 * or not the indicated area can be media.
 * 
 */
public class ContextualRectMessage extends RectMessage {
		
	/**
	 * Indicates if the indicated area can be media.
	 */
	BooleanMessage isMedia = new BooleanMessage();
	
    /**
     * RectMessage fields come first, then the media flag. serialize writes the same order.
     */
    public void deserialize(DataInputStream in) throws IOException {
    	super.deserialize(in);
    	Serializer.deserialize(in, isMedia);
    }

    public void serialize(DataOutput out) throws IOException {
    	super.serialize(out);
    	Serializer.serialize(out, isMedia);
    }

	/**
	 * False until a deserialize sets it, because no setter exists here.
	 */
	public boolean isMedia() {
		return isMedia.isBoolValue();
	}
}
