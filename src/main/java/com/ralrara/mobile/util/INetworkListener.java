/*
 * Callback that receives an AuthenticateRequest together with the Response that answered it.
 */
package com.ralrara.mobile.util;

import com.ralrara.mobile.network.io.request.AuthenticateRequest;
import com.ralrara.mobile.network.io.response.Response;

public interface INetworkListener
{
    public void onAuthenticateResponse(AuthenticateRequest req, Response res);
}
