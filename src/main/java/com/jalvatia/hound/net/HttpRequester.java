/*
 * Performs synchronous GET and POST requests through one shared Apache HttpClient and returns the
 * response body as bytes or as a string. getResource builds the request (validation, optional
 * body, proxy route), picks a response handler by the requested type and runs it on the pooled
 * client. Network failures abort the request and surface as PBException.NETWORK_ERROR. The
 * singleton keeps the Context from the first getInstance call and the client built in the
 * constructor, so all callers share one connection pool. isNetworkAvailable is a separate check
 * that does not affect getResource.
 */
package com.jalvatia.hound.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.text.TextUtils;

import com.jalvatia.hound.database.Logger;
import com.jalvatia.hound.exception.PBException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 网络资源请求器.
 */

public class HttpRequester {

    private static HttpRequester instance;
    private Context context;
    private HttpClient client;
    public static final String POST = "POST";
    public static final String GET = "GET";

    /**
     * Creates the instance on the first call; later calls ignore their Context argument and keep
     * the first one.
     */
    public static HttpRequester getInstance(Context context) {
        if (instance == null)
            instance = new HttpRequester(context);
        return instance;
    }

    private HttpRequester(Context context) {
        this.context = context;
        initClient();
    }

    /**
     * Returns null instead of throwing when buildRequest fails: empty URL, a method other than GET
     * or POST, or any exception while building. resourceType must be byte[].class or String.class;
     * any other type throws RuntimeException after the request is built but before it is sent.
     * Example: getResource(String.class, url, "post", entity, true) sends a POST with the gzip
     * header and returns the body as produced by StringResponseHandler.
     */
    public <T> T getResource(Class<T> resourceType, String url, String reqMethod, HttpEntity reqbody, boolean usegzip) throws PBException {
        Logger.i("TrackerHttp", "[[request url]]:" + url);

        HttpRequestBase request = buildRequest(url, reqMethod, reqbody);

        if (request == null) {
            return null;
        }

        // Only a header is added and the body is not compressed here; AppListRequest compresses
        // its own entity when its useGZip is true.
        if (usegzip) {
            // 设置Content-Encoding请求头
            request.addHeader("Content-Encoding", "gzip,deflate,compress");
        }

        if (resourceType == byte[].class) {
            return (T)executeBytes(request);
        } else if (resourceType == String.class) {
            return (T)executeString(request);
        } else {
            throw new RuntimeException("Unknown resoureType :" + resourceType);
        }
    }

    private void initClient() {
        client = createClient();
    }

    /**
     * Registers plain sockets on port 80 and SSLSocketFactory on port 443, then puts the pool
     * behind a thread-safe manager so concurrent getResource calls can share one client.
     */
    private DefaultHttpClient createClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // 发送http请求: 使用标准端口 80
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // 发送https请求: 使用标准端口 443
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // HTTP parameters
        HttpParams params = createParams();

        // 创建一个线程安全的ClientConnectionManager, 以允许多线程并发访问.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        // 创建HttpClient
        DefaultHttpClient client = new DefaultHttpClient(cm, params);

        // Retries a failed request at most once, and never after the request has been fully sent,
        // so a POST body is not delivered twice by a retry.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));

