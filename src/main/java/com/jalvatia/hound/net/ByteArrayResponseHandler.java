/*
 * Reads an HTTP response body into a byte array for HttpRequester.executeBytes. The client calls
 * handleResponse, which delegates to readBytes. The status code is not checked, so the body of a
 * non-2xx response is returned as ordinary data.
 */
package com.jalvatia.hound.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * 响应数据处理.
 */

class ByteArrayResponseHandler implements ResponseHandler<byte[]> {

    final HttpRequester requester;

    ByteArrayResponseHandler(HttpRequester requester) {
        this.requester = requester;
    }

    public byte[] readBytes(HttpResponse response) throws ClientProtocolException, IOException {
        return EntityUtils.toByteArray(response.getEntity());
    }
    
    @Override
    public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        
        return readBytes(response);
    }

}
