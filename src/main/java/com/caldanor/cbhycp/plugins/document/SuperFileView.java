/*
 * A FrameLayout that wraps a full-size TbsReaderView and opens a local file in it. show() checks
 * that the file exists. displayFile() then makes sure a temp folder exists under
 * FileUtil.ROOT_FOLDER and asks the reader whether the file's extension can be opened. If it can,
 * the file opens with a bundle holding the file path and the temp path; if not, the registered
 * OnDisplayListener is told. The hosting activity calls onStopDisplay when it is destroyed.
 */
package com.caldanor.cbhycp.plugins.document;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.caldanor.cbhycp.utils.FileUtil;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

/**
 *
 *         文件显示类
 *
 */

public class SuperFileView extends FrameLayout implements TbsReaderView.ReaderCallback {

	private static String TAG = "SuperFileView";
	// 文件阅读器
	private TbsReaderView mTbsReaderView;
	// 文件展示监听类
	private OnDisplayListener mOnDisplayListener;
	private Context context;
	public SuperFileView(Context context) {
		this(context, null);
	}

	public SuperFileView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SuperFileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The reader is created here and sized to fill the parent, so it already exists when
		// displayFile runs; the null check there rebuilds it only if it is missing.
		mTbsReaderView = new TbsReaderView(context, this);
		addView(mTbsReaderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		this.context=context;
	}

	/**
	 * 设置文件展示监听
	 * @param listener
	 */
	public void setOnDisplayListener(OnDisplayListener listener){
		// Must be set before displayFile reaches an unsupported file, because the listener is
		// called there without a null check.
		mOnDisplayListener = listener;
	}

	private TbsReaderView getTbsReaderView(Context context) {
		return new TbsReaderView(context, this);
	}

	/**
	 * 展示文件
	 * @param file
	 */
	public void displayFile(File file) {
		//初始化缓存文件夹
		String tbsReaderTemp = FileUtil.ROOT_FOLDER + File.separator + "TbsReaderTemp";
		File bsReaderTemp = new File(tbsReaderTemp);
		if (!bsReaderTemp.exists()) {
			Log.d(TAG, "" + tbsReaderTemp);
			// mkdir creates only the last folder level; if it fails, the failure is only logged
			// and opening still goes ahead.
			boolean mkdir = bsReaderTemp.mkdir();
			if (!mkdir) {
				Log.e(TAG, "" + tbsReaderTemp + "");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putString("filePath", file.toString());
		bundle.putString("tempPath", tbsReaderTemp);
		if (mTbsReaderView == null) {
			mTbsReaderView = getTbsReaderView(context);
		}
		// The type passed is the text after the last dot, e.g. "report.docx" gives "docx".
		boolean result = mTbsReaderView.preOpen(getFileType(file.toString()), false);
		if (result) {
			mTbsReaderView.openFile(bundle);
		}else {
			mOnDisplayListener.onNotSupport();
		}
	}

	/**
	 * 根据路径获取文件类型
	 * @param filePath   文件路径
	 * @return
	 */
	private String getFileType(String filePath) {
		String fileType = "";

		if (TextUtils.isEmpty(filePath)) {
			Log.d(TAG, "filePath---->null");
			return fileType;
		}
		Log.d(TAG, "filePath:" + filePath);
		// Uses the last dot, so "a.tar.gz" gives "gz"; a path with no dot returns fileType
		// unchanged.
		int dotIndex = filePath.lastIndexOf('.');
		if (dotIndex <= -1) {
			Log.d(TAG, "");
			return fileType;
		}
		fileType = filePath.substring(dotIndex + 1);
		Log.d(TAG, "filePath.substring(dotIndex + 1)------>" + fileType);
		return fileType;
	}

	/**
	 * 展示文件
	 * @param filePath  文件路径
	 */
	public void show(String filePath) {
	       final File file = new File(filePath);
	       // A missing file is only logged: the listener is not called and the view stays blank.
	       if(!file.exists()) {
	    	  Log.e(TAG, "文件路径无效！");
	    	  Log.e(TAG, "file is not exists,filePath:"+filePath);
	    	  return; 
	       }
	     //加载文件
		displayFile(file);
	}

	@Override
	public void onCallBackAction(Integer integer, Object o, Object o1) {
		// Reader callbacks are only logged with their action code; the two object arguments are
		// ignored.
		Log.e(TAG, "****************************************************" + integer);
	}

	/**
	 * 在活动Activity销毁时，停止TbsReaderView
	 */
	public void onStopDisplay(){
		if (mTbsReaderView != null){
			mTbsReaderView.onStop();
		}
	}

	/**
	 * 文件展示监听类
	 *
	 */
	public interface OnDisplayListener {
		/**
		 * 不支持展示该文件时回调
		 */
		void onNotSupport();
	}


}