        return client;
    }

    /**
     * Connect, read and pool-wait timeouts are all 15 s. The pool allows 50 connections in total
     * and 20 per host. Redirects are off, so a 3xx response reaches the handler unchanged.
     */
    private HttpParams createParams() {
        HttpParams params = new BasicHttpParams();

        /* Connection 相关 */
        // 设置是否要检查陈旧的连接, 每个请求前都去确认connection是否已废弃, 该动作会在创建连接时花费相对较多的时间.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // 设置连接超时
        HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
        // 设置Socket超时: 如果在规定时间内没收到数据, 则socket关闭
        HttpConnectionParams.setSoTimeout(params, 15 * 1000);
        // 设置缓存大小
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // 是否禁用Nagle算法: 此算法会合并小的TCP分组, 避免频繁的数据发送以至于网络拥挤.
        HttpConnectionParams.setTcpNoDelay(params, true);

        /* Transport 相关 */
        // 设置版本
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // 是否启用Expect-Continue握手
        HttpProtocolParams.setUseExpectContinue(params, false);

        // 是否禁用Redirect支持
        HttpClientParams.setRedirecting(params, false);

        // 整个连接管理器最大链接数
        ConnManagerParams.setMaxTotalConnections(params, 50);
        // 当请求一个链接时的超时时间
        ConnManagerParams.setTimeout(params, 15 * 1000);
        // 每个主机在池中最多有几个链接
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));

        return params;
    }

    /**
     * Any method that passes validation and is not GET becomes a POST, which is why a lowercase
     * "post" also works. Every exception, validation failures included, is printed and turned into
     * a null return.
     */
    private HttpRequestBase buildRequest(String url, String reqMethod, HttpEntity entity) {
        try {
            validateRequest(url, reqMethod);
            HttpRequestBase req = null;

            if (reqMethod.equalsIgnoreCase(GET)) {
                req = new HttpGet(url);
            } else {
                req = new HttpPost(url);

                if (entity != null)
                    ((HttpPost)req).setEntity(entity);
            }

            // The proxy is looked up on every request from the current active network, so a switch
            // between Wi-Fi and mobile takes effect on the next call; removing the parameter
            // clears a proxy route when none applies.
            HttpHost proxy = ProxyHelper.getProxyHttpHost(context);
            if (proxy != null) {
                req.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            } else {
                req.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            }

            return req;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void validateRequest(String url, String reqMethod) throws IllegalArgumentException {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Request url MUST NOT be null");
        }

        // Matching ignores case; a null reqMethod throws NullPointerException here, which
        // buildRequest also catches and turns into null.
        if (!reqMethod.equalsIgnoreCase(GET) && !reqMethod.equalsIgnoreCase(POST)) {
            throw new IllegalArgumentException("Only support GET and POST");
        }
    }

    private void closeExpiredConnections() {
        // 关闭过期的连接
        client.getConnectionManager().closeExpiredConnections();
    }

    private void abortRequest(HttpRequestBase req) {
        req.abort();
    }

    private byte[] executeBytes(HttpRequestBase req) throws PBException {
        try {
            // Drops pooled connections whose keep-alive period has run out before reusing the pool
            // for this request.
            closeExpiredConnections();

            ResponseHandler<byte[]> responseHandler = new ByteArrayResponseHandler(this);
            return client.execute(req, responseHandler);
        } catch (Exception e) {
            // Aborting releases the connection held by the failed request; the original cause is
            // not attached to the PBException that follows.
            abortRequest(req);
            throw new PBException(PBException.NETWORK_ERROR);
        }
    }
    
    /**
     * Same flow as executeBytes, with StringResponseHandler turning the body into text.
     */
    private String executeString(HttpRequestBase req) throws PBException {
        try {
            closeExpiredConnections();
            ResponseHandler<String> responseHandler = new StringResponseHandler(this);
            return client.execute(req, responseHandler);
        } catch (Exception e) {
            abortRequest(req);
            throw new PBException(PBException.NETWORK_ERROR);
        }
    }

    /**
     * 网络是否连接.
     */
    public boolean isNetworkAvailable() {
        // Without a Context, or without the connectivity service, the network is reported as
        // unavailable.
        if (context == null) {
            logMessage("[[checkNetworkAvailable]] check context null");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            logMessage("[[checkNetworkAvailable]] connectivity null");
            return false;
        }

        // Returns true if any network interface reports CONNECTED, not only the active one; an
        // empty array falls through to false.
        NetworkInfo[] infoArray = cm.getAllNetworkInfo();
        if (infoArray == null) {
            return false;
        }

        NetworkInfo info = null;
        for (int i = 0; i < infoArray.length; i++) {
            info = infoArray[i];
            State state = info.getState();
            if (state == State.CONNECTED) {
                return true;
            }
        }
        return false;

    }

    /**
     * Discards its message, so the log calls in isNetworkAvailable produce no output.
     */
    private static final void logMessage(String message) {
    }

}
