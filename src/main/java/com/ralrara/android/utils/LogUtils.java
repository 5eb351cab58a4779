package com.ralrara.android.utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Utility class to handle setting up Java logging.
 */

public class LogUtils {

	/**
	 * Gets the filename we use for the log file.
	 * 
	 * @param logFilePrefix	prefix placed before the current date
	 * @return the log file name in the form prefix-yyyy-MM-dd.log
	 */
	public static String getLogFileName(String logFilePrefix) {
		// The date uses the default time zone and is read once per call, so a handler created
		// before midnight keeps writing to the earlier day's file.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		return logFilePrefix + "-" + dateFormatter.format(new Date()) + ".log";
	}
	

	
	/**
	 * We apply all logging to the "com.ralrara" package, so that you can 
	 * filter out logging into a single log file.
	 * 
	 * @param logFilePrefix	prefix of the log file name
	 * @throws IOException 
	 * @throws SecurityException 
	 */
	public static void enableLoggingToFile(String logFilePrefix) throws SecurityException, IOException {
		String logFileName = getLogFileName(logFilePrefix);
		
		//add the handler
		FileHandler handler = new FileHandler(logFileName, true);
		Logger global = Logger.getLogger("com.ralrara");
		handler.setFormatter(new SimpleFormatter());
		global.addHandler(handler);
	}
}
