package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This object is exchanged between the client and server to manage the catalog. The server uses 
 * this message to signal when the catalog starts and ends. The client uses this message to control 
 * whether or not the catalog is enabled.
 * 
 * This message is used to control catalog server for a specific transaction. It is also used by the 
 * server to signal a catalog error situation back to the client browser.
 * 
 */
public class CatalogCommandMessage implements NetworkMessage {

	/**
	 * Command code from server to client, indicating that the catalog has been entered 
	 * (i.e. the client has passed the catalog server's Navigation Validation Check, and 
	 * the server is now doing meta-data catalog operations and media zooms for this client)
	 */
	public static final short CMD_CATALOG_ENTER = 0;

	/**
	 * Command code from server to client, indicating that the catalog has been exited and 
	 * no further catalog inquires will be needed to render the current page. (i.e. the 
	 * NavValCheck is no longer required)
	 */
	public static final short CMD_CATALOG_EXIT = 1;

	/**
	 * Command code from server to client, indicating that a mobile-proxy error has occurred.
	 */
	public static final short CMD_CATALOG_ERROR = 2;

	/**
	 * Command code associated with this message.
	 */
	private short command;

	/**
	 * Error code associated with this message.
	 */
	private int errorCode;

	/**
	 * Parameters for this command.
	 */
	private StringMessage params = new StringMessage();
	
	/**
	 * Get the command code associated with this message.
	 * 
	 * @return The command code.
	 */
    public short getCommand() {
		return command;
	}
	
	/**
	 * Set the command code for this message.
	 * 
	 * @param command The command code.
	 */
	public void setCommand(short command) {
		this.command = command;
	}

	/**
	 * Get the error code associated with this message.
	 * 
	 * @return The error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Set the error code for this message.
	 * 
	 * @param errorCode The error code.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Get the parameters for this message.
	 * 
	 * @return The parameters.
	 */
	public StringMessage getParams() {
		return params;
	}

	/**
	 * Set the parameters for this message.
	 * 
	 * @param params The parameters.
	 */
	public void setParams(StringMessage params) {
		// Stored by reference, not copied. Must be non-null, since serialize and deserialize call
		// it directly.
		this.params = params;
	}

	/**
	 * Order is short command, int error code, then params, matching serialize.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		command = Serializer.deserializeShort(in);
		errorCode = Serializer.deserializeInt(in);
		// Reads into the existing params object, so an object passed to setParams is overwritten
		// in place.
		params.deserialize(in);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, command);
		Serializer.serialize(out, errorCode);
		params.serialize(out);
	}

	/**
	 * Computed by Serializer from this message.
	 */
	public int serializedLength() {
        return Serializer.serializedLength(this);
	}

}
