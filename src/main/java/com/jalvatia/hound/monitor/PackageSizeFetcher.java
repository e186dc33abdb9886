/*
 * Learns the total size of a remote file by sending a GET with an open Range starting at byte 0,
 * then records that size in hound_config and sends it to a Handler. run repeats fetchTotalSize
 * while it asks for a retry, raising mRetryCount after each attempt. The size comes from
 * Content-Length, or from Content-Range when that is 0. The existing row for the URL is updated,
 * or a new row is inserted.
 */
package com.jalvatia.hound.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import com.jalvatia.hound.database.Logger;

public class PackageSizeFetcher implements Runnable {

    private int mRetryCount = 0;
    private String mUrl = null;
    private Context mContext = null;
    private Handler mHandler = null;

    public PackageSizeFetcher(Context context, String url, Handler handler) {
        mContext = context;
        mUrl = url;
        mHandler = handler;
    }

    public void run() {
        // Attempts run back to back with no pause. At most four run in all, since only exceptions
        // at counts 0 to 2 request another one.
        while (fetchTotalSize()) {
            mRetryCount++;
        }
    }
    
    private boolean fetchTotalSize() { 
        boolean retry = false;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,
                1000 * 5);
        httpClient.getParams().setIntParameter(
                HttpConnectionParams.CONNECTION_TIMEOUT, 1000 * 5);
        HttpGet httpGet = new HttpGet(mUrl);

        httpGet.setHeader("User-Agent", "SDK3.1.0");
        // "bytes=0-" asks for the whole file, so a server that supports ranges answers 206. This
        // tells the caller ranged sections can work while still giving the length.
        httpGet.setHeader("Range", "bytes=0-");
        int totalSize = 0;
        
        try {
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            Logger.i("FetchPackageSizeRunnable", "statusCode : " + statusCode);
            // Any other status ends the loop without a retry, saves nothing, and sends no message
            // unless the retry count has already reached 3.
            if (statusCode == 200 || statusCode == 206) {
                if (response.getEntity() == null) {
                    Logger.w("FetchPackageSizeRunnable", "response entity is null...");
                }
                totalSize = (int) NetworkUtil.parseContentLength(response);
                if (totalSize == 0) {
                    totalSize = (int) NetworkUtil.parseContentRange(response);
                }
                // A size of 0 is neither stored nor sent from here, so listeners get message 4
                // only with a real size or through the fallback in finally.
                if (totalSize == 0) {
                    Logger.w("FetchPackageSizeRunnable", "totalSize is 0");                    
                } else {
                    Logger.i("FetchPackageSizeRunnable", "totalSize is " + totalSize);
                    saveTotalSize(mUrl, totalSize);
                    sendSizeMessage(totalSize);
                }
            }
        } catch (Exception e) { 
                e.printStackTrace(); 
                // A failed attempt retries while mRetryCount is 0, 1 or 2. At 3 the loop stops and
                // the fallback below reports size 0.
                retry = (mRetryCount < 3); 
        } finally {
            // Once mRetryCount has reached 3, an attempt that found no size sends message 4 with size 0.
            if (mRetryCount >= 3 && totalSize == 0) {
                sendSizeMessage(0); 
            } 
            httpClient.getConnectionManager().shutdown();
        }        
        return retry; 
    }
    
    private void sendSizeMessage(int totalSize) {
        // Message 4 carries the size in arg1 and the URL in obj, so the handler can match it to a
        // download.
        Message message = Message.obtain(mHandler, 4,
                totalSize, 0, mUrl);
        mHandler.sendMessage(message);
    }
    
    /**
     * Only totalsize changes when a row for the URL exists. A new row gets status 0, the current
     * network type (1 for Wi-Fi), the download path and the decoded last path segment as its file
     * name.
     */
    private void saveTotalSize(String url, int totalSize) {
        Cursor cursor = DownloadDatabase.getInstance(mContext).query(
                "hound_config",
                new String[] {
                    "*"
                },
                "url=?", new String[] {
                    url
                },
                null, null, null);
        ContentValues cvs = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cvs = new ContentValues();
                cvs.put("totalsize", totalSize);
                DownloadDatabase.getInstance(mContext).update(
                        "hound_config", cvs,
                        "url=?", new String[] {
                            url
                        });
                cursor.close();
                cursor = null;
                cvs = null;
                return;
            }
            cursor.close();
            cursor = null;
            cvs = null;
        }

        cvs = new ContentValues();
        cvs.put("url", url);
        cvs.put("totalsize", totalSize);
        cvs.put("status", 0);
        cvs.put("lastnettype",
                NetworkUtil.isWifiNetwork(mContext) ? 1 : 0);
        cvs.put("filepath", ArchiveMonitorUtil.getDownloadPath());
        cvs.put("filename", Uri.decode(Uri
                        .parse(url).getLastPathSegment()));
        DownloadDatabase.getInstance(mContext).insert(
                "hound_config", null, cvs);
        cvs = null;
    }
}
