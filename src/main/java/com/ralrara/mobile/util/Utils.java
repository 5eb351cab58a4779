package com.ralrara.mobile.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Util method class. For common string/array manipulation methods
 */
public class Utils {

    /**
     * White space character
     */
	public static final char CHAR_BLANK = ' ';

    private static String BIS_CONNECTION_UID          = "";

	/**
	 * Return formatted date time string
	 * 
	 * @return String formatted date time string
	 */
	public static String getLogFormattedTime() {
		// Produces day_month_year_hour_minute_second with a 24-hour clock and no '/' or ':'. Each
		// field except the year is zero-padded to two digits.
		StringBuffer buffer = new StringBuffer();
		// Get the calendar instance
		Calendar calender = Calendar.getInstance();
		calender.setTime(new Date());
		// get the required details
		int month = calender.get(Calendar.MONTH) + 1;
		int date = calender.get(Calendar.DAY_OF_MONTH);
		int year = calender.get(Calendar.YEAR);
		int hour = calender.get(Calendar.HOUR_OF_DAY);
		int minute = calender.get(Calendar.MINUTE);
		int seconds = calender.get(Calendar.SECOND);
		// Format time
		buffer.append(getFormatString(date));
		buffer.append("_");
		buffer.append(getFormatString(month));
		buffer.append("_");
		buffer.append(getFormatString(year));
		buffer.append("_");
		buffer.append(getFormatString(hour));
		buffer.append("_");
		buffer.append(getFormatString(minute));
		buffer.append("_");
		buffer.append(getFormatString(seconds));
		return buffer.toString();
	}

    /**
     * Return formatted date time string
     * 
     * @return String formatted date time string
     */
    public static String getCurrentTime() {
        // Produces dd/MM/yyyy-HH:mm:ss.milli, with milliseconds padded to three digits: 7 ms
        // shows as 007, and 123 ms as 123.
        StringBuffer buffer = new StringBuffer();
        // Get the calendar instance
        Calendar calender = Calendar.getInstance();
        calender.setTime(new Date());
        // get the required details
        int month = calender.get(Calendar.MONTH) + 1;
        int date = calender.get(Calendar.DAY_OF_MONTH);
        int year = calender.get(Calendar.YEAR);
        int hour = calender.get(Calendar.HOUR_OF_DAY);
        int minute = calender.get(Calendar.MINUTE);
        int seconds = calender.get(Calendar.SECOND);
        int milli = calender.get(Calendar.MILLISECOND);
        // Format time
        buffer.append(getFormatString(date));
        buffer.append("/");
        buffer.append(getFormatString(month));
        buffer.append("/");
        buffer.append(getFormatString(year));
        buffer.append("-");
        buffer.append(getFormatString(hour));
        buffer.append(":");
        buffer.append(getFormatString(minute));
        buffer.append(":");
        buffer.append(getFormatString(seconds));
        buffer.append(".");
        buffer.append(milli < 100 ? "0" + getFormatString(milli) : String.valueOf(milli));
        return buffer.toString();
    }

    /**
     * Pads only values below 10, e.g. 7 becomes "07" and 123 stays "123".
     */
    private static String getFormatString(int number) {
        String _numberBuffer = null;
        if (number < 10) {
            _numberBuffer = String.valueOf("0" + number);
        } else {
            _numberBuffer = String.valueOf(number);
        }
        return _numberBuffer;
    }
	
	
	
	/**
	 * Copies copyLength bytes, starting at startIndex in msg, to the start of aArray.
	 */
	public static void copyMsgArray(byte[] msg, byte[] aArray, short startIndex, int copyLength) { 
		System.arraycopy(msg, (int)startIndex, aArray, 0, copyLength);
	}
	
	/**
	 * Here startIndex is the target offset: msg is copied from its start into aArray at
	 * startIndex, the reverse of copyMsgArray.
	 */
	public static void copyByteArray(byte[] msg, byte[] aArray, int startIndex, int copyLength) {
		System.arraycopy(msg, 0, aArray, startIndex, copyLength);
	}
	
	public static void copyByteArray(byte[] msg, byte[] aArray, short startIndex, int copyLength) {
		System.arraycopy(msg, 0, aArray, (int)startIndex, copyLength);
	}


	/**
	 * Closes the given resource stream.
	 * 
	 * @param s
	 *            Inputstream
	 * @return always null
	 * @throws Exception
	 */
	public static String getResourceData(InputStream s) throws Exception {
        s.close();
        return null;
	}

	/**
	 * Get the inputStream from given file name
	 * 
	 * @param fileName
	 *            FileName
	 * @return InputStream InputStream
	 */
	public static InputStream getResourceStream(String fileName) {
        InputStream res = null;
        try {
            // Loading through Object's class means a relative name resolves against java.lang, so
            // names should start with '/'. Both a missing resource and an exception give null.
            res = new Object().getClass().getResourceAsStream(fileName);
        } catch (Exception ex) {

        }
		return res;
	}

	/**
	 * Simple method to split a string into Strings separated by a seperator
	 * character.
	 * 
	 * @param src String to be split
	 * @param delim delimiter character
	 * 
	 * @return array of String objects
	 */
	public static String[] split(String src, char delim) {
		if (src == null) {
			return null;
		}

		// Every delimiter ends a field, so empty fields are kept: "a,,b" gives {"a","","b"} and
		// "a," gives {"a",""}. Input without the delimiter returns a one-element array, and null
		// input returns null.
		Vector vec = null;
		char[] chars = src.toCharArray();
		int startIndex = 0;
		boolean found;
		int i;
		char ch;
		for (i = 0; i < chars.length; i++) {
			ch = chars[i];
			found = (ch == delim);
			if (found) {
				if (vec == null) {
					vec = new Vector();
				}
				vec.addElement(new String(chars, startIndex, i - startIndex));
				startIndex = i + 1;
			}
		}

		if (vec == null) {
			return new String[]{src};
		}
		vec.addElement(new String(chars, startIndex, chars.length - startIndex));

		String[] result = null;
		// vec holds at least two elements here, so result is never null.
		if (vec.size() > 0) {
			result = new String[vec.size()];
			vec.copyInto(result);
		}
		return result;

	}
	
    /**
     * No digest is computed; always returns an empty string.
     * 
     * @param plainText - incoming byte array of plain text
     * @param digest - digest byte array
     * @return an empty string
     */
    public static String getMD5Digest(byte[] plainText, byte[] digest) throws IOException {
        return new String("");
    } 

    /**
     * Get the current free memory
     * 
     * @return free memory available
     */
    public final static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }
    
    /**
     * Returns the BIS interface setting string with the connection UID.
     * 
     * @return the string with the settings
     */
    public static String getBISInterfaceSetting() {
        return (";DeviceSide=false;ConnectionUID=" + BIS_CONNECTION_UID);            
    }
    
    
    /*
     * Return a String[] for a vector of strings
     */
    public static String[] vectorToStringArray(Vector v) {
        // v must contain only Strings, or copyInto throws ArrayStoreException. A null v throws
        // NullPointerException.
        int n = v.size();
        String[] res = new String[n];
        v.copyInto(res);
        return res;
    }
}
