/*
 * Public entry point of the SDK. init sets up device info, checks the receiver declarations and
 * starts CheckUpdateService. getPid and getCid read two ids from the app's manifest meta-data.
 * request checks the network, fetches the response text through HttpRequester, creates the
 * request's response type and parses the text into it, then reports success or a PBException.
 */
package com.jalvatia.hound;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.jalvatia.hound.callback.ResultCallback;
import com.jalvatia.hound.database.CommonUtils;
import com.jalvatia.hound.database.DeviceInfo;
import com.jalvatia.hound.exception.PBException;
import com.jalvatia.hound.monitor.CheckUpdateService;
import com.jalvatia.hound.net.HttpRequester;
import com.jalvatia.hound.request.RequestBase;
import com.jalvatia.hound.response.BaseResponse;

import org.apache.http.HttpEntity;

/**
 * SDK 入口.
 */
public class Hound {

    /**
     * 启动 SDK: 设备信息, 检查 receiver 声明, 启动更新检查服务.
     */
    public static void init(Context context) {
        DeviceInfo.init(context);
        CommonUtils.checkReceivers(context);
        // CheckUpdateService.onCreate calls DeviceInfo.init as well, so the service also sets up
        // device info when the system starts it without init.
        context.startService(new Intent(context, CheckUpdateService.class));
    }

    public static String getPid(Context context) {
        return getMetaData(context, "JALVATIA_PID");
    }

    public static String getCid(Context context) {
        return getMetaData(context, "JALVATIA_CID");
    }

    /**
     * A value of the application meta-data as text; aapt keeps a number as an int. "" when absent.
     */
    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A manifest with no meta-data gives a null bundle, which is handled like a missing
            // key.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends the request on a thread of its own and hands the parsed response, or the error, to the
     * callback on that thread.
     */
    public static <T extends BaseResponse> void request(final Context context, final RequestBase<T> request,
            final ResultCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequester requester = HttpRequester.getInstance(context);
                // Checked first, so with no network nothing is sent.
                if (!requester.isNetworkAvailable()) {
                    callback.onReturnFailed(new PBException(PBException.NETWORK_ERROR));
                    return;
                }
                T resp;
                try {
                    HttpEntity entity = request.getEntity();
                    // The GET-method part is appended to the url. A non-null entity makes the call
                    // a POST and a null one a GET.
                    String text = requester.getResource(String.class, request.getUrl() + request.getGetMethodUrl(),
                            entity != null ? HttpRequester.POST : HttpRequester.GET, entity, request.useGZip());
                    // Null text and empty text both end as RETURN_NULL.
                    if (TextUtils.isEmpty(text)) {
                        callback.onReturnFailed(new PBException(PBException.RETURN_NULL));
                        return;
                    }
                    // The response class that the request names needs an accessible no-argument
                    // constructor.
                    resp = request.getGenericType().newInstance();
                    resp.parse(text);
                } catch (PBException e) {
                    callback.onReturnFailed(e);
                    return;
                } catch (Exception e) {
                    // Other exceptions leave the thread as a RuntimeException, and the callback
                    // receives neither success nor failure.
                    throw new RuntimeException(e);
                }
                // Kept outside the try, so an exception thrown by the callback is not caught here.
                callback.onReturnSuccess(resp);
            }
        }).start();
    }
}
