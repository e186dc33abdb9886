/*
 * Network helpers for the monitor: whether the active connection is Wi-Fi, sizes read from
 * Content-Length and Content-Range headers, and a one-shot Apache HttpClient request that returns
 * the body as text. performRequest builds a new client on each call and routes it through the
 * platform's default proxy when one is set. It always shuts the client's connections down before
 * returning.
 */
package com.jalvatia.hound.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.jalvatia.hound.database.Logger;

public class NetworkUtil {

    public static boolean isWifiNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as not Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Content-Length as a number, 0 when the header is missing.
     */
    public static long parseContentLength(HttpResponse response) {
        Header header = response.getFirstHeader("Content-Length");
        // "Content-Length: 1234" gives 1234; a non-numeric value throws NumberFormatException to
        // the caller.
        return header == null ? 0 : Long.parseLong(header.getValue().trim());
    }

    /**
     * The total after "/" in a Content-Range such as "bytes 0-99/1234", 0 when the header is
     * missing.
     */
    public static long parseContentRange(HttpResponse response) {
        Header header = response.getFirstHeader("Content-Range");
        if (header == null) {
            return 0;
        }
        String value = header.getValue();
        // Example: "bytes 0-99/1234" gives 1234. With no '/', lastIndexOf gives -1 and the whole
        // value is parsed.
        return Long.parseLong(value.substring(value.lastIndexOf('/') + 1).trim());
    }

    /**
     * GETs the url with params as its query, or POSTs body (params as a form when body is null).
     * Returns the answer's text, or null on failure or a status other than 200.
     */
    public String performRequest(String url, List<NameValuePair> params, boolean useGet, Header[] headers, byte[] body) {
        DefaultHttpClient client = new DefaultHttpClient();
        // Proxy.getDefaultHost reads the http.proxyHost setting, which the tests point at their
        // local server.
        String proxyHost = Proxy.getDefaultHost();
        if (proxyHost != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, Proxy.getDefaultPort()));
        }
        try {
            HttpRequestBase request;
            if (useGet) {
                // Example: url "/a?x=1" with params b=2 becomes "/a?x=1&b=2", and without a '?'
                // the query starts with '?'. Null params leave the url unchanged.
                request = new HttpGet(params == null ? url : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8"));
            } else {
                HttpPost post = new HttpPost(url);
                // A body is sent as raw bytes; otherwise params are form-encoded. If both are
                // null, the form entity throws, and the catch turns that into null.
                post.setEntity(body != null ? new ByteArrayEntity(body) : new UrlEncodedFormEntity(params, "UTF-8"));
                request = post;
            }
            if (headers != null) {
                // setHeaders replaces any headers already on the request.
                request.setHeaders(headers);
            }
            HttpResponse response = client.execute(request);
            // Only 200 counts; other 2xx codes also give null.
            if (response.getStatusLine().getStatusCode() != 200) {
                Logger.w("NetworkUtil", "statusCode : " + response.getStatusLine().getStatusCode());
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            // Connection, encoding and read failures all end as null, the same as a non-200
            // status.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return.
            client.getConnectionManager().shutdown();
        }
    }
}
