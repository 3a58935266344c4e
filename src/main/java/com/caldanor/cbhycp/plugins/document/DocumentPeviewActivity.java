/*
 * Activity that previews a local file whose path arrives in the launching intent. show() packs the
 * path into the intent, and onCreate reads it back in init(). If the X5 environment is already
 * initialised in this process, the file is displayed at once; otherwise initialisation starts and
 * the file is displayed from its callback.
 */
package com.caldanor.cbhycp.plugins.document;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.caldanor.igm.R;
import com.tencent.smtt.sdk.QbSdk;

public class DocumentPeviewActivity extends Activity {

	private String TAG = "FilePeviewActivity";

	SuperFileView mSuperFileView;
	private Context context;
	String filePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this;
		setContentView(R.layout.activity_file_preview);
		init();
		// X5Inited is static, so once one instance sees a successful init, later instances display
		// immediately; a failed init leaves the view empty.
		if (X5Inited) {
			mSuperFileView.show(getFilePath());
		} else {
			// 内核加载完成后再展示文件
			QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
				@Override
				public void onViewInitFinished(boolean b) {
					Log.e("print", "加载内核是否成功:" + b);
					if (b) {
						X5Inited = true;
						mSuperFileView.show(getFilePath());
					}
				}

				@Override
				public void onCoreInitFinished() {

				}
			});
		}
	}

	public void init() {
		mSuperFileView = (SuperFileView) findViewById(R.id.superFileView);
		// When the file type is unsupported, the listener shows a long toast and closes this
		// activity.
		mSuperFileView.setOnDisplayListener(new SuperFileView.OnDisplayListener() {
		    @Override
		    public void onNotSupport() {
			        Toast.makeText(DocumentPeviewActivity.this.context,"不支持此文件格式，无法预览。",Toast.LENGTH_LONG).show();
			        DocumentPeviewActivity.this.finish();
		    }
		});

		// 获取从上个页面中传进来的数据
		String path = (String) getIntent().getSerializableExtra("path");
		// An empty or missing path leaves filePath unset.
		if (!TextUtils.isEmpty(path)) {
			this.setFilePath(path);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "FileDisplayActivity-->onDestroy");
		if (mSuperFileView != null) {
			mSuperFileView.onStopDisplay();
		}
	}

	private static boolean X5Inited = false;

	public static void show(Context context, String path) {
		Intent intent = new Intent(context, DocumentPeviewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("path", path);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	private String getFilePath() {
		return filePath;
	}

}
