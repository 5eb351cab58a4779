package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Generic class to represent a string. Contains the string and the string 
 * encoding type.
 *   
 */
public class StringMessage implements NetworkMessage
{
    // Text encoding types
    public static final byte ENCODING_ASCII   = 0; // Pure ASCII
    /**
     * The wire stores the encoding as a 2-byte short, even though these constants are bytes.
     */
    public static final byte ENCODING_UTF8    = 1; // UTF-8
    public static final byte ENCODING_UTF16   = 2; // UTF-16
    public static final byte ENCODING_DBCS    = 3;

    protected String stringMessage;
    protected short messageEncoding;

    /**
     * Default constructor that initializes internal data.
     */
    public StringMessage()
    {
        this.stringMessage = "";
        this.messageEncoding = ENCODING_ASCII;
    }

    /**
     * Constructor that initializes internal data with the message encoding.
     */
    public StringMessage(byte encodingType)
    {
        this.stringMessage = "";
        this.messageEncoding = encodingType;
    }

    public final String toString()
    {
        return stringMessage;
    }

    /**
     * Returns the length of the message
     * @return String length
     */
    public int getMessageLength()
    {
        // Counts Java chars, not encoded bytes, so this can differ from the length sent on the
        // wire.
        return this.stringMessage.length();
    }

    /**
     * Returns the message encoding type
     *
     * @return short representing the encoding type
     */
    public short getMessageEncoding()
    {
        return this.messageEncoding;
    }

    /**
     * Sets the message encoding type.
     * @param messageEncoding encoding type
     */
    public void setMessageEncoding(short messageEncoding)
    {
        this.messageEncoding = messageEncoding;
    }

    /**
     * Set the string member in this object.
     *
     * @param strMessage
     */
    public void setString(String strMessage)
    {
        this.stringMessage = strMessage;
    }

    /**
     * Deserializes this class from an input stream.
     *
     * @param in
     *           the input stream
     *
     * @exception IOException
     *             throws IO errors
     */
    public void deserialize(DataInputStream in) throws IOException
    {
        // Deserialize the message length and encoding
        short stringLength =  Serializer.deserializeShort(in);
        // The length comes before the encoding on the wire, and the text follows both.
        this.messageEncoding = Serializer.deserializeShort(in);

        // The decoding uses the platform default charset, whatever messageEncoding says. The
        // length includes the terminator, which deserializeString drops.
        this.stringMessage = Serializer.deserializeString(in, stringLength);
    } // end deserialize

    /**
     * Serializes this class to an output stream.
     *
     * @param out
     *               the output stream
     *
     * @exception IOException
     *             throws IO errors
     */
    public void serialize(DataOutput out) throws IOException
    {
        // Encodes with the platform default charset, whatever messageEncoding says.
        byte[] msgBytes = this.stringMessage.getBytes();
        // must add one byte to store the null terminator
        Serializer.serialize(out, (short)(msgBytes.length + 1));
        Serializer.serialize(out, this.messageEncoding);
        Serializer.serialize(out, msgBytes);
        Serializer.serialize(out, (byte)0);                  // terminator
    } //  end serialize

    public int serializedLength()
    {
        return Serializer.serializedLength(this);
    } // end serializedLength
} // end class StringMessage
