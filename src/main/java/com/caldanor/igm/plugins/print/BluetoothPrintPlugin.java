/*
 * Prints a snapshot of the current web page on a paired Bluetooth receipt printer and reports the
 * outcome to the page through a callback id. print sets the paper type and target size, then on
 * the UI thread reuses the last device, prints straight to a single bonded device, or shows a
 * popup list to choose one. _print captures the WebView into a bitmap, scales it to the target
 * size and hands it to a PrintExecutor. The result listener answers with the stored callbackId and
 * forgets the device on a failure code. The fields are shared by every call, so each new print
 * overwrites the previous call's settings.
 */
package com.caldanor.igm.plugins.print;

import am.util.printer.PrintDataMaker;
import am.util.printer.PrintExecutor;
import am.util.printer.PrinterWriter;
import am.util.printer.PrinterWriter58mm;
import am.util.printer.PrinterWriter80mm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.utils.AndroidUtils;
import com.caldanor.igm.R;
import com.caldanor.igm.core.PluginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙连接打印机打印
 */
@CMPlugin
public class BluetoothPrintPlugin extends CMPluginImpl {
	private static final String TAG = "PrinterPlugin";
	PopupWindow pw;
	String callbackId;
	int type;
	/**
	 * Target bitmap size in pixels for 58 mm paper; print switches it to 500x1000 when type is 80.
	 */
	int printWidth = 380;
	int printHeight = 760;
	/**
	 * Last chosen printer, kept across calls so later prints skip selection until a failure code
	 * clears it.
	 */
	BluetoothDevice device;// 设备
	MyOnPrintResultListener printResultListener;

