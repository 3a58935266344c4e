/*
 * Static helpers over the active network from the connectivity service: whether it is connected,
 * its type name, and a reachability check of a host.
 */
package com.caldanor.cbhycp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * 网络状态工具类
 */
public class NetworkUtil {

	private static NetworkInfo getActiveInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 是否已连接网络
	 */
	public static boolean isConnect(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络类型：WIFI、MOBILE、ETHERNET等，未连接时为NONE
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveInfo(context);
		// A network that exists but is still connecting also reports NONE.
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		return info.getTypeName();
	}

	/**
	 * 检测能否连通指定地址
	 *
	 * @param ip      地址
	 * @param timeOut 超时时间（秒）
	 */
	public static Boolean Ping(String ip, int timeOut) {
		try {
			// Seconds become milliseconds, so 3 gives 3000. An unknown host or any other IO error
			// yields false.
			return InetAddress.getByName(ip).isReachable(timeOut * 1000);
		} catch (IOException e) {
			return false;
		}
	}
}
