/*
 * A ProgressDialog set to the horizontal bar style in its constructor, before it can be shown.
 */
package com.caldanor.cbhycp.view.alertDialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 水平进度条对话框（文件上传进度）
 */
public class HorizontalProgressBarDialog extends ProgressDialog {

	public HorizontalProgressBarDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}
}
