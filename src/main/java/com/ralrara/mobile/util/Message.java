package com.ralrara.mobile.util;

/**
 * Message Class holds a byte array of data and the length of the data
 *
 */
public class Message
{
    public byte[] data;
    /**
     * Number of valid bytes in data.
     */
    public int len;
}
