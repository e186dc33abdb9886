/*
 * Base for each API request. Subclasses supply the URL, the query parameters and the body, and may
 * opt out of common parameters or opt into gzip. getGetMethodUrl merges the subclass parameters
 * with device-wide common parameters from DeviceInfo and renders them as a query string.
 * getGenericType recovers the response class from the subclass's type argument, and requestTime
 * records when the request object was built.
 */
package com.jalvatia.hound.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.hound.constant.ApiConstants;
import com.jalvatia.hound.database.DeviceInfo;
import com.jalvatia.hound.database.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Set;

import org.apache.http.HttpEntity;

/**
 * 请求基类.
 */

public abstract class RequestBase<T> {
    
    protected static final String SUFFIX = "//";
    
    protected long requestTime = 0l;
    
    public abstract String getUrl();
    
    public abstract Bundle getParams();
    
    public abstract HttpEntity getEntity() throws UnsupportedEncodingException;
    
    public RequestBase() {
        requestTime = System.currentTimeMillis();
    }
    
    public long getRequestTime() {
        return requestTime;
    }
    
    public boolean needCommonParams() {
        return true;
    }
    
    public boolean useGZip() {
        return false;
    }
    
    /**
     * Returns only the query part, and callers must join it to getUrl themselves. Keys come from
     * Bundle.keySet, so their order is not fixed. Example: params {pkg: "a b"} with
     * needCommonParams false builds "&pkg=a+b", and the first & then becomes ?, giving "?pkg=a+b".
     * An empty or non-string value is written as "key=".
     */
    public String getGetMethodUrl() {
    	
        Bundle params = getParams();

        if (params == null) {
            params = new Bundle();
        }
        
        if (needCommonParams()) {
            addCommonParams(params);
        }
        
        Set<String> keySet = params.keySet();
        
        StringBuilder sb = new StringBuilder();
        for (String key : keySet) {
            String value = params.getString(key);
            if (!TextUtils.isEmpty(value)) {
                sb.append("&").append(key).append("=").append(URLEncoder.encode(value));
            } else {
                sb.append("&").append(key).append("=").append("");
            }
        }
        
        String txt = sb.toString();
		if (!TextUtils.isEmpty(txt)) 
		{
			// The string always starts with &, so only that leading & becomes ?; & has no special
			// meaning in the regex.
			txt = txt.replaceFirst("&", "?");
		}
        
		Logger.i("RequestBase", "[[request]]:"+ txt);
		
		return txt;
    }
    
    /**
     * Does nothing while DeviceInfo has no instance, so the request then carries only its own
     * parameters. Common keys overwrite subclass keys of the same name, such as pkg.
     */
    private static final void addCommonParams(Bundle params) {
        DeviceInfo info = DeviceInfo.getInstance();
        if (info == null) {
            return;
        }
        
        params.putString("ver", info.getAppVersion());
        params.putString("pid", info.getPid());
        params.putString("cid", info.getCid());
        params.putString("dvid", info.getDvid());
        params.putString("uid", info.getUid());
        params.putString("ckid", info.getChkID());
        params.putString("dt", info.IsPad() ? "Android_Pad" : "Android");
        
        params.putString("osv", info.getOSV());
        params.putString("os", info.getModel());
        params.putString("net", info.getNetworkNew() + "");
        params.putString("cc", info.getCountry());
        params.putString("lang", info.getLanuage());
        
        params.putString("sdkv", ApiConstants.SDK_VERSION);
        
        params.putString("mac", info.getMac());
        params.putString("pkg", info.getPackageName());
        params.putString("init", info.getInit() + "");

    }
    
    /**
     * Works only when the runtime class extends RequestBase directly with a concrete class
     * argument; for example, AppListRequest gives StateResponse.class. A deeper subclass, a raw
     * RequestBase or a parameterized argument yields null.
     */
    public Class<T> getGenericType() {
        Type superClass = getClass().getGenericSuperclass();
        if (!(superClass instanceof ParameterizedType))
            return null;
            
        Type[] typeArgs = ((ParameterizedType)superClass).getActualTypeArguments();
        // 实际类型少于一个，表示不适当的泛型

        if (typeArgs.length < 1)
            throw new RuntimeException("Index outof bounds");

        if (!(typeArgs[0] instanceof Class))
            return null;
            
        return (Class<T>)typeArgs[0];
    }
}
