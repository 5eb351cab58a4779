/*
 * Carries a one-byte response count, read and written as a single byte through Serializer, with
 * toString giving a readable form for logs.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ActivityRespCountMessage implements NetworkMessage {
    /**
     * Number of responses that were received.
     */
    private byte count;

    public byte getCount() {
        return count;
    }

    public void setCount(byte count) {
        this.count = count;
    }

    public final String toString() {
        StringBuffer sResult = new StringBuffer();
        sResult.append(" Count Value is : " + count);
        return sResult.toString();
    }

    /**
     * Reads exactly one byte, so as a signed Java byte the count ranges from -128 to 127.
     */
    public void deserialize(DataInputStream inputStream) throws IOException {
        count = Serializer.deserializeByte(inputStream);

    }

    public void serialize(DataOutput outputStream) throws IOException {
        Serializer.serialize(outputStream, count);
    }

    public int serializedLength() {
        return Serializer.serializedLength(this);
    }

}
