package com.ralrara.browser.core;

import android.content.Context;

import java.io.File;

/**
 * Files of the browser (skins and the like) under one private directory of the app, named by
 * rootName ("ralrara" gives the app's "app_ralrara" directory).
 */
public class FileManager {
	private final File root;

	public FileManager(Context context, String rootName) {
		root = context.getDir(rootName, Context.MODE_PRIVATE);
	}

	/** The file at path under the root; it may not exist yet. */
	public File getFile(String path) {
		return new File(root, path);
	}

	/** The directory at path under the root, or null when there is no such directory. */
	public File getDir(String path) {
		File dir = new File(root, path);
		return dir.isDirectory() ? dir : null;
	}
}
