/*
 * Holds process-wide static state: the Context, a server URL, request codes, a notification id,
 * and the screen-on and WebView-zoom flags. setContext must run before the package and resource
 * lookups, which all go through that Context. getAppName reads the English name from ConfigUtils
 * on every call. For any other locale it loads the launcher label once and caches it.
 */
package com.caldanor.cbhycp.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.caldanor.cbhycp.utils.config.ConfigUtils;

import java.util.Locale;

public class Global {

	/**
	 * 使用前需调用setContext()方法
	 */
	private static Context context;
	private static String appName;
	private static boolean isKeepScreenOn = false;
	private static boolean isOpenWebViewZoom = false;

	/**
	 * 文件选择时的返回code
	 */
	public static final int FILE_CHOOSER_CODE = 5;
	/**
	 * 版本更新 返回 code
	 */
	public static final int APP_UPDATE_CODE = 9;

	/**
	 * 创建权限基类时所需要的对外的request_code
	 */
	public static final int PERMISSION_BASE_REQUEST_CODE = 7;
	/**
	 * 权限插件执行时所需要的对外的request_code
	 */
	public static final int PERMISSION_PLUGIN_REQUEST_CODE = 8;

	public static String serverUrl;
	/**
	 * The id that MyApplicationExit.clearNotificatio cancels.
	 */
	public static int NOTIFICATIONS_ID = 257;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		Global.context = context;
	}

	/**
	 * 获取包名
	 */
	public static String getPackageName() {
		try {
			PackageManager manager = context.getPackageManager();
			// Any failure, including a Context that was never set, is caught here and returns
			// null.
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.packageName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isKeepScreenOn() {
		return isKeepScreenOn;
	}

	public static void setKeepScreenOn(boolean isKeepScreenOn) {
		Global.isKeepScreenOn = isKeepScreenOn;
	}

	public static boolean isOpenWebViewZoom() {
		return isOpenWebViewZoom;
	}

	public static void setOpenWebViewZoom(boolean isOpenWebViewZoom) {
		Global.isOpenWebViewZoom = isOpenWebViewZoom;
	}

	public static String getAppName(Locale locale) {
		// The English name is read from configuration on every call and is never stored in
		// appName.
		if (locale.equals(Locale.ENGLISH)) {
			return ConfigUtils.getValue("app.name.en");
		}
		// When the lookup fails, appName stays null, so the next call tries again.
		if (appName == null) {
			try {
				PackageManager packMgmr = context.getPackageManager();
				PackageInfo packInfo = packMgmr.getPackageInfo(context.getPackageName(), 0);
				int labelRes = packInfo.applicationInfo.labelRes;
				appName = context.getResources().getString(labelRes);
			} catch (Exception e) {
			}
		}
		return appName;
	}

	public static String getAppName() {
		// Locale.CHINESE is not ENGLISH, so this reads the cached launcher label.
		return getAppName(Locale.CHINESE);
	}

	/**
	 * Returns the string meta-data value from the manifest, or null when the Context or key is
	 * null, there is no meta-data, or the package is not found.
	 */
	private static String getMetaValue(String metaKey) {
		Bundle metaData = null;
		String value = null;
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				value = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
}
