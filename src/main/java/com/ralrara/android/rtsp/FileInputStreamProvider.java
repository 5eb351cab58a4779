package com.ralrara.android.rtsp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class loads the file for the given clip. It asssumes that the files are stored in the C:\temp folder
 * 
 *
 */
public class FileInputStreamProvider implements IRtspInputStreamProvider {

	/* (non-Javadoc)
	 * @see com.ralrara.android.rtsp.IRtspInputStreamProvider#getStream(java.lang.String)
	 */
	@Override
	public InputStream getStream(String trackName) throws IOException {
		// The track name is appended unchanged; a missing file surfaces as FileNotFoundException,
		// an IOException.
		FileInputStream fis = new FileInputStream("C:/temp/" + trackName);
		return fis;
	}

}
