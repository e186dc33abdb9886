/*
 * Returns the system default proxy as an HttpHost for HttpRequester to route through, but only
 * when the active network is not Wi-Fi. With no Context, no active network, a Wi-Fi network, or no
 * default proxy host, it returns null and the request goes direct.
 */
package com.jalvatia.hound.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;

/**
 * 代理信息获取工具.
 */

public final class ProxyHelper {

    public static HttpHost getProxyHttpHost(Context context) {
        if (context == null) {
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        String host = null;
        int port = 0;

        if (activeNetInfo != null && activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            // Proxy.getDefaultHost returns null when no proxy is configured, which leads to the
            // null return below.
            host = Proxy.getDefaultHost();
            port = Proxy.getDefaultPort();
        }

        if (host != null) {
            HttpHost proxyHost = new HttpHost(host, port);
            return proxyHost;
        } else {
            return null;
        }
    }
}
