package com.ralrara.mobile.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Java Log Util
 *
 * Adds dated log files as handlers of the "com.ralrara" logger.
 *
 */
public class LogUtils
{
    /**
     * File names already attached, so each dated file gets only one handler.
     */
    private static HashSet<String> _logHandles = new HashSet<String>();

    public static String getLogFileName(String log_prefix)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        return log_prefix + "-" +dateFormatter.format(new Date()) + ".log";
    }

    /**
     * A new date gives a new name, so a fresh handler is added while the earlier ones stay
     * attached. Files are opened in append mode.
     */
    public static synchronized void enableLoggingToFile(String log_Prefix) throws SecurityException, IOException
    {
        String logFileName = LogUtils.getLogFileName(log_Prefix);
        if(!_logHandles.contains(logFileName))
        {
            _logHandles.add(logFileName);
            java.util.logging.FileHandler handler = new java.util.logging.FileHandler(logFileName, true);
            // Loggers named under "com.ralrara" pass their records up to this one, so they all
            // reach the file.
            Logger global = Logger.getLogger("com.ralrara");
             handler.setFormatter( new SimpleFormatter());
            global.addHandler(handler);
        }
    }
}
