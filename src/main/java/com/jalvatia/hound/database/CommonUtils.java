/*
 * Static helpers for an Android app: they turn a Bundle into HTTP name/value pairs, check network
 * state, screen size and API level, test which package owns the foreground task, validate the
 * manifest name of the archive receiver, build a Base64 check code from three strings, and hash
 * text to MD5 hex. The methods share no state and need no call order; each reads what it needs,
 * mostly through a Context, on every call.
 */
package com.jalvatia.hound.database;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.jalvatia.hound.monitor.ArchiveMonitorReceiver;

import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 常见操作整理，用于各种情况的判断
 */
public class CommonUtils {

	public static List<NameValuePair> conver2List(Bundle params) {
		// Builds one pair per key, in the Bundle's key-set order; a value that is not a String
		// becomes a null value, since getString returns null for other types.
		List<NameValuePair> loParams = new ArrayList<NameValuePair>();
		for (String s : params.keySet()) {
			loParams.add(new BasicNameValuePair(s, params.getString(s)));
		}
		return loParams;
	}

	/**
	 * 检测当前是否已连接网络
	 * 
	 * @param context
	 * @return true 连接网络, false:未连接网络
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when the service is absent or no network is active, so callers need no
		// null checks of their own.
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isConnected();
			}
		}
		return false;
	}

	@SuppressLint("NewApi")
	public static boolean isTabletDevice(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			Configuration config = context.getResources().getConfiguration();
			try {
				// Called by reflection because isLayoutSizeAtLeast exists only from API 11.
				return (Boolean) config.getClass().getMethod("isLayoutSizeAtLeast", int.class).invoke(config, Configuration.SCREENLAYOUT_SIZE_LARGE);
			} catch (Exception e) {
				// Any reflection failure, such as the method not being found, is logged and counts
				// as not a tablet.
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	public static void checkReceivers(Context context) {
		try {
			PackageManager pm = context.getPackageManager();

			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			ActivityInfo[] receivers = packageInfo.receivers;
			if (receivers == null) {
				return;
			}
			for (ActivityInfo receiver : receivers) {
				// Matches by simple name first so a receiver declared under another package is
				// still caught; its full name must then equal the class's own, otherwise the
				// exception leaves this method, and the first match ends the scan.
				if (receiver.name.endsWith(ArchiveMonitorReceiver.class.getSimpleName())) {

					if (!receiver.name.equals(ArchiveMonitorReceiver.class.getName())) {
						throw new InvalidParameterException("the name of receiver " + receiver.name
								+ " in androidmanifest.xml should be " + ArchiveMonitorReceiver.class.getName());
					}
					break;
				}
			}
		} catch (NameNotFoundException e) {
			// If the own package is not found, this is only logged and the check is skipped.
			e.printStackTrace();
		}
	}

	/**
	 * 由三个参数的末尾字符生成校验码
	 */
	public static String getVerificationCode(String arg0, String arg1, String arg2) {

		char[] cs = "000000k4v".toCharArray();

		int i = 0;
		int j = 0;
		int k = 0;
		char[] interleaved = new char[10];
		// Returns "1" when arg0 or arg1 has fewer than six chars; arg2 has no minimum length.
		if (arg0.length() < 6)
			return "1";
		for (i = 6, j = 2, k = 0; i > 0 && j >= 0; i--, j--) {

			// Takes arg0's chars at indices 3, 4 and 5, which are its last three only when it is
			// six long, each raised by one, into cs[0..2]; e.g. "abcdefgh" gives e, f, g.
			cs[k + j] = (char) (arg0.toCharArray()[i - 1] + 1);
		}
		if (arg1.length() < 6)
			return "1";
		for (i = 6, j = 2, k = 3; i > 0 && j >= 0; i--, j--) {
			// Same for arg1 into cs[3..5], each char raised by two.
			cs[k + j] = (char) (arg1.toCharArray()[i - 1] + 2);
		}

		i = arg2.length();
		k = 6;
		j = 2;
		// Here arg2's real last chars, raised by three, fill cs from index 8 downward; if arg2 has
		// fewer than three chars, the leftmost preset chars of cs[6..8] stay.
		for (; i > 0 && j >= 0; i--, j--) {
			cs[k + j] = (char) (arg2.toCharArray()[i - 1] + 3);
		}
		// Interleaves the three groups as cs0, cs3, cs6, cs1, cs4, cs7, cs2, cs5, cs8.
		for (int l = 0; l < 3; l++) {
			interleaved[l * 3] = cs[l];
			interleaved[l * 3 + 1] = cs[l + 3];
			interleaved[l * 3 + 2] = cs[l + 6];
		}
		interleaved[9] = 0;
		String str = new String(interleaved);
		// The length minus one leaves the zero char at index 9 out, so nine bytes are encoded when
		// each char takes one byte.
		String result = Base64.encodeToString(str.getBytes(), 0, str.length() - 1, Base64.NO_WRAP | Base64.NO_PADDING);
		Logger.i("getVerificationCode", result);
		return result;
	}

	/**
	 * 判断当前最顶部的activity是否属于指定的包
	 * 需要权限：
	 * <uses-permission android:name="android.permission.GET_TASKS" />
	 * @param context             context实例
	 * @param topActivityPackage 要比较的包名
	 * @return true：顶部activity属于该包, false：不属于
	 */
	public static boolean isTopActivity(Context context, String topActivityPackage) {
		boolean ret = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for a single task and reads its top activity, i.e. the foreground task.
		String packageName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
		if (packageName != null && packageName.equals(topActivityPackage))
			ret = true;
		return ret;
	}

	/**
	 * 是否为3.0或以上版本的系统
	 */
	public static boolean isHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * 是否为平板电脑
	 */
	public static boolean isTablet(Context context) {
		// Masks out just the size bits, so both large and xlarge layouts count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isHoneycombTablet(Context context) {
		return isHoneycomb() && isTablet(context);
	}

	public static String toMD5(String str) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(str.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The empty string comes back only when MD5 is unavailable.
		return "";
	}
}
