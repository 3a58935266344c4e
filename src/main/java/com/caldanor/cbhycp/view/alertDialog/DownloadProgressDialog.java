/*
 * A plain ProgressDialog subclass that adds no behaviour of its own.
 */
package com.caldanor.cbhycp.view.alertDialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载进度对话框，样式、标题和按钮由AppDownloadManager设置
 */
public class DownloadProgressDialog extends ProgressDialog {

	public DownloadProgressDialog(Context context) {
		super(context);
	}
}
