package com.ralrara.android.rtsp;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface provides the MPEG TLV stream for the requested resource. 
 * 
 *
 */
public interface IRtspInputStreamProvider {
	
	/**
	 * This will provide the InpuStream for the given track name (clip name). 
	 * The implementor is responsible of getting and managing the connection to the resource. 
	 * 
	 * @param trackName
	 * @return
	 * @throws IOException
	 */
	InputStream getStream( String trackName ) throws IOException;

}
