/*
 * Gathers identifiers and environment facts about the device into a process-wide singleton: init
 * builds it once, and getInstance returns it, or null before init. The constructor reads most
 * values once and caches them in fields, while getGPS, getCellInfo, getNetworkNew, getOrientation
 * and getUA query again on each call. The device ID (dvid) is looked up in preferences, then in a
 * "/log" file under public DCIM or Downloads (the cache dir when storage is not mounted), and only
 * then generated; whatever is found is written back to all of those places. Most
 * permission-guarded reads return an empty string when the permission is missing.
 */
package com.jalvatia.hound.database;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.jalvatia.hound.Hound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DeviceInfo {
	private static DeviceInfo instance = null;

	private Context appContext;

	private String dvid;
	private int screenW;
	private int screenH;
	private String os;
	private String osVersion;
	private String model;
	private String manual;
	private String mac;
	private String operator;
	private String country;
	private String language;
	private String chkId;
	private float density;
	private boolean pad;
	private String packageName;
	/**
	 * Set to 1 only when resolveDvid had to generate a new ID, and 0 otherwise; getInit reads it
	 * once and clears it.
	 */
	private int initFlag;
	private String appVersion;
	/**
	 * Package-private so that UserAgentLoader can fill it from the main thread after construction;
	 * it stays null until that runnable has run.
	 */
	String userAgent;

	/**
	 * An IMEI equal to this value is treated as invalid by getUid, as are null, empty and "0".
	 */
	public static final String UNIQID_FOR_PAD = "000000000000000";
	/**
	 * Caches the result of getUid; it stays null after a failed attempt, so the next call tries
	 * again.
	 */
	private String uid = null;


	private String imsi;
	private String imei;
	private String pid;
	private String cid;
	private String androidId;

	/**
	 * Only the first call builds the instance, and contexts passed later are ignored. Both static
	 * methods lock the class, so init and getInstance cannot interleave.
	 */
	public static final synchronized void init(Context context) {
		if (instance == null) {
			instance = new DeviceInfo(context);
		}
	}

	public static final synchronized DeviceInfo getInstance() {
		return instance;
	}

	/**
	 * resolveDvid runs first because it sets initFlag. getCKId and the androidId assignment each
	 * call getAndroidID, so the Android ID is hashed twice. loadUserAgent comes last and only
	 * posts work, so userAgent is still null when the constructor returns.
	 */
	private DeviceInfo(Context context) {
		appContext = context;

		this.dvid = resolveDvid(context);
		initScreenSize(appContext);

		this.os = "Android";
		this.osVersion = Build.VERSION.RELEASE;
		this.model = Build.MODEL;
		this.manual = Build.MANUFACTURER;
		if (manual == null) {
			manual = "unknown";
		}
		this.mac = readMacAddress();
		this.operator = readNetworkOperator();
		this.country = readCountry();

		this.language = readLanguage();
		this.chkId = getCKId(context);
		this.density = readDensity(context);
		this.pad = CommonUtils.isTabletDevice(context);
		this.packageName = context.getPackageName();
		this.appVersion = readAppVersion(context);

		// readImsi and readImei also assign their fields themselves, and the assignments here
		// repeat the same values.
		this.imsi = readImsi(context);
		this.imei = readImei(context);
		this.pid = Hound.getPid(appContext);
		this.cid = Hound.getCid(appContext);
		this.androidId = getAndroidID(appContext);

		loadUserAgent(context);
	}

	/**
	 * Returns "" when the package lookup fails, and whatever versionName holds otherwise, which
	 * may be null.
	 */
	private String readAppVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		String versionName = "";
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
			if (info != null) {
				versionName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	private String readMacAddress() {
		String macAddress = "";
		if (appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
			macAddress = ((WifiManager) appContext
					.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
					.getMacAddress();
		}
		// Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A null address or a
		// missing permission yields "".
		return macAddress == null ? "" : macAddress.replaceAll(":", "");
	}

	/**
	 * The sources are tried in order: preferences, then the ID file, then a new random hash. The
	 * write-back copies an ID found in only one place to every place. It is skipped only when
	 * generation returned null.
	 */
	private String resolveDvid(Context context) {
		initFlag = 0;
		String id = readStoredDeviceId(context);
		if (TextUtils.isEmpty(id)) {
			id = readIdFile(context, "/log");
		}
		if (TextUtils.isEmpty(id)) {
			initFlag = 1;
			id = generateRandomId();
		}
		if (!TextUtils.isEmpty(id)) {
			saveStoredDeviceId(context, id);
			writeIdFiles(context, id, "/log");
		}

		return id;
	}

	/**
	 * Only checks that the file exists, in DCIM first and then Downloads. Unlike readIdFile, it
	 * inserts the separator itself, so fileName is a bare name here.
	 */
	public static boolean getPIDFromSDCard(Context context, String fileName) {
		String appDirectory = null;
		File appFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		} else {
			appDirectory = context.getCacheDir().getAbsolutePath();
		}
		appFile = new File(appDirectory + File.separator + fileName);
		if (appFile.exists()) {
			return true;
		}

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		} else {
			appDirectory = context.getCacheDir().getAbsolutePath();
		}
		File desFile = new File(appDirectory + File.separator + fileName);
		if (desFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Creates empty files with this name in both locations and writes no content. In Downloads the
	 * file is left alone when it already exists.
	 */
	public static void saveChannellDToFile(Context context, String fileName) {
		String appDirectory = null;
		File appFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		} else {
			appDirectory = context.getCacheDir().getAbsolutePath();
		}
		appFile = new File(appDirectory + File.separator + fileName);
		if (!appFile.exists()) {
			try {
				appFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		} else {
			appDirectory = context.getCacheDir().getAbsolutePath();
		}
		File desFile = new File(appDirectory + File.separator + fileName);
		if (desFile.exists()) {
			return;
		}

		try {
			desFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private String readStoredDeviceId(Context context) {
		ConfigStore store = new ConfigStore(context);
		return store.getStringConfig("punchboxdeviceid", "");
	}

	private static void saveStoredDeviceId(Context context, String id) {
		if (!TextUtils.isEmpty(id)) {
			ConfigStore store = new ConfigStore(context);
			store.saveStringConfig("punchboxdeviceid", id);
		}
	}

	/**
	 * fileName is appended with no separator, so callers pass it with a leading one, as in "/log".
	 * The DCIM copy wins over the Downloads copy, and "" means neither exists.
	 */
	private static String readIdFile(Context context, String fileName) {
		String appDirectory = null;
		File appFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		} else {
			appDirectory = context.getCacheDir().getAbsolutePath();
		}

		appFile = new File(appDirectory + fileName);
		if (appFile.exists()) {
			return readFileText(appFile);
		}

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		} else {
			appDirectory = context.getCacheDir().getAbsolutePath();
		}
		File desFile = new File(appDirectory + fileName);
		if (desFile.exists()) {
			return readFileText(desFile);
		}
		return "";
	}

	/**
	 * Reads byte by byte and decodes with the platform default charset. An empty file and any I/O
	 * failure both give "".
	 */
	private static String readFileText(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int c = -1;
			while ((c = fis.read()) != -1) {
				bos.write(c);
			}
			return new String(bos.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return "";
	}
	/**
	 * Each target is replaced by deleting, recreating and rewriting it. Every exception is caught
	 * and printed, so callers never see a failure.
	 */
	private static void writeIdFiles(Context context, String id, String fileName) {
		try {
			String appDirectory = null;
			File appFile = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				appDirectory = Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DCIM).getAbsolutePath();
			} else {
				appDirectory = context.getCacheDir().getAbsolutePath();
			}

			appFile = new File(appDirectory + fileName);
			if (!appFile.exists()) {
				appFile.createNewFile();
				writeTextToFile(appFile, id);
			} else {
				appFile.delete();
				appFile.createNewFile();
				writeTextToFile(appFile, id);
			}

			//copy file to DOWNLOADS DIR
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			} else {
				appDirectory = context.getCacheDir().getAbsolutePath();
			}
			File desFile = new File(appDirectory + fileName);
			if (!desFile.exists()) {
				appFile.createNewFile();
				writeTextToFile(desFile, id);
			} else {
				desFile.delete();
				appFile.createNewFile();
				writeTextToFile(desFile, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * FileOutputStream truncates an existing file, so the text replaces any old content. Errors
	 * are printed and swallowed.
	 */
	private static void writeTextToFile(File file, String text) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(text.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The GPS fix is preferred over the network fix. The result is "longitude,latitude" with
	 * exactly three decimals using US symbols: 12.3456 gives "12.346", and 0.5 gives ".500"
	 * because the pattern requires no integer digit. With no permission or no fix it returns "".
	 */
	public String getGPS() {
		if (appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationManager mLocationManager = (LocationManager) appContext
					.getSystemService(Context.LOCATION_SERVICE);
			Location lastLocationGps = mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location lastLocationNetwork = mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLocationGps == null && lastLocationNetwork == null) {
				return "";
			} else {
				DecimalFormat df = new DecimalFormat("####.000", DecimalFormatSymbols.getInstance(Locale.US));
				if (lastLocationGps == null) {
					return df.format(lastLocationNetwork.getLongitude()) + ","
							+ df.format(lastLocationNetwork.getLatitude());
				} else {
					return df.format(lastLocationGps.getLongitude()) + ","
							+ df.format(lastLocationGps.getLatitude());
				}
			}
		}
		return "";
	}

	/**
	 * The longer side always goes to screenW, so a 1080x1920 portrait display stores screenW=1920
	 * and screenH=1080. Missing metrics give 0 and 0.
	 */
	private void initScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (dm != null) {
			int wSize = dm.widthPixels;
			int hSize = dm.heightPixels;
			if (wSize > hSize) {
				this.screenW = wSize;
				this.screenH = hSize;
			} else {
				this.screenW = hSize;
				this.screenH = wSize;
			}
		} else {
			this.screenW = 0;
			this.screenH = 0;
		}

	}

	private static float readDensity(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.density;
	}

	/**
	 * Landscape returns 3 rather than the platform's landscape constant. Portrait returns the
	 * platform's portrait value, and anything else returns the undefined constant.
	 */
	private static int readOrientation(Context context) {
		Configuration conf = context.getResources().getConfiguration();
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return 3;
		} else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
			return Configuration.ORIENTATION_PORTRAIT;
		}
		return Configuration.ORIENTATION_UNDEFINED;
	}

	private String readNetworkOperator() {
		String networkOperator = "";
		if (appContext
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			networkOperator = ((TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getNetworkOperator();
		}
		return networkOperator == null ? "" : networkOperator;
	}

	/**
	 * Returns a code: 1 for Wi-Fi; 2 or 3 for the listed mobile subtypes; 4 for another network
	 * type with a default proxy set; and 5 for no active network or any other case.
	 */
	public int getNetworkNew ()
	{
		ConnectivityManager conn = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info ==null)
		{
			return 5;
		}

		if (info.getType() == ConnectivityManager.TYPE_WIFI)
		{
			return 1;
		}
		else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			// LTE is mapped to 3 like the listed 3G types. A mobile subtype not listed breaks out
			// of the switch and ends at 5.
			switch(info.getSubtype())
			{
				case TelephonyManager.NETWORK_TYPE_1xRTT://2G
					return 2;
				case TelephonyManager.NETWORK_TYPE_CDMA://2G
					return 2;
				case TelephonyManager.NETWORK_TYPE_EDGE://2G
					return 2;
				case TelephonyManager.NETWORK_TYPE_GPRS://2G
					return 2;
				case TelephonyManager.NETWORK_TYPE_IDEN://2G
					return 2;


				case TelephonyManager.NETWORK_TYPE_UMTS://3G
					return 3;
				case TelephonyManager.NETWORK_TYPE_EHRPD://3G
					return 3;
				case TelephonyManager.NETWORK_TYPE_EVDO_0://3G
					return 3;
				case TelephonyManager.NETWORK_TYPE_EVDO_A://3G
					return 3;
				case TelephonyManager.NETWORK_TYPE_HSDPA://3G
					return 3;
				case TelephonyManager.NETWORK_TYPE_HSPA://3G
					return 3;
				case TelephonyManager.NETWORK_TYPE_HSPAP://3G
					return 3;
				case TelephonyManager.NETWORK_TYPE_HSUPA://3G
					return 3;
				case TelephonyManager.NETWORK_TYPE_LTE://3G
					return 3;
				default:
					break;
			}
		}
		else
		{
			// Reached only for an active network that is neither Wi-Fi nor mobile. A proxy counts
			// only when the host is non-empty and the port is non-zero.
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			boolean is_proxy;
			if ((TextUtils.isEmpty(proxyHost)) || proxyPort == 0)
			{
				is_proxy = false;
			}
			else
			{
				is_proxy = true;
			}
			if (is_proxy)
			{
				return 4;
			}
		}


		return 5;
	}







	private String readCountry() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * The ID string is returned as a SHA-1 hex digest, not raw. If both lookups throw, the result
	 * is null, and a null ID also hashes to null.
	 */
	public String getAndroidID(Context context){

		String android_id = null;
		try
		{
			android_id = Settings.System.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			Logger.i("Environment","Settings.Secure.ANDROID_ID: " + android_id);
		}
		catch (Exception e)
		{
			try
			{
				android_id = Settings.System.getString(context.getContentResolver(),Settings.System.ANDROID_ID);
				Logger.i("Environment","Settings.System.ANDROID_ID: " + android_id);
			}
			catch (Exception e2)
			{
				Logger.i("Environment","Error generating ODIN-1: " + e2);
				return null;
			}
		}

		return this.sha1Hex(android_id);
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first: 0x3C gives "3c". Masking
	 * after the unsigned shift keeps four bits, so the byte -1 gives "ff".
	 */
	private String toHex(byte[] digest) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			/*
			* Round 1
			*/
			int high = (digest[i] >>> 4) & 0xf;  /* apply bitmask and range 0 to 15 */
			int two_halfs = 0;
			do {
				if (0 <= high && high <= 9)
					hexString.append((char) ('0' + high));   /* range of 10 digits */
				else
					hexString.append((char) ('a' + (high - 10)));  /* to start of hex string */

				/*
				* Round 2, low
				*/
				high = digest[i] & 0xf;
			} while (two_halfs++ < 1);  /* two rounds of 4 bits make 8 bits (hex) */
		}
		return hexString.toString();
	}

	/**
	 * Returns null on any exception, including null input.
	 */
	private String sha1Hex(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(input.getBytes("UTF-8"), 0, input.length());
			return toHex(md.digest());
		} catch (Exception e) {
			Logger.i("Environment", "Error generating generating SHA-1: " + e);
			return null;
		}
	}

	/**
	 * Twenty characters are drawn from the table, with indices in 0..31 after the modulo, then
	 * hashed. The ID is therefore a 40-character hex string like the other hashed IDs, or null if
	 * hashing fails.
	 */
	private String generateRandomId() {
		String codes = "1234567890abcdefghijklmnopqrstuv";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			sb.append(codes.charAt((int) ((Math.random() * 100) % 32)));
		}
		return sha1Hex(sb.toString());
	}

	/**
	 * Returns "" without READ_PHONE_STATE, null when the telephony service is missing, and
	 * otherwise whatever the manager's getDeviceId returns.
	 */
	public static String getDeviceId(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tmgr == null) {
				Logger.i("Environment", "get TELEPHONY_SERVICE failed.");
				return null;
			}
			return tmgr.getDeviceId();
		}
		return "";
	}

	/**
	 * Stores the IMEI in the field as a side effect. It returns "" when the permission or the
	 * service is missing.
	 */
	private String readImei(Context context) {
		if (appContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
				return imei;
			}
		}
		return "";
	}

	/**
	 * Once a non-null value exists it is returned unchanged. Otherwise the fallbacks are tried in
	 * order: the IMEI, then the serial, then a random "emulator"-prefixed ID. Each accepted value
	 * is lowercased.
	 */
	@SuppressLint("NewApi")
	public String getUid() {
		if (null != uid) {
			return uid;
		}
		try {
			// 获取IMEI
			if (appContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tmgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				if (tmgr != null) {
					uid = tmgr.getDeviceId();
				}
			}
			boolean isInvalid = true;
			if (uid != null && uid.length() != 0 && !uid.equals(UNIQID_FOR_PAD) && !uid.equals("0")) {
				isInvalid = false;
				uid = uid.toLowerCase();
			}

			if (isInvalid) {
				// 获取Serial
				uid = getDeviceSerial();
				if (uid != null && uid.length() != 0 && !uid.equals(UNIQID_FOR_PAD) && !uid.equals("0") && !uid.equals("unknown")) {
					isInvalid = false;
					uid = uid.toLowerCase();
				}
			}
			if (isInvalid) {
				StringBuffer id = new StringBuffer();
				id.append("EMULATOR");
				String codes = "1234567890abcdefghijklmnopqrstuvw";
				// The modulo keeps indices in 0..29, so only the first thirty table characters can
				// appear. Lowercasing the whole buffer turns the prefix into "emulator", followed
				// by 32 characters.
				for (int i = 0; i < 32; i++) {
					id.append(codes.charAt((int) ((Math.random() * 100) % 30)));
				}
				uid = id.toString().toLowerCase();
			}
		} catch (Exception ex) {
			uid = null;
		}
		return uid;
	}
	
	/**
	 * 获取Serial
	 */
	public static String getDeviceSerial() {
		String serial = "unknown";
		try {
			
			Class<?> c = Class.forName("android.os.Build");
            Method get = c.getDeclaredMethod("getString", String.class);

            if (!get.isAccessible())
                get.setAccessible(true);
            serial = (String) get.invoke(new Build(), "ro.serialno");
            
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return serial;
	}

	/**
	 * Falls back in order: the hashed Android ID, then the telephony device ID, then the MAC
	 * without colons, and finally a random hash.
	 */
	public String getCKId(Context context) {
		String chkId = getAndroidID(context);
		if (TextUtils.isEmpty(chkId)) {
			chkId = DeviceInfo.getDeviceId(context);
			if (TextUtils.isEmpty(chkId)) {
				chkId = readMacAddress();
				if (TextUtils.isEmpty(chkId)) {
					chkId = generateRandomId();
				}
			}
		}
		return chkId;
	}

	private String readLanguage() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	/**
	 * Resolves again only when the cached ID is null. That happens when generation yielded null,
	 * and it may set initFlag again.
	 */
	public String getDvid() {
		if (dvid == null) {
			dvid = resolveDvid(appContext);
		}
		return dvid;
	}

	public int getScreenW() {
		return screenW;
	}

	public int getScreenH() {
		return screenH;
	}

	public int getOrientation() {
		return readOrientation(appContext);
	}

	public String getOS() {
		return os;
	}

	public String getOSV() {
		return osVersion;
	}

	public String getModel() {
		return model;
	}

	public String getManual() {
		return manual;
	}

	public String getMac() {
		return mac;
	}

	public String getOperator() {
		return operator;
	}

	public String getCountry() {
		return country;
	}

	public String getLanuage() {
		return language;
	}

	public String getChkID() {
		return chkId;
	}

	public float getDensity() {
		return density;
	}

	public boolean IsPad() {
		return pad;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * One-shot read: after a freshly generated ID, the first call returns 1 and every later call
	 * returns 0.
	 */
	public int getInit() {

		int flag = initFlag;
		initFlag = 0;
		return flag;
	}

	public String getAppVersion() {
		return appVersion;
	}
	/**
	 * A non-empty "ua" preference from an earlier load takes precedence. Otherwise the field is
	 * returned, which is null until the posted loader has run.
	 */
	public String getUA(){
		ConfigStore store = new ConfigStore(appContext);
		if(store != null){
			String ua = store.getStringConfig("ua", "");
			if(!TextUtils.isEmpty(ua)){
				return ua;
			}
		}
		return userAgent;
	}

	public String getIMSI() {
		return imsi;
	}

	public String getIMEI() {
		return imei;
	}

	public String getPid() {
		return pid;
	}

	public String getCid() {
		return cid;
	}

	public String getAndroidID() {
		return androidId;
	}

	/**
	 * The loader is posted to the main looper because WebView must be created on the UI thread.
	 * The user agent therefore arrives after the constructor, whatever thread called init.
	 */
	private void loadUserAgent(Context context) {
		new Handler(context.getMainLooper()).post(new UserAgentLoader(this, context));
	}

	/**
	 * Also stores the IMSI in the field. It returns "" without the permission or the service, and
	 * a null subscriber ID is turned into "".
	 */
	private String readImsi(Context ctx) {
		String imsi = "";
		if (ctx
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = ((TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE));
			if (telephonyManager == null) {
				return imsi;
			}
			this.imsi = telephonyManager.getSubscriberId();
			if (this.imsi == null) {
				this.imsi = "";
			}
			return this.imsi;
		}
		return imsi;
	}

	/**
	 * Returns "" without the coarse-location permission. It returns null when the cell location or
	 * the operator string is missing, and also for phone types other than GSM and CDMA.
	 */
	public String getCellInfo() {
		try {
			if (appContext
					.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Logger.e("Environment", "ACCESS_COARSE_LOCATION permission is not allowed");
				return "";
			}
		} catch (Exception e) {
			return "";
		}
		String data = null;
		TelephonyManager telephonyManager = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation gsmCell = (GsmCellLocation) telephonyManager.getCellLocation();
			if (gsmCell == null)
				return null;
			if (telephonyManager.getNetworkOperator() == null
					|| telephonyManager.getNetworkOperator().length() == 0)
				return null;
			// The operator string starts with the country code followed by the network code. So
			// "31026" gives mcc "310" and mnc "26", and the result reads "cellId,310,26,lac,gsm".
			String mcc = telephonyManager.getNetworkOperator().substring(0, 3);
			String mnc = telephonyManager.getNetworkOperator().substring(3, 5);
			int cellId = gsmCell.getCid();
			int lac = gsmCell.getLac();
			data = cellId + "," + mcc + "," + mnc + "," + lac + "," + "gsm";
		} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			CdmaCellLocation cdmaCell = (CdmaCellLocation) telephonyManager.getCellLocation();
			if (cdmaCell == null)
				return null;
			if (telephonyManager.getNetworkOperator() == null
					|| telephonyManager.getNetworkOperator().length() == 0)
				return null;
			String mcc;
			// Here mcc is taken only when the operator string is longer than three characters, and
			// is "0" otherwise. The result reads "bid,mcc,sid,nid,cdma".
			if (telephonyManager.getNetworkOperator().length() > 3) {
				mcc = telephonyManager.getNetworkOperator().substring(0, 3);
			} else {
				mcc = "0";
			}
			int bid = cdmaCell.getBaseStationId();
			int sid = cdmaCell.getSystemId();
			int nid = cdmaCell.getNetworkId();
			data = bid + "," + mcc + "," + sid + "," + nid + "," + "cdma";
		}
		return data;
	}

}
