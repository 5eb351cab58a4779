/*
 * Carries one log entry as three wire fields: a 32-bit flag word, a 16-bit level and a string.
 * deserialize reads them and serialize writes them in the same fixed order, so the two methods
 * must stay in step with each other and with the layout comment above the class.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/*
	[start] LogMessage:
	{
		[u32]	bitFlags
		[u16]	logLevel
		[str]	message
	}
*/
public class LogMessage implements NetworkMessage {

	/**
	 * Level codes run from 0 through 10 with no gaps; logLevel is a plain short, so nothing here
	 * rejects a value outside that span.
	 */
	public static final short LOG_FATAL = 0;
	public static final short LOG_CRIT = 1;
	public static final short LOG_STATS = 2;
	public static final short LOG_STACK_TRACE = 3;
	public static final short LOG_ERROR = 4;
	public static final short LOG_WARN = 5;
	public static final short LOG_INFO = 6;
	public static final short LOG_DEBUG = 7;
	public static final short LOG_TRACE = 8;
	public static final short LOG_FINE = 9;
	public static final short LOG_FINER = 10;

	private int bitFlags;

	private short logLevel;

	private StringMessage logMessage;

	public LogMessage() {
		// Created up front so deserialize and setLogMessage can fill this wrapper in place;
		// neither replaces it, and getLogMessage returns this same object.
		logMessage = new StringMessage();
	}

	public void deserialize(DataInputStream in) throws IOException {
		// Order matters because each read consumes the next bytes of the stream, so swapping these
		// lines would misread every later field.
		bitFlags = Serializer.deserializeInt(in);
		logLevel = Serializer.deserializeShort(in);
		Serializer.deserialize(in, logMessage);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, bitFlags);
		Serializer.serialize(out, logLevel);
		Serializer.serialize(out, logMessage);
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(" BitFlags is : " + bitFlags);
		sb.append(" Log Level is : " + logLevel);
		sb.append(" Log Message is : " + logMessage.toString());
		
		return sb.toString();
	}

	public int getBitFlags() {
		return bitFlags;
	}

	public void setBitFlags(int bitFlags) {
		this.bitFlags = bitFlags;
	}

	public short getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(short logLevel) {
		this.logLevel = logLevel;
	}

	public StringMessage getLogMessage() {
		return logMessage;
	}

	public void setLogMessage(String message) {
		logMessage.setString(message);
	}
}
