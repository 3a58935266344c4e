// Stand-in for am.util.printer.PrintExecutor (AMPrinter library): sends a PrintDataMaker's ESC/POS bytes to a
// Bluetooth printer over an RFCOMM (SPP) socket on a background thread; the listener hears 0 on success and a
// negative code on failure, on the main thread.
package am.util.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

public class PrintExecutor {

    private static final String TAG = "PrintExecutor";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int RESULT_SUCCESS = 0;
    /** 连接打印机失败 */
    public static final int ERROR_CONNECT = -1;
    /** 没有要打印的数据 */
    public static final int ERROR_NO_DATA = -2;
    /** 写入打印机失败 */
    public static final int ERROR_WRITE = -3;

    public interface OnPrintResultListener {
        void onResult(int resultCode);
    }

    private final BluetoothDevice device;
    private final int type;
    private OnPrintResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PrintExecutor(BluetoothDevice device, int type) {
        this.device = device;
        this.type = type;
    }

    public void setOnPrintResultListener(OnPrintResultListener listener) {
        this.listener = listener;
    }

    public void doPrinterRequestAsync(final PrintDataMaker maker) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int code = print(maker);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResult(code);
                        }
                    }
                });
            }
        }).start();
    }

    private int print(PrintDataMaker maker) {
        List<byte[]> data = maker.getPrintData(type);
        if (data == null || data.isEmpty()) {
            return ERROR_NO_DATA;
        }
        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        } catch (Exception e) {
            Log.e(TAG, "连接打印机失败", e);
            return ERROR_CONNECT;
        }
        try {
            OutputStream out = socket.getOutputStream();
            for (byte[] bytes : data) {
                out.write(bytes);
            }
            out.flush();
            return RESULT_SUCCESS;
        } catch (Exception e) {
            Log.e(TAG, "写入打印机失败", e);
            return ERROR_WRITE;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                Log.e(TAG, "关闭连接失败", e);
            }
        }
    }
}
