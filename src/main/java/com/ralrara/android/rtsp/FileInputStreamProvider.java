package com.ralrara.android.rtsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
		// The track name is resolved inside the folder; a missing file or one outside the folder
		// surfaces as FileNotFoundException, an IOException.
		File base = new File("C:/temp/").getCanonicalFile();
		File file = new File(base, trackName).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new FileNotFoundException(trackName);
		}
		return new FileInputStream(file);
	}

}
