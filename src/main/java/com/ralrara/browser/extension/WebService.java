package com.ralrara.browser.extension;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebService{

    /**
     * Selects the request style passed to the constructors; call treats any value other than
     * METHOD_GET as POST.
     */
    public static final int METHOD_POST = 0;
    public static final int METHOD_GET = 1;

    public static final String ATTR_URL		= "url";

    static final String TAG 		= "WS";

    String _url;
    int _method;
    
    //to handle file:// url
    static final String FILE_URL = "file://";

    public WebService(DO def, int method){
        _url = def.get(ATTR_URL);
        _method = method;
    }


    public WebService(String url, int method){
		_url = url;
		_method = method;
	}

    //pars are the posted parameters
    public InputStream call(List<? extends NameValuePair> pars) throws IOException{

        MLog.enable(TAG);
        InputStream is = null;
        DefaultHttpClient httpclient = null;

        //handle file:// url
        if(_url.startsWith(FILE_URL))
        {
        	is = DownloadManager.getResourceStream(_url);
        }
        else
        {
	        try {
	            httpclient = new DefaultHttpClient();
	            HttpResponse rsp = null;
	            

	            if(_method == METHOD_GET){
	
	                String nurl = (pars == null) ? _url : _url + "?" + URLEncodedUtils.format(pars, "UTF-8");
	
	                HttpGet httpget = new HttpGet(nurl);
	                rsp = httpclient.execute(httpget);
	
	            }
	            else{
	
	                HttpPost httppost = new HttpPost(_url);
	                if(pars != null){
	                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pars, "UTF-8");
	                    httppost.setEntity(entity);
	                }
	                
	                // Only the POST path asks for gzip, but the response check below unwraps gzip
	                // on either path whenever the server declares it.
	                httppost.addHeader("Accept-Encoding", "gzip");
	                rsp = httpclient.execute(httppost);
	            }
	
	            int rcode = rsp.getStatusLine().getStatusCode();
	
	            MLog.i(TAG, "server response code: ", rsp.getStatusLine().getStatusCode());
	
	            // Any status outside 200..299 is only logged and leaves is null, so the caller
	            // gets null and the finally block shuts the client down.
	            if(rcode < 200 || rcode >= 300){
	
	                MLog.e(TAG, "server responded with error code: ", rcode);
	
	            }
	            else{
	            	long cLength = rsp.getEntity().getContentLength();
	            	MLog.i(TAG, "content length: ", cLength);
	                Header contentEncoding = rsp.getFirstHeader("Content-Encoding");
	                // Content-Encoding is matched case-insensitively. A gzip body is wrapped so
	                // the caller reads decompressed bytes; any other body is buffered with
	                // Constants.BUFFER_SIZE.
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
	                {
	                	MLog.i(TAG, "gzip Content-Encoding");
	                	is = new GZIPInputStream(rsp.getEntity().getContent());
	                }
	                else
	                {
	                	MLog.i(TAG, "normal Content-Encoding");
	                	is = new BufferedInputStream(rsp.getEntity().getContent(), Constants.BUFFER_SIZE);
	                }
	                MLog.i(TAG, "server connected");
	            }
	        }
	        catch(MalformedURLException mue){
	            MLog.e(TAG, "bad url: ", _url);
	            mue.printStackTrace();
	        }
	        catch(IOException ioe){
	            MLog.e(TAG, "IO error");
	            ioe.printStackTrace();
	        }
	        catch(Exception e){
	            MLog.e(TAG, "error");
	            MLog.e(TAG, "error: ", e);
	
	        }
	        finally{
	            // With no stream to return, the client is shut down. Otherwise this only drops
	            // expired idle connections; the connection behind the returned stream stays
	            // open while the caller reads it.
	            if(is == null){
	                httpclient.getConnectionManager().shutdown();
	            }
	            else{
	                httpclient.getConnectionManager().closeExpiredConnections();
	            }
	        }
        }

        // On the HTTP path, null means the request threw or the server answered with a non-2xx
        // status.
        return is;
    }
}
