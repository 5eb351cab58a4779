package com.ralrara.mobile.util;

import com.ralrara.mobile.network.io.response.Response;

/**
 * Callback for handling a {@link Response}.
 */
public interface ResponseListener {

    /**
     * @param response the response to process
     */
    void processResponse(Response response);
}
