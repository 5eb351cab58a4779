/*
 * Describes a text field: a maximum length, a packet type, the text itself and three int
 * attributes. Serialize and deserialize move them in a fixed order that differs from the field
 * declarations: maxLength, the type byte, the StringMessage, then nextPolygonId, fontSize and
 * currentPolygonId.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class TextMessage implements NetworkMessage
{
    /**
     * Candidate values for textPacketType; neither the setter nor deserialize checks that the byte
     * is one of them.
     */
    public static final byte SINGLE_LINE = 0;
    public static final byte MULTI_LINE = 1;
    public static final byte PASSWORD = 2;
    public static final byte BLUR = 3;
    public static final byte RICH_TEXT = 4;
    
    private int maxLength;
    private byte textPacketType;
    /**
     * Created empty in the constructor so deserialize can fill it in place. setTextMessage
     * replaces it, and getTextMessage hands out this same object.
     */
    private StringMessage textMessage;

    
    private int nextPolygonId;
    private int currentPolygonId;
    private int fontSize;
    
    public TextMessage()
    {
        textMessage = new StringMessage();
    }

    public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public int getMaxLength()
	{
		return this.maxLength;
	}

	public void setTextPacketType(byte textPacketType)
	{
		this.textPacketType = textPacketType;
	}

	public byte getTextPacketType()
	{
		return this.textPacketType;
	}

	public void setTextMessage(StringMessage textMessage)
	{
		this.textMessage = textMessage;
	}

	public StringMessage getTextMessage()
	{
		return this.textMessage;
	}

	public void setNextPolygonId(int nextPolygonId) {
	    this.nextPolygonId = nextPolygonId;
	}

	public int getNextPolygonId() {
	    return this.nextPolygonId;
	}
	
	public void setCurrentPolygonId(int currentPolygonId) {
	    this.currentPolygonId = currentPolygonId;
	}
	
	public int getCurrentPolygonId() {
	    return this.currentPolygonId;
	}
	
	public void setFontSize(int fontSize) {
	    this.fontSize = fontSize;
	}
	
	public int getFontSize() {
	    return this.fontSize;
	}	
	
	public void deserialize( DataInputStream in ) throws IOException
	{
		this.maxLength       = Serializer.deserializeInt(in);
		this.textPacketType  = Serializer.deserializeByte(in);
        Serializer.deserialize(in, this.textMessage);
        
        this.nextPolygonId    = Serializer.deserializeInt(in);
        // fontSize comes before currentPolygonId on the wire. Both are four-byte ints, so swapping
        // these two reads would silently exchange their values.
        this.fontSize		  = Serializer.deserializeInt(in);
        this.currentPolygonId = Serializer.deserializeInt(in);
	}

	public void serialize( DataOutput out ) throws IOException
	{
		Serializer.serialize(out, this.maxLength);
		Serializer.serialize(out, this.textPacketType);
		Serializer.serialize(out, this.textMessage);
		
		Serializer.serialize(out, this.nextPolygonId);
		Serializer.serialize(out, this.fontSize);
		Serializer.serialize(out, this.currentPolygonId);
	}

	/**
	 * The fixed parts take 4+1+4+4+4 = 17 bytes, plus the string. For empty text, StringMessage
	 * writes 2+2+0+1 = 5 bytes, giving 22 in total.
	 */
	public int serializedLength()
    {
       return Serializer.serializedLength(this);
    }
	
} // end class TextMessage
