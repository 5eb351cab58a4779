package com.ralrara.mobile.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Length-prefixed byte blob shared by the message classes. A fresh instance holds an empty array.
 */
public class BinaryMessage implements NetworkMessage {
    private byte[] binaryData;
    /**
     * If true is retrieving the length using a 4 byte value, otherwise a 2
     * byte. Unless explicitly set this defaults to true.
     */
    private boolean m_b32BitSize;

    public BinaryMessage() {
        binaryData = new byte[0];
        m_b32BitSize = true;
    }

    /* Debug */
    public final String toString() {
        StringBuffer sResult = new StringBuffer();
        sResult.append(" binary data length is : " + binaryData.length);
        sResult.append(" Binary data is : " + new String(binaryData));
        return sResult.toString();
    }

    /**
     * Sets whether the length of the binary data is serialized as a 32 bit or
     * a 16 bit value. This is on a per object basis and it persists between
     * set data calls.
     *
     * @param b32BitSize
     *            true if the size is 32 bits; false if the size is 16 bits
     */
    public void set32BitSize(boolean b32BitSize) {
        m_b32BitSize = b32BitSize;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public void setBinaryData(byte[] binData) {
        if (binData != null) {
            // Keeps the caller's array, so later changes to it show up here. A null argument
            // becomes an empty array.
            binaryData = binData;
        } else {
            binaryData = new byte[0];
        }
    }

    public void setBinaryData(byte[] binData, int nAdditionalBytes) {
        // Copies into a new array with nAdditionalBytes zeros appended; for example, 3 bytes plus
        // 1 gives length 4. A null binData throws NullPointerException.
        this.binaryData = new byte[binData.length + nAdditionalBytes];

        for (int i = 0; i < binData.length; i++) {
            binaryData[i] = binData[i];
        }
    }

    public void deserialize(DataInputStream inputStream) throws IOException {
        int nLength;
        if (m_b32BitSize) {
            nLength = Serializer.deserializeInt(inputStream);
        } else {
            // Masking reads the 16-bit length as unsigned, so 0xFFFF gives 65535, not -1.
            nLength = Serializer.deserializeShort(inputStream) & 0xFFFF;
        }

        if (nLength < 0) {
            throw new IOException("Invalid binary data length: " + nLength);
        }
        this.binaryData = readBytes(inputStream, nLength);

    }

    private static byte[] readBytes(DataInputStream inputStream, int length) throws IOException {
        // Reads in chunks of at most 8192 bytes, so memory grows only as data arrives. A stream
        // that ends early throws EOFException, and a zero length yields an empty array.
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int read = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    public void serialize(DataOutput outputStream) throws IOException {
        if (m_b32BitSize) {
            Serializer.serialize(outputStream, this.binaryData.length);
        } else {
            // The cast keeps only the low 16 bits, so the data must not exceed 65535 bytes in this
            // mode.
            Serializer.serialize(outputStream, (short) this.binaryData.length);
        }
        Serializer.serialize(outputStream, this.binaryData);
    }

    public int serializedLength() {
        return Serializer.serializedLength(this);
    }
}
