/*
 * An Apache HttpClient response handler that turns any response body into a UTF-8 string, whatever
 * its status code.
 */
package com.jalvatia.hound.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * 响应文本处理.
 */

class StringResponseHandler implements ResponseHandler<String> {

    final HttpRequester requester;

    StringResponseHandler(HttpRequester requester) {
        this.requester = requester;
    }

    @Override
    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

        // The status line is not checked, so error pages come back as text too.
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

}
