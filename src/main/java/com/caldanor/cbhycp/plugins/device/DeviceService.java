/*
 * Plugin methods that report device details to the caller: a hashed device identifier, OS version,
 * model, brand, phone number, tablet flag and screen size, plus one method that recolours the
 * status bar. The status-bar method stores the requested colour in a field and posts a shared
 * Runnable to the UI thread, which reads that field when it runs. The methods that need
 * phone-state access carry a permission annotation naming that permission.
 */
package com.caldanor.cbhycp.plugins.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.plugins.CMPluginPermission;
import com.caldanor.cbhycp.utils.AndroidUtils;
import com.caldanor.cbhycp.utils.encode.MD5Util;

@CMPlugin
public class DeviceService extends CMPluginImpl {
	/**
	 * Written by setWindowStatusBarColor and read later on the UI thread by runnableUi, so a
	 * second call made before the runnable runs replaces the colour it will apply.
	 */
	private String color;


	@CMPluginMethod
	public void setWindowStatusBarColor(JSONObject params) {
		// Below API 21 the call returns without doing anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		} else {
			color = params.getString("color");
			((Activity) this.getContext()).runOnUiThread(runnableUi);
		}

	}


    Runnable runnableUi=new  Runnable(){
		@Override
		@SuppressLint("NewApi")
		public void run() {
			try{
				Window window = getActivity().getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				// parseColor accepts forms such as "#RRGGBB"; a string it cannot parse throws, the
				// exception is caught, and the bar keeps its colour.
				window.setStatusBarColor(Color.parseColor(color));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
    };

	@CMPluginMethod
	@CMPluginPermission(msg = "手机状态权限", value = Manifest.permission.READ_PHONE_STATE)
	public String getInfo() {
		JSONObject ret = new JSONObject();
		// getInfo calls getMobileDeviceId directly, so it needs the same phone-state permission.
		ret.put("deviceId", getMobileDeviceId());
		ret.put("version", Build.VERSION.RELEASE);
		ret.put("model", android.os.Build.MODEL);
		ret.put("brand", Build.BRAND);
		ret.put("type","android");
		return ret.toString();
	}
	
	@CMPluginMethod
	@CMPluginPermission(msg = "手机状态权限", value = Manifest.permission.READ_PHONE_STATE)
	public String getMobileDeviceId() {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = tm.getDeviceId();
		String androidId = Settings.System.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The hash covers the telephony id and the Android id joined together; if either is null,
		// Java concatenation puts the text "null" in its place.
		return MD5Util.md5(tmDevice + androidId);
	}

	@CMPluginMethod
	@CMPluginPermission(msg = "手机状态权限", value = Manifest.permission.READ_PHONE_STATE)
	public String getMobilePhoneNum() {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	@CMPluginMethod
	public String isTabletDevice() {
		// Returns the string "1" when the screen-size bits are LARGE or larger, and "0" otherwise.
		return ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? "1" : "0";
	}
	
	@CMPluginMethod
	public int getScreenHeight(){
		return AndroidUtils.getDisplayMetrics(getContext()).heightPixels;
	}
	
	@CMPluginMethod
	public int getScreenWidth(){
		return AndroidUtils.getDisplayMetrics(getContext()).widthPixels;
	}
}
