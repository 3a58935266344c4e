/*
 * Keeps at most one RFCOMM link to a serial-port Bluetooth device. connect drops any current link
 * and opens a new one on a background thread, and write pushes raw bytes over the open stream. The
 * state code, pending thread, socket and stream are all guarded by the service's monitor. The
 * connecting thread publishes its socket only if it is still the current pending thread, so a stop
 * or a newer connect issued during a blocking connect wins.
 */
package com.caldanor.cbhycp.plugins.bluetooth.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 与蓝牙打印机的连接 (RFCOMM 串口), PrinterService 通过 write 发送 ESC/POS 指令
 */
public class BluetoothChatService {

	private static final String TAG = "BluetoothChatService";
	// 串口服务 (SPP) 的 UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 连接状态
	private static final int STATE_NONE = 0;       // 未连接
	private static final int STATE_CONNECTING = 2; // 正在连接
	private static final int STATE_CONNECTED = 3;  // 已连接

	private int mState = STATE_NONE;
	private ConnectThread mConnectThread;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;

	public synchronized int getState() {
		return mState;
	}

	/**
	 * 在后台线程中连接设备, 成功后状态为 STATE_CONNECTED
	 */
	public synchronized void connect(BluetoothDevice device) {
		// Stopping first cancels any pending attempt and closes an open socket, so each connect
		// starts from STATE_NONE.
		stop();
		mConnectThread = new ConnectThread(device);
		mState = STATE_CONNECTING;
		mConnectThread.start();
	}

	/**
	 * 断开连接
	 */
	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		closeSocket();
		mState = STATE_NONE;
	}

	/**
	 * 向已连接的设备写数据, 写失败即视为连接断开
	 */
	public void write(byte[] out) {
		OutputStream os;
		synchronized (this) {
			// Data sent while not connected, including during a pending connect, is dropped with
			// no error reported.
			if (mState != STATE_CONNECTED) return;
			os = mOutStream;
		}
		// Writing outside the lock keeps a slow or blocked write from holding up connect or stop.
		try {
			os.write(out);
			os.flush();
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
			synchronized (this) {
				closeSocket();
				mState = STATE_NONE;
			}
		}
	}

	private void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
			mSocket = null;
			mOutStream = null;
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		/**
		 * volatile because cancel is called from another thread, via stop, to abort the blocking
		 * connect by closing this socket.
		 */
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			try {
				mmSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// 阻塞直到连接成功或失败
				mmSocket.connect();
				OutputStream os = mmSocket.getOutputStream();
				synchronized (BluetoothChatService.this) {
					if (mConnectThread != this) {
						// 连接期间已被 stop
						mmSocket.close();
						return;
					}
					mConnectThread = null;
					mSocket = mmSocket;
					mOutStream = os;
					mState = STATE_CONNECTED;
				}
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				// Closes the half-open socket. The state is reset only if this thread is still the
				// current attempt, so a failure caused by stop leaves a newer attempt untouched.
				cancel();
				synchronized (BluetoothChatService.this) {
					if (mConnectThread == this) {
						mConnectThread = null;
						mState = STATE_NONE;
					}
				}
			}
		}

		void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
