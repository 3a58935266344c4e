/*
 * Builds an intent for this app's system settings page, identified by a package URI holding its
 * own package name.
 */
package com.caldanor.cbhycp.utils.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 跳转到本应用的权限设置页面
 */
public class PermissionsPageManager {

	public static Intent getIntent(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		return intent;
	}
}
