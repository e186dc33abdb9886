/*
 * Describes the update-check request. Its address is the base URL plus the updates path, its only
 * parameter of its own is this app's package name, and it has no body.
 */
package com.jalvatia.hound.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.hound.constant.ApiConstants;
import com.jalvatia.hound.response.AppUpdateResponse;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

/**
 * 应用信息请求.
 */

public class AppInfoRequest extends RequestBase<AppUpdateResponse> {

    private String packageName = null;

    private String appName = null;

    /**
     * Reads the package name and its user-visible label from PackageManager. If the lookup fails,
     * the exception is printed and appName stays null, while packageName may already be set.
     */
    public AppInfoRequest(Context context) {

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageName = context.getPackageName();
            packageInfo = pm.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                setAppName(appName);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUrl() {
        return ApiConstants.JALVATIA_SERVER_URL + ApiConstants.UPDATES;
    }

    @Override
    public Bundle getParams() {
        Bundle params = new Bundle();
        // An empty package name is sent as an empty value. When getGetMethodUrl adds the common
        // parameters, their "pkg" key replaces this value with the DeviceInfo package name.
        params.putString("pkg", TextUtils.isEmpty(packageName) ? "" : packageName);
        return params;
    }

    @Override
    public HttpEntity getEntity() throws UnsupportedEncodingException {
        return null;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