	@SuppressWarnings("deprecation")
	@CMPluginMethod
	public void print(JSONObject jsonObject) {
		// Any type other than 80, including a missing key that getIntValue reads as 0, is forced
		// to 58.
		type = jsonObject.getIntValue("type");
		callbackId = jsonObject.getString("callbackId");
		if (type == 80) {
			printWidth = 500;
			printHeight = 1000;
		} else {
			type = 58;
			printWidth = 380;
			printHeight = 760;
		}
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With one bonded device it prints without asking; with several, a click in the
				// popup list sets device and prints.
				if (device != null) {
					_print();// 上一个选中设备
				} else {
					List<BluetoothDevice> bList = initBlueTooth();// 连接过的蓝牙设备
					// A null list means there is no Bluetooth adapter, and an empty list means
					// nothing is paired; both end with an error callback.
					if (bList == null || bList.size() == 0) {
						PluginResult result = new PluginResult(PluginResult.Status.ERROR, "未连接蓝牙打印机。", callbackId);
						sendPluginResult(result);
					} else if (bList.size() == 1) {
						device = bList.get(0);
						_print();
					} else {
						showBluetoothPop(bList);
					}
				}
			}
		});
	}

	/**
	 * 页面截屏
	 */
	private void _print() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// capturePicture records the whole page content; a zero size is reported as an
				// error, because Bitmap.createBitmap rejects a zero width or height.
				Picture picture = getWebView().capturePicture();
				int w = picture.getWidth();
				int h = picture.getHeight();
				if (w <= 0 || h <= 0) {
					sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "页面截图失败，无法打印。", callbackId));
					return;
				}
				Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bm);
				picture.draw(canvas);
				// Width and height are scaled independently, so the aspect ratio is not kept: a
				// 1080x2400 page becomes 380x760 on 58 mm paper, with factors of about 0.352 and
				// 0.317.
				float scaleWidth = (float) printWidth / w;
				float scaleHeight = (float) printHeight / h;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, false);
				// Printing runs asynchronously; the listener reads callbackId when the result
				// arrives, not when the request is made.
				PrintExecutor pe = new PrintExecutor(device, type);
				printResultListener = new MyOnPrintResultListener();
				pe.setOnPrintResultListener(printResultListener);
				pe.doPrinterRequestAsync(new TestPrintDataMaker(bitmap));
			}
		});

	}

	/**
	 * 获取已经配对过的蓝牙设备
	 */
	private List<BluetoothDevice> initBlueTooth() {
		// Stays null when there is no adapter, which print handles like an empty list.
		List<BluetoothDevice> blueToothList = null;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (null != adapter) {
			// 打开蓝牙
			if (!adapter.isEnabled()) {
				// enable() returns before the radio is on, so the thread waits one second before
				// reading the bonded set.
				adapter.enable();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Set<BluetoothDevice> devices = adapter.getBondedDevices();
			Log.d(TAG, "获取已经配对devices" + devices.size());
			blueToothList = new ArrayList<BluetoothDevice>();
			for (BluetoothDevice device : devices) {
				blueToothList.add(device);
			}
		}
		return blueToothList;
	}

	/**
	 * 查看蓝牙
	 */
	private void showBluetoothPop(List<BluetoothDevice> data) {
		// 蓝牙展列表
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_bluetooth, null);
		ListView lv_blueToothList = (ListView) contentView.findViewById(R.id.lv_bluetooth);
		lv_blueToothList.setAdapter(new MyBluetoothAdapter(data));
		lv_blueToothList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closePopupWindow();
				device = (BluetoothDevice) parent.getItemAtPosition(position);
				_print();
			}
		});
		// Dismisses any older popup first so only one list is open; its dismiss listener restores
		// the window alpha.
		closePopupWindow();
		// 设置宽高
		pw = new PopupWindow(contentView, (int) (getScreenWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);

		// A non-null background lets a touch outside the popup dismiss it.
		pw.setBackgroundDrawable(new ColorDrawable(0));
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
		// Dims the activity window to 70% while the list shows; onDismiss restores full opacity
		// whether the popup closed by a click or by an outside touch.
		params.alpha = 0.7f;
		getActivity().getWindow().setAttributes(params);
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
				params.alpha = 1f;
				getActivity().getWindow().setAttributes(params);
			}
		});
		pw.setAnimationStyle(R.style.PopAnim);
		pw.showAtLocation(contentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Adapter over the bonded-device list; getItem returns the BluetoothDevice that the click
	 * listener casts back.
	 */
	class MyBluetoothAdapter extends BaseAdapter {
		private List<BluetoothDevice> bluetoothList;

		public MyBluetoothAdapter(List<BluetoothDevice> bluetoothList) {
			this.bluetoothList = bluetoothList;
		}

		@Override
		public int getCount() {
			return bluetoothList.size();
		}

		@Override
		public Object getItem(int position) {
			return bluetoothList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bluetooth, parent, false);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The views are looked up again on every bind, even for recycled rows.
			viewHolder.item_text = (TextView) convertView.findViewById(R.id.item_text);
			viewHolder.item_text_address = (TextView) convertView.findViewById(R.id.item_text_address);
			// 写上值
			viewHolder.item_text.setText(bluetoothList.get(position).getName());
			viewHolder.item_text_address.setText(bluetoothList.get(position).getAddress());
			return convertView;
		}

		class ViewHolder {
			TextView item_text;// 文字
			TextView item_text_address;// 地址
		}
	}

	/**
	 * Clears pw only when it is showing, so a popup already closed by an outside touch stays
	 * referenced until showBluetoothPop replaces it.
	 */
	private void closePopupWindow() {
		if (pw != null && pw.isShowing()) {
			pw.dismiss();
			pw = null;
		}
	}

	/**
	 * 获取屏幕宽度
	 */
	public int getScreenWidth() {
		return AndroidUtils.getDisplayMetrics(getActivity()).widthPixels;
	}

	class MyOnPrintResultListener implements PrintExecutor.OnPrintResultListener {

		@Override
		public void onResult(int resultCode) {
			// Code 0 is success; the listed negative codes are failures that also clear device, so
			// the next print selects a printer again.
			PluginResult result = null;
			switch (resultCode) {
			case 0:
				result = new PluginResult(PluginResult.Status.OK, "打印成功", callbackId);
				sendPluginResult(result);
				break;
			// 打印失败
			case -100:
			case -6:
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
				device = null;
				result = new PluginResult(PluginResult.Status.ERROR, "打印失败，请检查设备蓝牙连接或设备兼容性。", callbackId);
				sendPluginResult(result);
				break;
			default:
				sendPluginResult(result);
			}
		}
	}

	class TestPrintDataMaker implements PrintDataMaker {
		private Bitmap bitmap;

		public TestPrintDataMaker(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public List<byte[]> getPrintData(int type) {
			ArrayList<byte[]> data = new ArrayList<byte[]>();
			try {
				PrinterWriter pw;
				// 58 selects the 58 mm writer and any other value selects the 80 mm one; both
				// receive the bitmap height first, then its width.
				if (type == 58) {
					pw = new PrinterWriter58mm(bitmap.getHeight(), bitmap.getWidth());
				} else {
					pw = new PrinterWriter80mm(bitmap.getHeight(), bitmap.getWidth());
				}
				pw.setAlignCenter();
				pw.setAlignLeft();
				// The first chunk holds only alignment commands and is sent ahead of the image
				// chunks.
				data.add(pw.getDataAndReset());

				pw.setAlignCenter();
				pw.setAlignLeft();
				List<byte[]> imageByte = pw.getImageByte(bitmap);
				// The bitmap is recycled once it has been turned into printer bytes, so a second
				// call on this maker lands in the catch and returns an empty list.
				bitmap.recycle();
				bitmap = null;
				data.addAll(imageByte);
				// Ends with a paper feed and a partial cut, then closes the writer.
				pw.feedPaperCutPartial();
				data.add(pw.getDataAndClose());
			} catch (Exception e) {
				// Any exception gives an empty list rather than partial data.
				data = new ArrayList<byte[]>();
			}
			return data;
		}
	}
}
