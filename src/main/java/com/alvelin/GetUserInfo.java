/*
 * Static helpers that collect device details as strings: a device id, the network type, the SIM
 * operator, the CPU processor count with BogoMIPS, and total memory. getDeviceID uses the
 * telephony id when isPermission confirms the phone-state permission, and otherwise falls back to
 * the Wi-Fi MAC from getIDByMAC. GetCPUInfo and getMemoryInfo read /proc files through run(),
 * which starts a cat process and collects its combined output. run() is static synchronized, so
 * these reads never overlap.
 */
package com.alvelin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GetUserInfo {

	// 手机设备标识，IMEI为主，取不到则取MAC（WIFI）
	public static String getDeviceID(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Starting from "" means a missing permission, a thrown exception and a null id all reach
		// the MAC fallback, since isEmpty treats null and "" alike.
		String tmDevice = "";
		try {
			if (isPermission(context, "android.permission.READ_PHONE_STATE")) {
				// imei是序列号 当手机不存在时(比如平板),获取mac地址作为设备唯一标识
				tmDevice = tm.getDeviceId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(tmDevice)) {
			Log.w("AdsMOGO SDK", "No IMEI");
			tmDevice = getIDByMAC(context);
			// Returns "" rather than null when neither source gives a value, so callers always get
			// a non-null string.
			if (tmDevice == null) {
				Log.w("AdsMOGO SDK", "Failed to take mac as IMEI");
				return "";
			}
		}
		return tmDevice;
	}

	public static boolean isPermission(Context context, String permission) {
		PackageManager packageManager = context.getPackageManager();
		// Checks against this app's own package name, so the result concerns the calling app.
		if (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	// 使用 WifiManager得到MAC地址
	public static String getIDByMAC(Context context) {
		// Stays null when the Wi-Fi service, its connection info or the MAC read fails or gives
		// nothing; exceptions are logged, not thrown.
		String str = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			str = wifiInfo.getMacAddress();
		} catch (Exception e) {
			Log.i("AdsMOGO SDK", "Could not read MAC, forget to include ACCESS_WIFI_STATE permission?", e);
		}
		return str;
	}

	public static String getNetworkType(Context context) {
		String netType = "";

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		// 判断是否联网，若是联网，则判断类型
		if (activeNetInfo != null) {
			netType = activeNetInfo.getTypeName();

			// Only "mobile" and "wifi" are mapped, to "1" and "2"; other type names are returned
			// unchanged, and no active network gives "0".
			if (netType.equalsIgnoreCase("mobile")) {
				netType = "1";
			} else if (netType.equalsIgnoreCase("wifi")) {
				netType = "2";
			}
		} else {
			netType = "0";
		}
		return netType;
	}

	public static String getOperators(Context context) {
		// 获取telephony系统服务，用于获取SIM卡和网络相关信息
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = telephonyManager.getSimOperator();
		if (simOperator == null || simOperator.equals("")) {
			// A null or empty operator code becomes "00000", so the result is never empty.
			simOperator = "00000";
		}
		return simOperator;
	}

	// GET CPU
	public static String GetCPUInfo() {
		String info = null;
		try {
			String[] stringArray = new String[] { "/system/bin/cat", "/proc/cpuinfo" };
			String str = run(stringArray, "/system/bin/");
			String[] cpuInfo = str.split("\n");
			int cpuProcessor = 0;
			String cpuBogoMIPS = "";
			for (int i = 0; i < cpuInfo.length; i++) {
				// Splits each line on a tab followed by ": "; for example, "processor\t: 3" gives
				// the key "processor" and the value "3".
				String[] mipinfo = cpuInfo[i].split("\t: ");
				if (mipinfo[0].equals("processor")) {
					// Keeps the last processor index seen; with cores 0 to 3 it ends at 3, and the
					// increment below makes 4. BogoMIPS likewise keeps its last value.
					cpuProcessor = Integer.parseInt(mipinfo[1]);
				}
				if (mipinfo[0].equals("BogoMIPS")) {
					cpuBogoMIPS = mipinfo[1];
				}
			}
			cpuProcessor++;
			// Builds a query-string fragment; for example, 4 processors and BogoMIPS 38.40 give
			// "&cc=4&cm=38.40", and output with no matching lines gives "&cc=1&cm=".
			info = "&cc=" + cpuProcessor + "&cm=" + cpuBogoMIPS;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return info;
	}

	// GET MEM
	public static String getMemoryInfo(Context context) {
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		String totalMemSizeStr = "";
		try {
			String[] stringArray = new String[] { "/system/bin/cat", "/proc/meminfo" };
			String str = run(stringArray, "/system/bin/");
			String[] memInfo = str.split("\n");
			// Takes the value of the first line, e.g. "MemTotal:   1024000 kB" becomes "1024000kb"
			// after the tabs and spaces are stripped and it is lowercased. A failed command or a first
			// line without a colon leaves "".
			totalMemSizeStr = memInfo[0].split(":")[1];
			totalMemSizeStr = totalMemSizeStr.replace("\t", "");
			totalMemSizeStr = totalMemSizeStr.replace(" ", "");
			totalMemSizeStr = totalMemSizeStr.toLowerCase();
		} catch (Exception ex) {
			Log.i("fetch_process_info", "ex=" + ex.toString());
		}
		return totalMemSizeStr;
	}

	/**
	 *
	 * @param cmdarray command and arguments, example: /system/bin/cat, file_fullPath
	 * @param environmentPath working directory of the command, usually
	 * /system/bin/
	 */
	public synchronized static String run(String[] cmdarray, String environmentPath) throws IOException {
		String str = "";
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
			if (environmentPath != null) {
				processBuilder.directory(new File(environmentPath));
			}
			// Merging stderr into stdout leaves a single stream to drain, so error text from the
			// command appears in the returned string.
			processBuilder.redirectErrorStream(true);

			Process process = processBuilder.start();
			InputStream inputStream = process.getInputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Reads 1024-byte chunks until end of stream and decodes each chunk separately with
			// the default charset.
			while ((len = inputStream.read(buffer)) != -1) {
				str += new String(buffer, 0, len);
			}
			inputStream.close();
		} catch (Exception ex) {
			// Any failure, including a command that cannot start, is printed, and whatever was
			// read so far is returned, often "".
			ex.printStackTrace();
		}
		return str;
	}

}
