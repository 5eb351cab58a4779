/*
 * Fetches a URL over HTTP GET with the Apache client, either straight into a stream or into a file
 * at a given path. prefetch runs a Worker that deletes any existing file and writes the response
 * body to it. getResultStream then reads that file. getAsStream and getStream skip the file and
 * return the live response body, or null when the request fails. Each request lowers the calling
 * thread's priority to background.
 */
package com.ralrara.browser.extension;

import android.content.Context;

import com.ralrara.browser.utils.MLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * tool to download a file, either into a local file 
 * or as a stream. This class encapsulates the 
 * downloading and storage logic.
 * 
 */
public class Downloader
{
    //static
    static final String TAG = Downloader.class.getName();

    //instance vars
    String _url;
    Worker _worker;
    String _filePath;
    Context _ctx;
    
    public Downloader(Context c, String url, String filePath)
    {
        _ctx = c;
        _filePath = filePath;
        _url = url;
        MLog.enable(TAG);
    }
    
    public void prefetch()
    {
        _worker = new Worker();
        // The worker runs on the calling thread, so prefetch returns only when the download has
        // finished or failed.
        _worker.run();
    }
    
    public InputStream getAsStream() throws IOException
    {
        InputStream in = null;
        
        in = getStream();
        
        return in;
    }
    
    /**
     * Reads the file written by prefetch. If no file exists at _filePath, the FileInputStream
     * constructor throws FileNotFoundException.
     */
    public InputStream getResultStream() throws IOException
    {
        InputStream in = null;
        
        in = new BufferedInputStream(new FileInputStream(_filePath), Constants.BUFFER_SIZE);
        
        return in;
    }
           
    public InputStream getStream()
    {
        InputStream in = null;
        // This changes the priority of the thread that called getStream, and the change stays
        // after the method returns.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);  
        
        try
        {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(_url);
            HttpResponse response = client.execute(get); 
            int rcode = response.getStatusLine().getStatusCode();
            MLog.i(TAG, "dl response code: "+response.getStatusLine().getStatusCode());
            // Only 2xx statuses yield a stream. Any other status is logged and leaves the result
            // null.
            if(rcode >= 200 && rcode < 300)
            {
                long length = response.getEntity().getContentLength();
                MLog.i(TAG, "c length: "+length);
                
                in = response.getEntity().getContent();
                
                MLog.i(TAG, "done downloading");
            }
            else
            {
                MLog.e(TAG, "server responded with error code: "+rcode);
            }
        }
        catch (MalformedURLException e)
        {
            MLog.e(TAG, "bad url: "+_url);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            MLog.e(TAG, "IO error");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            MLog.e(TAG, "download error");
            MLog.e(TAG, "download error: "+e);
        }
        
        // Returns null on any error or non-2xx status. A non-null stream is the open response
        // body, which the caller must read and close.
        return in;
    }
        
    class Worker implements Runnable
    {

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);  
            try
            {
                File _outFile = new File(_filePath);
                // The old file is removed before the request, so a non-2xx response leaves no file
                // behind.
                if(_outFile.exists())
                {
                    _outFile.delete();
                }
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(_url);
                HttpResponse response = client.execute(get); 
                int rcode = response.getStatusLine().getStatusCode();
                MLog.i(TAG, "dl response code: "+response.getStatusLine().getStatusCode());
                if(rcode >= 200 && rcode < 300)
                {
                    long length = response.getEntity().getContentLength();
                    MLog.i(TAG, "c length: "+length);
                    
                    //do the download
                    BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent(), Constants.BUFFER_SIZE);
                    BufferedOutputStream out = null;
                    try
                    {
                        out = new BufferedOutputStream(new FileOutputStream(_outFile), Constants.BUFFER_SIZE);
                        byte[] buffer = new byte[Constants.BUFFER_SIZE];
                        //read until the announced length is reached, or until end of stream if none is announced
                        long remaining = length;
                        // With a known length, for example 10000 bytes, and a first read of 4096,
                        // remaining drops to 5904 and the loop continues. A length of -1 means
                        // unknown, and the loop runs until read returns -1.
                        while(length < 0 || remaining > 0)
                        {
                            synchronized (this)
                            {
                                int bread = in.read(buffer);
                                if(bread < 0)
                                {
                                    break;
                                }
                                if(bread > 0)
                                {
                                    out.write(buffer, 0, bread);
                                    remaining -= bread;
                                }
                            }
                        }
                    }
                    finally
                    {
                        // The output is closed before the input, and the nested finally still
                        // closes the input if closing the output throws.
                        try
                        {
                            if(out != null)
                            {
                                out.close();
                            }
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                    MLog.i(TAG, "done downloading");
                }
                else
                {
                    MLog.e(TAG, "server responded with error code: "+rcode);
                }
            }
            catch (MalformedURLException e)
            {
                MLog.e(TAG, "bad url: "+_url);
                e.printStackTrace();
            }
            catch (IOException e)
            {
                MLog.e(TAG, "IO error");
                e.printStackTrace();
            }
            catch (Exception e)
            {
                MLog.e(TAG, "download error");
                MLog.e(TAG, "download error: "+e);
            }
            
        }
    }
}
