/*
 * Walks a directory tree recursively, totals its file count and byte size, and logs the results.
 * For a file, examineFile adds its length to the given DirInfo. For a directory, it gathers the
 * children into a new DirInfo, logs it if asked, then adds it to the parent's totals.
 */
package com.ralrara.browser.utils;

import java.io.File;

public class FileUtils
{

	final static String TAG = FileUtils.class.getName();

	public static void examineDirectory(String dirPath)
	{
		File dir = new File(dirPath);
		DirInfo info = new DirInfo();

		examineFile(dir, info, true);
		MLog.i(TAG, "info for " + dirPath + " : " + info);
	}

	public static void examineFile(File fOrD, DirInfo info, boolean printInfo)
	{
		if (fOrD != null)
		{
			if (fOrD.isDirectory())
			{
				DirInfo subInfo = new DirInfo();
				File[] list = fOrD.listFiles();
				// listFiles returns null when the directory cannot be listed, and such a directory
				// then counts as empty.
				if (list != null)
				{
					for (File f : list)
					{
						examineFile(f, subInfo, printInfo);
					}
				}
				// Only regular files add to count; directories themselves are not counted.
				info.size += subInfo.size;
				info.count += subInfo.count;
				if (printInfo)
				{
					printInfo(fOrD, subInfo);
				}
			} else {
				info.size += fOrD.length();
				info.count += 1;
				if (printInfo)
				{
					MLog.i(TAG," file: " + fOrD.getAbsolutePath() + " " + fOrD.length() + " bytes");
				}
			}
		} else {
			MLog.i(TAG, "null file");
		}
	}

	static class DirInfo
	{
		public long size = 0;
		public int count = 0;
		
		@Override
		public String toString()
		{
			return count + " files / " + size + " bytes";
		}
	}
	
	static void printInfo(File dir, DirInfo info) {
		MLog.i(TAG, "info for " + dir.getAbsolutePath() + " : " + info);
	}
}
