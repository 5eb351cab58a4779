/*
 * A request of type 1 that, when its response arrives, logs it at INFO and forwards it together
 * with itself to the network listener, if one is set.
 */
package com.ralrara.mobile.network.io.request;

import com.ralrara.mobile.network.io.response.Response;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthenticateRequest extends Request {

	private static final Logger logger = Logger.getLogger(AuthenticateRequest.class.getName());

	public AuthenticateRequest(Object[] params) {
		super(params);
		setType(1);
	}

	public void processResponse(Response response) {
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "AuthenticateRequest:processResponse::"+response);
		}
		
		if(netoworkListner!=null) {
			netoworkListner.onAuthenticateResponse(this, response);
		}
	}	
}
