package com.ralrara.application;

import com.ralrara.mobile.util.Utils;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads <code>Java properties</code> flat files storing key value pairs in
 * local properties hash map.
 */
public class ResourceManager {
	
	private static final Logger logger = Logger.getLogger (ResourceManager.class.getName ());
	
	public final static String PROP_FILE = "ralrara.properties";
	private static Properties _propTable = new Properties ();
	
	public static String getProperty (String name) {
		// Values are trimmed. A missing key gives null, never an empty default.
		return _propTable.get (name) != null ? ((String) _propTable.get (name)).trim () : null;
	}
	
	public static String getProperty (String name, String defValue) {
		String result = getProperty(name);
		return result != null ? result : defValue;
	}
	
	/**
	 * Get the requested property in int. If the property is not defined,
	 * then return 0.
	 * 
	 * @param name
	 * @return The specified property as integer
	 */
	public static int getPropertyAsInt(String name) {
		return getPropertyAsInt(name, 0);
	}
	
	
	/**
	 * Get the requested property in int. If the property is not defined,
	 * then return the default value.
	 * 
	 * @param name
	 * @param defaultValue	if the property isn't defined, then return this value instead.
	 * @return The specified property as integer
	 */
	public static int getPropertyAsInt(String name, int defaultValue) {
		int retVal = defaultValue;
		String strv = getProperty(name);
		// getProperty trims the value, so a value of only spaces also falls back to the default
		// here.
		if(strv == null || strv.length() <= 0) return defaultValue;
		try{
			retVal = Integer.parseInt(strv);
		}
		catch(NumberFormatException e){
			// retVal still holds the default, so text like "12abc" logs an error and returns the
			// default.
			logger.log(Level.SEVERE, "Property parsing failed for property " + name + " ." + e.getMessage(), e);
		}
		return retVal;
	}

	/**
	 * Get the requested property in short. If the property is not defined,
	 * then return 0.
	 * 
	 * @param name
	 * @return The specified property as short.
	 */
	public static short getPropertyAsShort(String name) {
		return getPropertyAsShort(name, (short) 0);
	}
	
		/**
	 * Get the requested property in short. If the property is not defined,
	 * then return the default value.
	 * 
	 * @param name
	 * @return The specified property as short.
	 */
	public static short getPropertyAsShort(String name, short defaultValue) {
		short retVal = defaultValue;
		String strv = getProperty(name);
		if(strv == null || strv.length() <= 0) return defaultValue;
		try{
			// Values outside -32768..32767, e.g. "40000", fail to parse and return the default.
			retVal = Short.parseShort(strv);
		}
		catch(NumberFormatException e){
			logger.log(Level.SEVERE, "Property parsing failed for property " + name + " ." + e.getMessage(), e);
		}
		return retVal;
	}

	/**
	 * Get the requested property in long. If the property is not defined,
	 * then return 0.
	 * 
	 * @param name
	 * @return The specified property as long.
	 */
	public static long getPropertyAsLong(String name) {
		return getPropertyAsLong(name, 0);
	}
	
	
	/**
	 * Get the requested property in long. If the property is not defined,
	 * then return the default value.
	 * 
	 * @param name
	 * @param defaultValue	if the property isn't defined, then return this value instead.
	 * @return The specified property as long.
	 */
	public static long getPropertyAsLong(String name, long defaultValue) {
		long retVal = defaultValue;
		String strv = getProperty(name);
		if(strv == null || strv.length() <= 0) return defaultValue;
		try{
			retVal = Long.parseLong(strv);
		}
		catch(NumberFormatException e){
			logger.log(Level.SEVERE, "Property parsing failed for property " + name + " ." + e.getMessage(), e);
		}
		return retVal;
	}

	/**
	 * Return the requested property as a boolean. A string with the value "true"
	 * (case insensitive) is counted as true, all others are false. If the 
	 * property is not defined, then return false
	 * 
	 * @param name
	 * @return The specified property as a boolean
	 */
	public static boolean getPropertyAsBoolean(String name) {
		return getPropertyAsBoolean(name, false);
	}
	
	/**
	 * Return the requested property as a boolean. A string with the value "true"
	 * (case insensitive) is counted as true, all others are false. If the 
	 * property is not defined, then return the default value instead.
	 * 
	 * @param name
	 * @param defaultValue	if the property isn't defined, return this value instead.
	 * @return The specified property as a boolean
	 */
	public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
		boolean retVal = defaultValue;
		String strv = getProperty(name);
		if(strv == null || strv.length() <= 0) return defaultValue;
		else{
			// Only "true" in any case counts as true. "yes" or "1" give false, not the default.
			if(strv.toLowerCase().equals("true"))
				retVal = true;
			else
				retVal = false;
		}
		return retVal;
	}
	
	
	public static String loadTextFile(InputStream file){
		// The whole table is replaced before loading, so earlier properties are dropped. If
		// loading fails the table stays empty and isLoaded() returns false.
		_propTable = new Properties();
		try {
			_propTable.load(file);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to load text file.", e);
		}
		return null;
	}
	
	private static void divideText(String text) {
		String[] content = Utils.split(text, '\n');

		for (int i = 0; i < content.length; i++) {
			// Splits on the first '=', so the value may itself contain '='. Lines without '=' are
			// ignored.
			int pos = content[i].indexOf("=");
			if (pos != -1) {
				String textName = formatText(content[i].substring(0, pos));
				String textValue = content[i]
						.substring(pos + 1, content[i].length()).trim();

				_propTable.put(textName.trim(), textValue.trim());
			}
		}
	}
	
	private static String formatText(String text) {
		// Cuts only when "TEXT" appears after the first character, e.g. "APP_TEXT_X" becomes
		// "TEXT_X", while "TEXT_X" is kept as is.
		if (text.indexOf("TEXT") > 0) {
			text = text.substring(text.indexOf("TEXT"));
		}

		return text;
	}
	
	public static boolean isLoaded(){
		// An empty but successfully loaded file also counts as not loaded.
		if(_propTable == null || _propTable.isEmpty()){
			return false;
		}
		else{
			return true;
		}
	}
}
