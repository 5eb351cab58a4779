package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Streaming command message with an error code and command parameters<p>
 */
public class StreamingCommandMessage implements NetworkMessage
{
    /**
     * Command codes and error codes are separate number ranges that overlap, such as 1 to 5. Read
     * the command before interpreting the code.
     */
    public static final short COMMAND_PLAY                          = 1;
    public static final short COMMAND_PAUSE                         = 2;
    public static final short COMMAND_STREAMING_ENTER               = 3;
    public static final short COMMAND_STREAMING_EXIT                = 4;
    public static final short COMMAND_STREAMING_ERROR               = 5;
    public static final short ERROR_UNKNOWN                         = 0;
    public static final short ERROR_VIDEO_END                       = 1;
    public static final short ERROR_INCOMPLETE_VIDEO                = 2;
    public static final short ERROR_VIDEO_NOT_STARTED               = 3;
    public static final short ERROR_NOT_ENOUGH_BANDWIDTH            = 4;
    public static final short ERROR_NO_STREAMING_DATA               = 5;
    public static final short ERROR_NO_STREAMING_DATA_AND_TIMEOUT   = 6;
    // ERROR_FROM_SERVER -- an error reported by the server
    // ERROR_FROM_MEDIA_PLAYER -- an error originated from player
    public static final short ERROR_FROM_SERVER                     = 7;
    public static final short ERROR_FROM_MEDIA_PLAYER               = 8; 
    
    /**
     * The set of commands 
     */
	private short command;
    /**
     * Sent as a 4-byte int, although the ERROR_ constants are shorts.
     */
    private int errorCode;
	// additional parameters for the command
	private StringMessage params;

	/**
	 * Default constructor
	 */
	public StreamingCommandMessage()
	{
		params = new StringMessage();
	}

	/**
     * Retrieves the command type.
     * 
     * @return command type
     */
    public short getCommand()
    {
        return command;
    }

    /**
     * Sets the command type.
     * 
     * @param command the command type
     */
    public void setCommand(short command)
    {
        this.command = command;
    }

    /**
     * Retrieves the error code, if a command is an error
     * 
     * @return error code
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Sets the error code, if a command is an error
     * 
     * @param errorCode the error code
     */
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * Retrieves the command parameters.
     * 
     * @return command parameters
     */
    public StringMessage getParams()
    {
        return params;
    }

    /**
     * Sets the command parameters.
     * 
     * @param params the command parameters
     */
    public void setParams(StringMessage params)
    {
        this.params = params;
    }

	/**
	 * Deserializes this class from an input stream.
	 * 
	 * @param in the input stream
	 * 
	 * @exception IOException throws IO errors
	 */
	public void deserialize(DataInputStream in) throws IOException
	{
		// Wire layout: a 2-byte command, a 4-byte error code, then params. params is used
		// directly, so it must not be set to null.
		this.command = Serializer.deserializeShort(in);
		this.errorCode = Serializer.deserializeInt(in);
		this.params.deserialize(in);
	} // end deserialize

	/**
	 * Serializes this class to an output stream.
	 * 
	 * @param out the output stream
	 * 
	 * @exception IOException throws IO errors
	 */
	public void serialize(DataOutput out) throws IOException
	{
		// Must write the fields in the same order deserialize reads them.
		Serializer.serialize(out, this.command);
		Serializer.serialize(out, this.errorCode);
		this.params.serialize(out);
	} // end serialize

	/**
	 * Calculates length for serialized object.
	 * 
	 * @return int length of serialized object in bytes.
	 */
	public int serializedLength()
    {
       return Serializer.serializedLength(this);
    } // end serializedLength
	
} // end StreamingCommandMessage
