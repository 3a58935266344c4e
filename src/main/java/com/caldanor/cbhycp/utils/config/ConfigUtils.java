/*
 * Holds settings from configs.properties in the app's files directory in a static table.
 * loadConfig replaces the whole table, and getValue reads from it.
 */
package com.caldanor.cbhycp.utils.config;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取files目录下的configs.properties（IgmApplication启动时从assets拷贝解密而来）
 */
public class ConfigUtils {

	private static final String TAG = "ConfigUtils";

	private static Properties props = new Properties();

	/**
	 * 解析配置到内存中，替换上一次读取的内容
	 */
	public static void loadConfig(Context context) {
		Properties p = new Properties();
		File file = new File(context.getFilesDir(), "configs.properties");
		// The file is read as UTF-8 text. If it is missing or unreadable, the error is logged and
		// an empty or partly filled table still replaces the old one.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "utf-8")) {
			p.load(reader);
		} catch (IOException e) {
			Log.e(TAG, "读取配置文件失败：" + file, e);
		}
		props = p;
	}

	/**
	 * 获取配置值，没有该配置时返回null
	 */
	public static String getValue(String key) {
		return props.getProperty(key);
	}
}
