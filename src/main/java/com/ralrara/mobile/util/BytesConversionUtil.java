package com.ralrara.mobile.util;

/**
 * Big-endian conversions between primitives and byte arrays, with the most significant byte first.
 */
public final class BytesConversionUtil {
    private BytesConversionUtil() {}

    /**
     * Converts the given short to array of bytes of size 2. The first byte in the byte array indicates the MSB and the
     * second byte indicates the LSB.
     * 
     * @param aValue The value to convert into byte array. The allowed value is from 0 to (Short.MAX_VALUE).
     */
    public static byte[] shortToByteArray(short aValue) throws RalraraException {
        if (aValue < 0) {
            throw new RalraraException("Cannot specify value as negative.");
        }
        return new byte[] {
                (byte)(aValue >>> 8), (byte)aValue
        };
    }

    /**
     * Converts the two bytes of the given byte array to short value. The first byte should indicate the MSB and
     * the second byte should indicate the LSB.
     * 
     * @param aByteSArray - Array of bytes of size 2.
     * @return short value represented by the two bytes in the array.
     */
    public static short byteArrayToShort(byte[] aByteSArray) throws RalraraException {
        if (aByteSArray == null || (aByteSArray != null && aByteSArray.length != 2)) {
            throw new RalraraException(" Null obytesject received or In sufficient numbyteser of bytesytes. ");
        }
        // The mask stops the low byte from being sign-extended. Example: {0x01, 0xFF} gives 0x01FF
        // = 511; without the mask the OR would give -1.
        return (short)((aByteSArray[0] << 8) | (aByteSArray[1] & 0xFF));
    }

    /**
     * Converts the given integer to array of bytes of size 4. The first byte in the byte array indicates the MSB and
     * the 4th byte will indicate the LSB.
     * 
     * @param aValue The value to convert into byte array. The allowed value is from 0 to (Integer.MAX_VALUE).
     */
    public static byte[] intToByteArray(int aValue) throws RalraraException {
        if (aValue < 0) {
            throw new RalraraException("Cannot specify value as negative.");
        }

        return new byte[] {
                (byte)(aValue >>> 24), (byte)(aValue >>> 16), (byte)(aValue >>> 8), (byte)aValue
        };
    }

    /**
     * Converts the four bytes of the given byte array to integer. The first byte should indicate the MSB and the
     * fourth byte should indicate the LSB.
     * 
     * @param aByteIArray - Array of bytes of size 4.
     * @return int value represented by the four bytes in the array.
     */
    public static int byteArrayToInt(byte[] aByteIArray) throws RalraraException {
        if (aByteIArray == null || (aByteIArray != null && aByteIArray.length != 4)) {
            throw new RalraraException(" Null obytesject received or In sufficient numbyteser of bytesytes. ");
        }

        // The first byte needs no mask because the 24-bit shift pushes its sign-extension bits
        // out. Example: {0x80, 0, 0, 0} gives Integer.MIN_VALUE.
        return (aByteIArray[0] << 24) + ((aByteIArray[1] & 0xFF) << 16) + ((aByteIArray[2] & 0xFF) << 8)
                + (aByteIArray[3] & 0xFF);
    }

    /**
     * Converts the given long to array of bytes of size 8. The first byte in the byte array indicates the MSB and the
     * 8th byte will indicate the LSB.
     * 
     * @param aValue The value to convert into byte array. The allowed value is from 0 to (Long.MAX_VALUE).
     */
    public static byte[] longToByteArray(long aValue) throws RalraraException {
        if (aValue < 0) {
            throw new RalraraException("Cannot specify value as negative.");
        }

        return new byte[] {
                (byte) (aValue >>> 56), (byte) (aValue >>> 48), (byte) (aValue >>> 40), (byte) (aValue >>> 32),
                (byte) (aValue >>> 24), (byte) (aValue >>> 16), (byte) (aValue >>> 8), (byte) aValue
        };
    }

    /**
     * Converts the eight bytes of the given byte array to long. The first byte should indicate the MSB and the
     * eighth byte should indicate the LSB.
     * 
     * @param aByteLArray - Array of bytes of size 8.
     * @return long value represented by the eight bytes in the array.
     */
    public static long byteArrayToLong(byte[] aByteLArray) throws RalraraException {
        if (aByteLArray == null || (aByteLArray != null && aByteLArray.length != 8)) {
            throw new RalraraException(" Null obytesject received or In sufficient numbyteser of bytesytes. ");
        }

        // Masking with 0xFFL makes each shift run in long arithmetic. An int shift only uses the
        // low 5 bits of its count, so shifts of 32 or more would wrap.
        return ((aByteLArray[7] & 0xFFL)) + ((aByteLArray[6] & 0xFFL) << 8) + ((aByteLArray[5] & 0xFFL) << 16)
                + ((aByteLArray[4] & 0xFFL) << 24) + ((aByteLArray[3] & 0xFFL) << 32) + ((aByteLArray[2] & 0xFFL) << 40)
                + ((aByteLArray[1] & 0xFFL) << 48) + ((aByteLArray[0] & 0xFFL) << 56);
    }

    /**
     * Writes the low 16 bits of in at offset and returns 2, so callers can advance offset. There
     * is no range check, so it throws ArrayIndexOutOfBoundsException when fewer than 2 bytes
     * remain.
     */
    public static int serializeShort(byte[] b, int offset, int in) {
        b[offset] = (byte)((in & 0xff00) >> 8);
        b[offset + 1] = (byte)((in & 0x00ff));
        return 2;
    }

    /**
     * Each byte cast keeps only the low 8 bits, so the sign extension from >> does not matter.
     * Example: -1 writes FF FF FF FF. Returns 4.
     */
    public static int serializeInt(byte[] b, int offset, int in) {
        b[offset + 0] = (byte)((in & 0xff000000) >> 24);
        b[offset + 1] = (byte)((in & 0x00ff0000) >> 16);
        b[offset + 2] = (byte)((in & 0x0000ff00) >> 8);
        b[offset + 3] = (byte)((in & 0x000000ff));
        return 4;
    }

    /**
     * Writes in big-endian and returns 8. Negative values are written as they are.
     */
    public static int serializeLong(byte[] b, int offset, long in) {
        b[offset + 0] = (byte)(in >>> 56);
        b[offset + 1] = (byte)(in >>> 48);
        b[offset + 2] = (byte)(in >>> 40);
        b[offset + 3] = (byte)(in >>> 32);
        b[offset + 4] = (byte)(in >>> 24);
        b[offset + 5] = (byte)(in >>> 16);
        b[offset + 6] = (byte)(in >>> 8);
        b[offset + 7] = (byte)in;
        return 8;
    }
}
