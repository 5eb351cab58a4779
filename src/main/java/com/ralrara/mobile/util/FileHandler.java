/*
 * Gives positioned read and write access to one file through a RandomAccessFile opened in
 * read-write mode, which creates the file if it does not exist. Each read and write first seeks to
 * an absolute int position, so the calls need no order among themselves. close releases the file
 * for all of them.
 */
package com.ralrara.mobile.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileHandler
{
    private RandomAccessFile randomAccessFile;
    private FileHandler()
    {}

    public FileHandler(String fileLocation) throws Exception
    {
            randomAccessFile = new RandomAccessFile(fileLocation, "rw");
    }

    public FileHandler(String fileLocation, boolean keepInputStreamOpen, boolean keepOutputStreamOpen) throws Exception
    {
        // Opens the file exactly as the one-argument constructor does.
        this(fileLocation);
    }

    public void write(int pos, byte[] data, int offset, int length) throws IOException
    {
        randomAccessFile.seek(pos);
        randomAccessFile.write(data, offset, length);
    }

    public int read(int pos, byte[] data, int offset, int length) throws IOException
    {
        randomAccessFile.seek(pos);
        // Returns the number of bytes actually read, which may be fewer than length, or -1 at end
        // of file.
        return randomAccessFile.read(data, offset, length);
    }

    public long getFileSize()
    {
        // Reports 0 when the length cannot be read.
        long ret = 0;
        try
        {
            ret = randomAccessFile.length();
        }
        catch(IOException ex)
        {
        }
        return ret;
    }

    public void eraseData(long position)
    {
    }

    public void close()
    {
        try
        {
            randomAccessFile.close();
        }
        catch(IOException ex)
        {
            System.out.println("Exception in closing file:"+randomAccessFile);
        }
    }
}
