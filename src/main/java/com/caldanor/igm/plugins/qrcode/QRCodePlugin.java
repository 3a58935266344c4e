/*
 * Opens the camera scanning activity and returns its decoded text to the page; the callback id
 * goes out in the intent and comes back in the result extras, so no field has to hold it.
 */
package com.caldanor.igm.plugins.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.plugins.CMPluginPermission;
import com.caldanor.cbhycp.utils.qrcode.CaptureActivity;

/**
 * 扫描二维码
 */
@CMPlugin
public class QRCodePlugin extends CMPluginImpl {

	public static final int ZXING_CODE = 2;

	@CMPluginMethod
	@CMPluginPermission(msg = "摄像头权限",value={"android.permission.CAMERA"})
	public void scan(JSONObject jsonObject) {
		String callbackId=jsonObject.getString("callback");
		Intent i = new Intent();
		i.setClass(igm.getContext(), CaptureActivity.class);
		i.putExtra("callback", callbackId);
		// onActivityResult does not check this request code and relays any RESULT_OK result.
		igm.startActivityForResult(this, i, ZXING_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			Bundle bundle = intent.getExtras();
			String result=bundle.getString("result");
			String callback=bundle.getString("callback");
			sendPluginResult(result,callback);
		}
	}

}
