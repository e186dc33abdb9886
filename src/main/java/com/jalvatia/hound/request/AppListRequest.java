/*
 * Uploads an app list as a JSON array body to the applist path. Because useGZip returns true, the
 * JSON text is passed through ArchiveMonitorUtil.genZlib and sent as raw bytes.
 */
package com.jalvatia.hound.request;

import android.content.Context;
import android.os.Bundle;

import com.jalvatia.hound.constant.ApiConstants;
import com.jalvatia.hound.monitor.ArchiveMonitorUtil;
import com.jalvatia.hound.response.StateResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

/**
 * 应用列表请求.
 */

public class AppListRequest extends RequestBase<StateResponse> {

    JSONArray appList;
    
    public AppListRequest(Context context, JSONArray appList) {
        this.appList = appList;
        
    }
    
    @Override
    public String getUrl() {
        return ApiConstants.JALVATIA_SERVER_URL + ApiConstants.APPLIST;
    }
    
    @Override
    public Bundle getParams() {
        // getGetMethodUrl replaces a null Bundle with an empty one, so common parameters are still
        // added.
        return null;
    }
    
    @Override
    public boolean useGZip() {
        return true;
    }
    
    @Override
    public HttpEntity getEntity() throws UnsupportedEncodingException {
    	
    	// With no list there is no body.
    	if (appList == null)
        {
            return null;
        }
    	
    	String content = appList.toString();
    	
    	if (useGZip()) 
        {
            // getBytes uses the platform default charset before compression.
            byte[] bytes = ArchiveMonitorUtil.genZlib(content.getBytes());
            
            return new ByteArrayEntity(bytes);
    	} 

        // Reached only when useGZip returns false; the JSON is then URL-encoded and sent as text.
        return new StringEntity(URLEncoder.encode(content));
        
    }
}
