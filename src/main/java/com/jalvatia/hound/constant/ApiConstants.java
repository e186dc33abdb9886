/*
 * Holds the server base URL, the SDK version and the endpoint path segments; each request class
 * forms its address by appending one segment to JALVATIA_SERVER_URL.
 */
package com.jalvatia.hound.constant;

public class ApiConstants {
    public static boolean IS_TEST_DATA = false;
    /**
     * Sent to the server as the common parameter sdkv by RequestBase.
     */
    public static final String SDK_VERSION = "1.2.0";
    public static final String JALVATIA_SERVER_URL = "http://tracker.example/";

    public static final String UPDATES = "updates/";
    public static final String LAUNCH = "launch/";// 启动
    public static final String DURATION = "duration/";
    public static final String APPLIST = "applist/";
    public static final String RECOMMEND = "recommend/";
    public static final String UPDATEOS = "updateos/";
    public static final String UPDATEO = "updateo/";
}
