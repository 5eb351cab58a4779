package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This object is exchanged between the client and server to manage the catalog. The server uses 
 * this message to inform the client of polygons and their layering while rendering a page. The 
 * client uses this message to inform the server of a new visible image set, or to request a new 
 * snapshot of the page layout.
 *  
 * Similar to the SetUpdateFeatureMessage, this message is only exchanged when the catalog is 
 * active for a specific transaction. In the client -> host case this message is only sent in 
 * response to a Catalog Dirty message from the host.
 * 
 */
public class CatalogDataMessage implements NetworkMessage {

	/**
	 * The XML rep of the image. The XML rep basically encompasses all the 
	 * polygon details such as the distance order to apply to all the polygons, 
	 * the color to apply, the boundary to apply etc.
	 */
	private StringMessage idList = new StringMessage();

	/**
	 * Get the XML rep of the image.
	 * 
	 * @return The image XML.
	 */
	public StringMessage getIdList() {
		return idList;
	}

	/**
	 * Set the XML rep of the image.
	 * 
	 * @param idList The image XML.
	 */
	public void setIdList(StringMessage idList) {
		// Stored by reference. Must be non-null, since serialize and deserialize use it directly.
		this.idList = idList;
	}

	/**
	 * The whole message is this one string. It is read into the current object, so one given to
	 * setIdList is overwritten in place.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		idList.deserialize(in);

	}

	public void serialize(DataOutput out) throws IOException {
		idList.serialize(out);

	}

	public int serializedLength() {
        return Serializer.serializedLength(this);
	}

}
