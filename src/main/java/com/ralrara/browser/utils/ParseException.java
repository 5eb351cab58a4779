/*
 * Unchecked exception carrying a response string; only code in this package can construct it.
 */
package com.ralrara.browser.utils;

@SuppressWarnings("serial")
public class ParseException extends RuntimeException
{
	public String response;
	
	ParseException(String r)
	{
		response = r;
	}
}
