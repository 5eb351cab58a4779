/*
 * Static helpers that send an HTTP POST with form fields or an HTTP GET through the Apache
 * DefaultHttpClient. Each call builds a new client whose connect and read timeouts both use the
 * given timeout. For a 2xx status the caller gets a buffered stream over the response body and
 * must read and close it; other statuses and caught exceptions give null. debugInputStream reads a
 * stream to the end, logs it in 80-character pieces and returns a new stream over the same bytes.
 */
package com.ralrara.browser.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebServiceCall
{
    /**
     * Buffer size in bytes of the BufferedInputStream wrapped around a successful response body.
     */
    public static final int  BUFFER_SIZE = 4096;

    final static String TAG = WebServiceCall.class.getName();
    
    /**
     * Private so the class is used only through its static methods.
     */
    private WebServiceCall()
    {
        
    }
    
    
    /**
     * Returns null instead of throwing for a non-2xx status, a malformed URL, an IO failure or any
     * other exception, so callers must check for null.
     */
    public static InputStream post( String url, List<? extends NameValuePair> pars, int timeout ) throws IOException
    {
        BufferedInputStream in = null;
        long total      = 0;
        DefaultHttpClient client = null;
        
        try
        {
            // Create and configure our HttpParams
            HttpParams my_httpParams = new BasicHttpParams();
            // The same timeout in milliseconds bounds connection setup and each wait for data on
            // the socket.
            HttpConnectionParams.setConnectionTimeout(my_httpParams, timeout);
            HttpConnectionParams.setSoTimeout(my_httpParams, timeout);

            // Generate the DefaultHttpClient with our timeout and configuration parameters
            client      = new DefaultHttpClient(my_httpParams);

            
            HttpPost postRequest = new HttpPost(url);
            
            // With null pars the POST is sent without a body.
            if(pars!=null) {
            	// The pairs are sent as an application/x-www-form-urlencoded body, encoded in
            	// UTF-8.
            	UrlEncodedFormEntity  formEntity = new UrlEncodedFormEntity(pars, "UTF-8");
            	postRequest.setEntity(formEntity);
            }
            
           HttpResponse httpresponse = client.execute(postRequest);

            int rcode = httpresponse.getStatusLine().getStatusCode();
            MLog.i(TAG, "server response code: ", httpresponse.getStatusLine().getStatusCode());

            // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so only statuses 200 to 299 count as
            // success; 404 or 500 take the error branch.
            if(rcode>=HttpURLConnection.HTTP_OK && rcode<HttpURLConnection.HTTP_MULT_CHOICE) {
                    // The content length is -1 when the server does not send it; it is only
                    // logged.
                    total = httpresponse.getEntity().getContentLength();
                    MLog.i(TAG, "content length: ", total);

                    in = new BufferedInputStream(httpresponse.getEntity().getContent(), BUFFER_SIZE);
                    MLog.i(TAG, "server connected");
            } else {
                    MLog.e(TAG, "server responded with error code: ", rcode);
                    // Reading the rest of the error body frees the connection, and idle
                    // connections are then closed with a zero idle time.
                    if (httpresponse.getEntity() != null) {
                        httpresponse.getEntity().consumeContent();
                    }
                    client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
            }
        
        } catch (MalformedURLException e) {
            MLog.e(TAG, "bad url: ", url);
            e.printStackTrace();
            in = null;
        } catch (java.io.IOException e) {
            MLog.e(TAG, "IO error");
            e.printStackTrace();
            in = null;
        } catch (Exception e) {
        	MLog.e(TAG, "error: ", e);
        	in = null;
        }finally {
        	// Runs on every exit path, including success, and closes only connections whose
        	// keep-alive has expired.
        	client.getConnectionManager().closeExpiredConnections();
        }
        
        return in;
    }
    
    
    /**
     * Same flow and null results as post, but sends a GET with no body; any query must already be
     * part of url.
     */
    public static InputStream get( String url, int timeout ) throws IOException
    {
        BufferedInputStream in = null;
        long total      = 0;
        DefaultHttpClient client = null;
        
        try
        {
            // Create and configure our HttpParams
            HttpParams my_httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(my_httpParams, timeout);
            HttpConnectionParams.setSoTimeout(my_httpParams, timeout);

            // Generate the DefaultHttpClient with our timeout and configuration parameters
            client      = new DefaultHttpClient(my_httpParams);

            HttpGet httpget = new HttpGet(url);
            
           HttpResponse httpresponse = client.execute(httpget);

            int rcode = httpresponse.getStatusLine().getStatusCode();
            MLog.i(TAG, "server response code: ", httpresponse.getStatusLine().getStatusCode());

            if(rcode>=HttpURLConnection.HTTP_OK && rcode<HttpURLConnection.HTTP_MULT_CHOICE) {
                    total = httpresponse.getEntity().getContentLength();
                    MLog.i(TAG, "content length: ", total);

                    in = new BufferedInputStream(httpresponse.getEntity().getContent(), BUFFER_SIZE);
                    MLog.i(TAG, "server connected");
            } else {
                    MLog.e(TAG, "server responded with error code: ", rcode);
                    if (httpresponse.getEntity() != null) {
                        httpresponse.getEntity().consumeContent();
                    }
                    client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
            }
        
        } catch (MalformedURLException e) {
            MLog.e(TAG, "bad url: ", url);
            e.printStackTrace();
            in = null;
        } catch (java.io.IOException e) {
            MLog.e(TAG, "IO error");
            e.printStackTrace();
            in = null;
        } catch (Exception e) {
        	MLog.e(TAG, "error: ", e);
        	in = null;
        }finally {
        	client.getConnectionManager().closeExpiredConnections();
        }
        
        return in;
    }
    
    
    /**
     * Log the content of the <code>InputStream</code> and return a new <code>InputStream</code>
     *
     * @param inputStream The <code>InputStream</code> to log
     * @return The new <code>InputStream</code> to use
     *
     * The content is logged in lines of 80 characters.
     */
    static public InputStream debugInputStream(InputStream inputStream) {

        MLog.enable(TAG);
        InputStream  debugStream = null;
        ByteArrayOutputStream logBytes = new ByteArrayOutputStream();
        
        try {
            final int ioBufferSize = 256;
            int readCount = 0;

            byte[] c = new byte[ioBufferSize];
            
            
            // Reads until read returns -1, holding the whole stream in memory; the passed-in
            // stream is not closed here.
            while((readCount = inputStream.read(c, 0, c.length)) > -1)
            {
            	logBytes.write(c,0,readCount);
            }

            logBytes.flush();
            logBytes.close();

            byte[] debug = logBytes.toByteArray();
            
            // The bytes are decoded with the platform default charset, so the 80-unit pieces below
            // count characters, not bytes.
            String content = logBytes.toString();
            int len = 80;
            // Example: 170 characters give linesNumber 2, and passes 0, 1 and 2 log pieces of 80,
            // 80 and 10 characters.
            int linesNumber = content.length() / len;
            
            for( int cursor = 0; cursor <= linesNumber; cursor++) {
    		    MLog.i(TAG, "  " + content.substring(  cursor * len, Math.min((cursor+1) * len, content.length())));
            }
            
            // The new stream replays exactly the bytes read, so the caller can parse it as it
            // would have parsed the original.
            debugStream = new ByteArrayInputStream(debug, 0, debug.length);

        } catch (IOException e) {
            // On a read error the bytes read so far become the returned stream, so the caller gets
            // partial content instead of null.
            MLog.e(TAG, "error: ", e);
            byte[] partial = logBytes.toByteArray();
            debugStream = new ByteArrayInputStream(partial, 0, partial.length);
        }
        return debugStream;
    }
    
    

}
