/*
 * Base activity whose goBack performs the standard back-button behaviour unless a subclass
 * overrides it.
 */
package com.caldanor.cbhycp.utils;

import android.app.Activity;

/**
 * 应用内Activity的基类
 */
public class BaseActivity extends Activity {

	/**
	 * 返回上一步，子类可覆盖（如IgmCoreActivity交给页面处理）
	 */
	public void goBack() {
		onBackPressed();
	}
}
