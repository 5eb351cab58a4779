/*
 * Supplies RTSP input streams by opening the named file from the assets of the Service given at
 * construction; open failures reach the caller as IOException.
 */
package com.ralrara.browser.mediaplayer;

import android.app.Service;

import com.ralrara.android.rtsp.IRtspInputStreamProvider;

import java.io.IOException;
import java.io.InputStream;

public class FileServiceProvider implements IRtspInputStreamProvider{

	private Service service;

	public FileServiceProvider(Service service) {
		this.service = service;
	}
	public InputStream getStream(String fileName) throws IOException{
		return service.getAssets().open(fileName);
	}
}
