/*
 * Full-screen scanning activity whose camera opens only once the activity is resumed and its
 * surface exists. onResume opens it at once if the surface is already there; otherwise
 * surfaceCreated does. Each preview frame goes to a single-thread executor for QR decoding, unless
 * a frame is already being decoded. The outcome is applied on the UI thread, which finishes the
 * activity with the decoded text. onPause releases the camera and onDestroy shuts the executor
 * down.
 */
package com.caldanor.cbhycp.utils.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 二维码扫描: 预览后置摄像头, 用 zxing 解码预览帧.
 * 扫到后返回 RESULT_OK 与 extras "result"(内容)、"callback"; 未扫到就离开则为 RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CaptureActivity";

	private SurfaceView mSurfaceView;
	private Camera mCamera;
	private int mPreviewWidth;
	private int mPreviewHeight;
	/**
	 * Records whether the surface exists, so the camera is opened by whichever of onResume and
	 * surfaceCreated comes second.
	 */
	private boolean hasSurface = false;
	/**
	 * Set in onPreviewFrame and cleared in a UI-thread runnable.
	 */
	private boolean decoding = false;// 同一时间只解码一帧, 其余帧丢弃
	private final QRCodeReader mReader = new QRCodeReader();
	private final ExecutorService mDecodeExecutor = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSurfaceView = new SurfaceView(this);
		setContentView(mSurfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = mSurfaceView.getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// 等 surface 建好再打开预览
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// While the surface still exists the callback stays registered, so surfaceDestroyed can
		// still clear hasSurface.
		if (!hasSurface) {
			mSurfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A decode already queued still runs, and its result is ignored once the activity is
		// finishing.
		mDecodeExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder holder) {
		// 找后置摄像头
		Camera.CameraInfo info = new Camera.CameraInfo();
		int cameraId = -1;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		// Without a back camera the activity finishes with no result set, so the caller sees
		// RESULT_CANCELED.
		if (cameraId < 0) {
			Log.e(TAG, "no back camera");
			finish();
			return;
		}
		mCamera = Camera.open(cameraId);
		// 预览方向随屏幕旋转
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		// The preview size is copied to fields so the decode knows the frame layout.
		Camera.Size size = parameters.getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay", e);
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is cleared before stopping, so no frame reaches onPreviewFrame after
			// release.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (decoding) {
			return;
		}
		decoding = true;
		// The size is captured now, so the background decode uses this frame's dimensions even if
		// the fields change later.
		final int width = mPreviewWidth;
		final int height = mPreviewHeight;
		mDecodeExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final String text = decode(data, width, height);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared on the UI thread whatever the outcome, so the next preview frame
						// can start a decode.
						decoding = false;
						// isFinishing prevents a second result when a later decode completes after
						// finish.
						if (text != null && !isFinishing()) {
							Intent intent = new Intent();
							intent.putExtra("result", text);
							// The caller's "callback" extra is echoed back; it is null if the
							// launching intent had none.
							intent.putExtra("callback", getIntent().getStringExtra("callback"));
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});
			}
		});
	}

	/**
	 * 预览帧为 NV21, 前 width*height 字节即亮度
	 */
	private String decode(byte[] data, int width, int height) {
		// The whole frame is the crop area, not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;// 这一帧里没有二维码
		} finally {
			// Reset in finally, so state from this frame does not carry into the next decode on
			// the shared reader.
			mReader.reset();
		}
	}
}
