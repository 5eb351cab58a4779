package com.ralrara.mobile.util;

/**
 * Exception object
 */
public class RalraraException extends Exception {
	
	/**
	 * Generated serial version id
	 */
	private static final long serialVersionUID = 1L;

    // Error code
    private static byte error = 0;

	/**
	 * Simple exception class
	 * 
	 * @param message
	 *            Error message to be shown.
	 */
	public RalraraException(String message) {
		super (message);
	}




	/**
	 * Return error
	 * 
	 * @return Error code.
	 */
	public static byte getError() {
		return error;
	}

	/**
	 * Set Error
	 * 
	 * @param _error
	 *            Set the error
	 */
	public static void setError(byte _error) {
		// The error code is static, so one value is shared by all instances and threads. Setting
		// it changes what every caller of getError sees.
		error = _error;
	}

}
