/*
 * Returns the default display's metrics, such as pixel size and density, filled by the window
 * manager into a new DisplayMetrics.
 */
package com.caldanor.cbhycp.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AndroidUtils {

	/**
	 * 获取屏幕尺寸信息
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
