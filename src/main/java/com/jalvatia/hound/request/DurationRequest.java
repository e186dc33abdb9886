/*
 * Uploads recorded durations: getEntity reads all rows from DurationDao as a JSON array and sends
 * them, URL-encoded, as a string body to the duration path.
 */
package com.jalvatia.hound.request;

import android.content.Context;
import android.os.Bundle;

import com.jalvatia.hound.constant.ApiConstants;
import com.jalvatia.hound.database.DurationDao;
import com.jalvatia.hound.response.UploadUpdateResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

/**
 * 统计时长请求.
 */

public class DurationRequest extends RequestBase<UploadUpdateResponse> {
    Context context;
    
    public DurationRequest(Context context) {
        this.context = context;
        
    }
    
    @Override
    public String getUrl() {
        return ApiConstants.JALVATIA_SERVER_URL + ApiConstants.DURATION;
    }
    
    @Override
    public Bundle getParams() {
        return null;
    }
    
    @Override
    public HttpEntity getEntity() throws UnsupportedEncodingException {
    	
    	// The table is read on every call, so calling getEntity twice queries it twice.
    	JSONArray appList = DurationDao.getInstance(context).queryDurationTb();
    	
    	// An empty result means no body and a null return.
    	if (appList.length() < 1)
        {
            return null;
        }
    	
    	return new StringEntity(URLEncoder.encode(appList.toString()));
        
    }

}
