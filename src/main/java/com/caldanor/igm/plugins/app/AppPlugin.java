/*
 * Gives plugin callers facts about the app (version code, version name, label, network type) and
 * starts an APK update download. downloadApk stores the caller's callbackId and hands this plugin
 * to a new AppDownloadManager, which reports failures back through cancelUpdateCallback as an
 * ERROR result addressed to that id.
 */
package com.caldanor.igm.plugins.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.utils.NetworkUtil;
import com.caldanor.cbhycp.utils.StringUtil;
import com.caldanor.igm.core.PluginResult;

@CMPlugin
public class AppPlugin extends CMPluginImpl {

	/**
	 * Set by downloadApk; until then cancelUpdateCallback sends nothing.
	 */
	private String callbackId;

	/**
	 * 获取app version code
	 */
	@CMPluginMethod
	public String getAppVersionCode(){
		PackageManager packageManager = getContext().getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo(getContext().getPackageName(), 0);
			return String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// "-1" comes back when the package manager cannot find this app's own package.
		return "-1";
	}

	/**
	 * 获取app version name
	 */
	@CMPluginMethod
	public String getAppVersionName(){
		PackageManager packageManager = getContext().getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo(getContext().getPackageName(), 0);
			return String.valueOf(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "-1";
	}

	/**
	 * 获取app name
	 */
	@CMPluginMethod
	public String getAppName() {
		try {
			PackageManager pkg = getContext().getPackageManager();
			PackageInfo pi = pkg.getPackageInfo(getContext().getPackageName(), 0);
			int appLabelId = pi.applicationInfo.labelRes;
			return getContext().getResources().getString(appLabelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null comes back when the label resource cannot be read.
		return null;
	}

	/**
	 * 获取网络类型
	 */
	@CMPluginMethod
	public String getNetWorkType() {
		return NetworkUtil.getNetworkType(getContext());
	}

	@CMPluginMethod
	public void downloadApk(JSONObject json){
		String apkUrl = json.getString("url");
		callbackId = json.getString("callbackId");
		boolean isForceUpdate = false;
		if (json.containsKey("isForceUpdate")) {
			isForceUpdate = json.getBoolean("isForceUpdate");
		}
		// isForceUpdate stays false when the key is absent, and AppDownloadManager keeps this
		// plugin only for forced updates, so only those get error callbacks; the title is null and
		// the description fixed.
		new AppDownloadManager(getContext()).downloadApk(apkUrl, isForceUpdate, this, null, "更新APP");
	}

	protected void cancelUpdateCallback(String message) {
		if(!StringUtil.isEmpty(callbackId)) {
			sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message, callbackId));
		}
	}

}
