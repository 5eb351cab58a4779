/*
 * Holds a status code and text, and classifies codes into an OK range (1 to 2) and an error range
 * (30 to 31).
 */
package com.ralrara.mobile.messages;

public class NetworkStatus {

	public static final int STATUS_OK_CONNECTED     = 1;
	public static final int STATUS_OK_AUTH          = 2;
	public static final int STATUS_ERROR            = 30;
	public static final int STATUS_ERROR_AUTH       = 31;

	private static final int STATUS_OK_RANGE_START     = STATUS_OK_CONNECTED;
	private static final int STATUS_OK_RANGE_END       = STATUS_OK_AUTH;
	private static final int STATUS_ERROR_RANGE_START  = STATUS_ERROR;
	private static final int STATUS_ERROR_RANGE_END    = STATUS_ERROR_AUTH;

	private int status;
	private String statusText;

	/**
	 * Tests the argument, not the stored status. For example, 31 is an error, while 3 or 29 falls
	 * in neither range and both checks return false.
	 */
	public boolean isErrorStatus(int status) {
		return status >= STATUS_ERROR_RANGE_START && status <= STATUS_ERROR_RANGE_END;
	}

	public boolean isOkStatus(int status) {
		return status >= STATUS_OK_RANGE_START && status <= STATUS_OK_RANGE_END;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}


}
