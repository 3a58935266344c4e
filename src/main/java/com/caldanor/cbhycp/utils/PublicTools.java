/*
 * Reads one key from a properties file in the app assets, and returns the external storage root
 * path when storage is mounted.
 */
package com.caldanor.cbhycp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PublicTools {
	
	/**
	 * 读取配置文件
	 * @return
	 */
	public static String getClassconfig(Context context,String strConfig) {
		AssetManager assetManager = context.getResources().getAssets();
		InputStream inputSream = null;

		try {
			
			Properties properties  = new Properties();
			// The asset is opened and parsed again on each call; a missing file, a parse error or
			// a missing key yields null.
			inputSream = assetManager.open("configs.properties");
			properties.load(inputSream);
			return properties.getProperty(strConfig);
		} catch (Exception e) {
			return null;
		} finally { // 这部分最后会执行到
			if (inputSream != null) {
				try {
					inputSream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * 取SD卡路径
	 * **/
	public static String getSDPath(){ 
		File sdDir = null; 
		boolean sdCardExist = Environment.getExternalStorageState()
		.equals(Environment.MEDIA_MOUNTED); //判断sd卡是否存在 
		if (sdCardExist) { 
			sdDir = Environment.getExternalStorageDirectory().getAbsoluteFile();//获取根目录 
		}
		// Null when the storage state is anything but mounted.
		return sdDir == null ? null : sdDir.toString();
		} 

}
