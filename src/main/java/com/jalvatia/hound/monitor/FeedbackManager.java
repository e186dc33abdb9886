package com.jalvatia.hound.monitor;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatia.hound.Hound;
import com.jalvatia.hound.constant.ApiConstants;
import com.jalvatia.hound.sign.RequestSigner;
import com.jalvatia.hound.database.DeviceInfo;
import com.jalvatia.hound.database.Logger;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackManager {		
	
	public static final String KEY_FILE_NAME = "apkname";
	public static final String KEY_PACKAGE_NAME = "packagename";
	public static final String KEY_TYPE = "event";
	public static final String KEY_TIME = "time";
	public static final String KEY_URL = "url";
	public static final String KEY_APK = "apk";	
	
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_UPLOAD_DOWNLOADED = 1;
	public static final int STATUS_UPLOAD_INSTALLED = 2;
	
	public static final int EVENT_DOWNLOAD_FINISHED = 1;
	public static final int EVENT_INSTALL_FINISHED = 2;
	public static final int EVENT_DOWNLOAD_CONFIRM_OK = 1000;
	public static final int EVENT_DOWNLOAD_CONFIRM_CANCEL = 1001;
	
	public static final int DOWNLOAD_INNER_TYPE = 0;
	public static final int DOWNLOAD_BANNER_TYPE = 1;
	public static final int DOWNLOAD_FULLAD_TYPE = 2;
	public static final int DOWNLOAD_MOREGAME_TYPE = 3;
		
	private static final String LOG_TAG = FeedbackManager.class.getSimpleName();
	
	public boolean sendDownloadFeedback(Context context, File file, int notificationId, String url) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pinfo = null;
		try {
			pinfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		JSONArray jarray = new JSONArray();
		JSONObject jobject = new JSONObject();		
		String packageName = "";
		if (pinfo != null) {
			packageName = pinfo.packageName;
		}
		try {
			jobject.put(KEY_FILE_NAME, file.getName());
			jobject.put(KEY_PACKAGE_NAME, packageName);
			jobject.put(KEY_TIME, System.currentTimeMillis());
			jobject.put(KEY_TYPE, EVENT_DOWNLOAD_FINISHED);
			jobject.put(KEY_URL, url);
			jarray.put(jobject);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		String rsp = new NetworkUtil().performRequest(buildReportUrl(context), null, false, null, jarray.toString().getBytes());
		Logger.i(LOG_TAG, "rsp : " + rsp);
		insertRecordIfAbsent(context, file, packageName, TextUtils.isEmpty(rsp) ? 0 : 1, notificationId, url);
		
		return true;
	}
	
	public boolean sendInstallFeedback(Context context, String packageName) {
		String filename = findFileNameByPackage(context, packageName);
		if (filename == null) {
			return false;
		}
		updateRecordStatus(context, filename, packageName, 2);
		
		JSONArray jarray = new JSONArray();
		JSONObject jobject = new JSONObject();
		try {
			jobject.put(KEY_FILE_NAME, filename);
			jobject.put(KEY_PACKAGE_NAME, packageName);
			jobject.put(KEY_TIME, System.currentTimeMillis());
			jobject.put(KEY_TYPE, EVENT_INSTALL_FINISHED);
			jobject.put(KEY_URL, getUrlByFileName(context, filename));
			jarray.put(jobject);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		String rsp = new NetworkUtil().performRequest(buildReportUrl(context), null, false, null, jarray.toString().getBytes());
		Logger.i(LOG_TAG, "rsp : " + rsp);
		if (TextUtils.isEmpty(rsp)) {
			return false;
		}
		deleteRecordByStatus(context, filename, packageName, 2);
		return true;
	}	
	
	/**
	 * @param cancel true reports a cancelled download (1001), false a confirmed one (1000)
	 */
	public void sendConfirmFeedback(Context context, boolean cancel, String fileName, String url) {
		
		JSONArray jarray = new JSONArray();
		JSONObject jobject = new JSONObject();
		try {
			jobject.put(KEY_FILE_NAME, fileName);
			jobject.put(KEY_PACKAGE_NAME, "2G/3G");
			jobject.put(KEY_TIME, System.currentTimeMillis());
			jobject.put(KEY_TYPE, cancel ? EVENT_DOWNLOAD_CONFIRM_CANCEL : EVENT_DOWNLOAD_CONFIRM_OK);
			jobject.put(KEY_URL, url);
			jarray.put(jobject);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		String rsp = new NetworkUtil().performRequest(buildReportUrl(context), null, false, null, jarray.toString().getBytes());
		Logger.i(LOG_TAG, "rsp : " + rsp);
	}	
	
	/**
	 * @return false if there was no record to send, true otherwise
	 */
	public boolean sendDownloadInstalledFeedback(Context context) {
		DownloadDatabase db = DownloadDatabase.getInstance(context);
		Cursor cursor = db.query(DownloadDatabase.STATISTIC_TABLE_NAME, new String[]{"*"}, 
				null, null, null, null, null);
		if (cursor == null) {
			return false;
		}
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		}
		JSONArray jarray = new JSONArray();
		int jobjectCount = 0;
		while (cursor.moveToNext()) {
			int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadDatabase.CONFIG_FIELD_STATUS));
			if (status == 1) { // this data already be sent
				continue;
			}
			try {
				JSONObject jobject = new JSONObject();
				jobject.put(KEY_FILE_NAME, cursor.getString(cursor.getColumnIndexOrThrow(DownloadDatabase.CONFIG_FIELD_FILENAME)));
				jobject.put(KEY_PACKAGE_NAME, cursor.getString(cursor.getColumnIndexOrThrow(DownloadDatabase.CONFIG_FIELD_PACKAGE_NAME)));
				// status 0 is reported as a finished download
				jobject.put(KEY_TYPE, status == 0 ? EVENT_DOWNLOAD_FINISHED : status);
				jobject.put(KEY_TIME, System.currentTimeMillis());
				jobject.put(KEY_URL, cursor.getString(cursor.getColumnIndexOrThrow(DownloadDatabase.CONFIG_FIELD_URL)));
	            jarray.put(jobjectCount++, jobject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		if (jarray.length() == 0) {
			Logger.i(LOG_TAG, "empty json array!");
			return false;
		}
		String rsp = new NetworkUtil().performRequest(buildReportUrl(context), null, false, null, jarray.toString().getBytes());
		Logger.i(LOG_TAG, "rsp : " + rsp);
		if (!TextUtils.isEmpty(rsp)) {
			db.delete(DownloadDatabase.STATISTIC_TABLE_NAME, DownloadDatabase.CONFIG_FIELD_STATUS + "=2", null);
			ContentValues cv = new ContentValues();
			cv.put(DownloadDatabase.CONFIG_FIELD_STATUS, 1);
			db.update(DownloadDatabase.STATISTIC_TABLE_NAME, cv, DownloadDatabase.CONFIG_FIELD_STATUS + "=0", null);
		}
		return true;
	}	
	
	private String findFileNameByPackage(Context context, String packageName) {
		DownloadDatabase db = DownloadDatabase.getInstance(context);
		Cursor cursor = db.query(DownloadDatabase.STATISTIC_TABLE_NAME, new String[]{"*"}, 
				DownloadDatabase.CONFIG_FIELD_PACKAGE_NAME + "=?",
				new String[]{String.valueOf(packageName)}, null, null, null);
		if (cursor == null) {
			return null;
		}		
		if (cursor.getCount() == 0) { 
			cursor.close();
			return null;
		}
		cursor.moveToNext();
		String filename = cursor.getString(cursor.getColumnIndexOrThrow(DownloadDatabase.CONFIG_FIELD_FILENAME));
		try {
			int notificationId = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadDatabase.CONFIG_FIELD_NOTIFICATIONID));
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notificationId);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		cursor.close();
		return filename;
	}
	
	/**
	 * Sets the status of the records matching the package to 2.
	 * @return false if no record exists for the package
	 */
	public boolean updateRecordAfterApkIntalled(Context context, String packageName) {
		String filename = findFileNameByPackage(context, packageName);
		if (filename == null) {
			return false;
		}		
		updateRecordStatus(context, filename, packageName, 2);
		return true;
	}
	
	private void updateRecordStatus(Context context, String fileName, String packageName, int status) {
		DownloadDatabase db = DownloadDatabase.getInstance(context);
		ContentValues cv = new ContentValues();
		cv.put(DownloadDatabase.CONFIG_FIELD_STATUS, status);
		db.update(DownloadDatabase.STATISTIC_TABLE_NAME, cv, 
				DownloadDatabase.CONFIG_FIELD_FILENAME + "=?" + " OR " +
				DownloadDatabase.CONFIG_FIELD_PACKAGE_NAME + "=?",
				new String[]{String.valueOf(fileName), String.valueOf(packageName)});
	}
	
	private void deleteRecordByStatus(Context context, String fileName, String packageName, int status) {
		DownloadDatabase db = DownloadDatabase.getInstance(context);
		db.delete(DownloadDatabase.STATISTIC_TABLE_NAME, 
				"(" + DownloadDatabase.CONFIG_FIELD_FILENAME + "=?" + " OR " +
				DownloadDatabase.CONFIG_FIELD_PACKAGE_NAME + "=?" + ") AND " +
				DownloadDatabase.CONFIG_FIELD_STATUS + "=" + status,
				new String[]{String.valueOf(fileName), String.valueOf(packageName)});
	}
	
	private void insertRecordIfAbsent(Context context, File file, String packageName, int status, 
			int notificationId, String url) {
		DownloadDatabase db = DownloadDatabase.getInstance(context);
		Cursor cursor = db.query(DownloadDatabase.STATISTIC_TABLE_NAME, new String[]{"*"}, 
				"(" + "filename" + "=?" + " OR " + 
				"packagename" + "=?" + ") AND " +
				"status" + "=" + status,
				new String[]{file.getName(), String.valueOf(packageName)}, null, null, null);
		if (cursor == null) {
			return;
		}
		if (cursor.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put(DownloadDatabase.CONFIG_FIELD_FILENAME, file.getName());
			cv.put(DownloadDatabase.CONFIG_FIELD_PACKAGE_NAME, packageName);
			cv.put(DownloadDatabase.CONFIG_FIELD_STATUS, status);
			cv.put(DownloadDatabase.CONFIG_FIELD_URL, url);
			if (notificationId == 0) {
				notificationId = file.getAbsolutePath().hashCode();
			}
			cv.put(DownloadDatabase.CONFIG_FIELD_NOTIFICATIONID, notificationId);
			db.insert(DownloadDatabase.STATISTIC_TABLE_NAME, null, cv);
		}
		cursor.close();
	}	
		
	private String getUrlByFileName(Context context, String fileName) {
		DownloadDatabase db = DownloadDatabase.getInstance(context);
		Cursor cursor = db.query(DownloadDatabase.STATISTIC_TABLE_NAME, new String[]{"_id", KEY_URL},  
				DownloadDatabase.CONFIG_FIELD_FILENAME + "=?",
				new String[]{fileName}, null, null, null);
		if (cursor == null) {
			return "";
		}		
		if (cursor.getCount() == 0) { 
			cursor.close();
			return "";
		}
		String infoUrl = "";
		// several records may share the filename, only the first one is used
		cursor.moveToNext();
		infoUrl = cursor.getString(cursor.getColumnIndex(DownloadDatabase.CONFIG_FIELD_URL));		
		cursor.close();
		return infoUrl;
	}	
	
	private String buildReportUrl(Context context) {
        DeviceInfo di = DeviceInfo.getInstance();
        if (di == null) {
            DeviceInfo.init(context);
            di = DeviceInfo.getInstance();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("v", "3");
        params.put("dvid", di.getDvid());
        params.put("uid", di.getUid());
        params.put("ckid", di.getChkID());
        params.put("dt", di.IsPad() ? "Android_Pad" : "Android");
        params.put("osv", di.getOSV());
        params.put("os", "Android");
        params.put("model", di.getModel());
        params.put("manual", di.getManual());
        params.put("jb", "0");
        params.put("srw", di.getScreenW() + "");
        params.put("srh", di.getScreenH() + "");
        params.put("density", di.getDensity() + "");
        params.put("ori", String.valueOf(di.getOrientation()));
        params.put("lat", "0");
        params.put("lon", "0");
        params.put("net", di.getNetworkNew() + "");
        params.put("app", Hound.getPid(context));
        params.put("cid", Hound.getCid(context));
        params.put("androidid", di.getAndroidID());
        params.put("appv", di.getAppVersion());
        params.put("cid", Hound.getCid(context));
        params.put("cc", di.getCountry());
        params.put("lang", di.getLanuage());
        params.put("sdk", ApiConstants.SDK_VERSION);
        params.put("wmac", di.getMac());
        params.put("rnd", String.valueOf(System.currentTimeMillis()));
        params.put("bt", RequestSigner.buildSignature(params));
        params.put("test", ApiConstants.IS_TEST_DATA ? "1" : "0");
        params.put("ua", di.getUA());
        String cellInfoStr = di.getCellInfo();
        params.put("mnc", "");
        params.put("mcc", "");
        params.put("lac", "");
        params.put("cellid", "");
        params.put("mt", "");
        if (cellInfoStr != null) {
            String[] cellInfo = cellInfoStr.split(",");
            if (cellInfo != null && cellInfo.length == 5) {
                params.put("mnc", cellInfo[2]);
                params.put("mcc", cellInfo[1]);
                params.put("lac", cellInfo[3]);
                params.put("cellid", cellInfo[0]);
                params.put("mt", cellInfo[4]);
            }
        }
        params.put("imsi", di.getIMSI());
        params.put("imei", di.getIMEI());
        StringBuilder query = new StringBuilder();
        for (String key : params.keySet()) {
            String v = params.get(key);
            String value = TextUtils.isEmpty(v) ? "" : URLEncoder.encode(v);
            query.append("&").append(key).append("=").append(value);
        }
        return "http://track.example/updateslog/?" + query;
	}
}
