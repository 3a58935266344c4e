package com.caldanor.cbhycp.view.webView;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.caldanor.cbhycp.utils.BaseActivity;
import com.caldanor.cbhycp.utils.Global;

import java.io.File;

/**
 * Bridges a WebView file request to a picker or capture app. Every launch uses request code 5, and
 * the result comes back through onResult.
 */
public class UploadHandler {

	private BaseActivity baseActivity;

	public UploadHandler(Context context) {
		// The context must be a BaseActivity, or this cast throws ClassCastException.
		baseActivity = (BaseActivity) context;
	}

	String getFilePath() {
		return mCameraFilePath;
	}

	boolean handled() {
		return mHandled;
	}
	
	public void onResult(int resultCode, Intent intent) {
		Uri result = null;
		if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
			// Couldn't resolve an activity, we are going to try again so skip
			// this result.
			mCaughtActivityNotFoundException = false;
			return;
		}
		if (intent != null && resultCode == Activity.RESULT_OK)
			result = intent.getData();
		// As we ask the camera to save the result of the user taking
		// a picture, the camera application does not return anything other
		// than RESULT_OK. So we need to check whether the file we expected
		// was written to disk in the in the case that we
		// did not get an intent returned but did get a RESULT_OK. If it was,
		// we assume that this result has came back from the camera.
		if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
			File cameraFile = new File(mCameraFilePath);
			if (cameraFile.exists()) {
				result = Uri.fromFile(cameraFile);
				// Broadcast to the media scanner that we have a new photo
				// so it will be added into the gallery for the user.
				baseActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
			}
		}
		// A cancelled or empty pick still calls back with null. The page is always answered,
		// except for the one cancel skipped above.
		mUploadMessage.onReceiveValue(result);
		mHandled = true;
		mCaughtActivityNotFoundException = false;
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

		String mediaSource = "filesystem";

		// Only the first callback is kept. While one is stored, later requests return at once
		// without being answered.
		if (mUploadMessage != null) {
			return;
		}

		mUploadMessage = uploadMsg;
		// Parse the accept type.
		String params[] = acceptType.split(";");
		String mimeType = params[0];

		if (capture.length() > 0) {
			mediaSource = capture;
		}


		if (capture.equals("filesystem")) {
			for (String p : params) {
				String[] keyValue = p.split("=");
				if (keyValue.length == 2) {
					// Process key=value parameters.
					if ("capture".equals(keyValue[0])) {
						mediaSource = keyValue[1];
					}
				}
			}
		}

		// Only a camera intent sets the path again. Video, audio and other paths leave it null.
		mCameraFilePath = null;

		if (mimeType.equals("image/*")) {
			if (mediaSource.equals("camera")) {
				startActivity(createCameraIntent());
				return;
			} else {
				// The chooser lists the capture app first and puts the GET_CONTENT picker in
				// EXTRA_INTENT.
				Intent camera = createCameraIntent();
				Intent i = createChooserIntent(camera);
				i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
				startActivity(i);
				return;
			}
		}
		
		//拍摄视频
		if (mimeType.equals("video/*")) {
			if (mediaSource.equals("camcorder")) {
				startActivity(createCamcorderIntent());
				return;
			} else {
				Intent camera = createCamcorderIntent();
				Intent i = createChooserIntent(camera);
				i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
				startActivity(i);
				return;
			}
		}
		
		//从记录仪中选取录音
		if (mimeType.equals("audio/*")) {
			if (mediaSource.equals("microphone")) {
				startActivity(createSoundRecorderIntent());
				return;
			} else {
				Intent sound = createSoundRecorderIntent();
				Intent i = createChooserIntent(sound);
				i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
				startActivity(i);
				return;
			}
		}

		// any other type: default chooser
		Intent i = createDefaultOpenableIntent();
		startActivity(i);
	}

	private void startActivity(Intent intent) {
		try {
			// Code 5 must match the case in IgmCoreActivity.onActivityResult that forwards to
			// onResult.
			baseActivity.startActivityForResult(intent, Global.FILE_CHOOSER_CODE);
		} catch (ActivityNotFoundException e) {
			try {// 改用默认intent
				// The flag is set before the fallback launch so that onResult skips one
				// RESULT_CANCELED.
				mCaughtActivityNotFoundException = true;
				baseActivity.startActivityForResult(createDefaultOpenableIntent(), Global.FILE_CHOOSER_CODE);
			} catch (ActivityNotFoundException e1) {
				// No installed app was able to handle the intent that
				// we sent, so just carry on with our life.
				Toast.makeText(baseActivity, "上传无效", Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

	private Intent createDefaultOpenableIntent() {
		// Create and return a chooser with the default OPENABLE
		// actions including the camera.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		// This also builds a camera intent, which sets mCameraFilePath to a new file.
		Intent chooser = createChooserIntent(createCameraIntent());
		chooser.putExtra(Intent.EXTRA_INTENT, i);
		return chooser;
	}

	private Intent createChooserIntent(Intent... intents) {
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		chooser.putExtra(Intent.EXTRA_TITLE, "选择上传文件");
		return chooser;
	}

	private Intent createOpenableIntent(String type) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(type);
		return i;
	}

	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		// The file name is the current time in milliseconds, e.g.
		// DCIM/browser-photos/<millis>.jpg. If mkdirs failed, the camera cannot write there, and
		// onResult finds no file and returns null.
		mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));

		return cameraIntent;
	}

	private Intent createCamcorderIntent() {
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	private Intent createSoundRecorderIntent() {
		return new Intent(Media.RECORD_SOUND_ACTION);
	}


	private String mCameraFilePath;
	private boolean mHandled;
	private boolean mCaughtActivityNotFoundException;
	private ValueCallback<Uri> mUploadMessage;

}
