/*
 * Checks that BluetoothPrintPlugin.print turns the page's picture into ESC/POS bytes for a bonded
 * printer. PageWebView hands print a fixed Picture, and Printer buffers every byte written to an
 * RFCOMM socket under the device's address. Both shadows share static state with the tests, so
 * setUp clears RECEIVED and draws a fresh page before starting the activity. The tests bond one,
 * two or no devices, then read back the bytes or the callback script the page received.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.caldanor.igm.support.AppTest;
import com.caldanor.igm.support.ShadowRecordingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** BluetoothPrintPlugin.print sends the page's picture as ESC/POS to a bonded printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothPrintTest.PageWebView.class, BluetoothPrintTest.Printer.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothPrintTest {

    /** The page's rendering: Robolectric has no web renderer, so the page's picture is drawn here. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowRecordingWebView {
        /**
         * The field is static because Robolectric creates the shadow instances itself; setUp
         * assigns it before startCore, so every capture returns the same page.
         */
        static Picture page;

        @Implementation
        protected Picture capturePicture() {
            // Returning the same Picture for every call makes the page content fixed and known to
            // the byte checks.
            return page;
        }
    }

    /** A printer at the end of the RFCOMM socket: keeps what is written to it, per device address. */
    @Implements(BluetoothDevice.class)
    public static class Printer extends ShadowBluetoothDevice {
        /**
         * A concurrent map lets the test thread read it while settle waits for printing to finish.
         */
        static final Map<String, ByteArrayOutputStream> RECEIVED = new ConcurrentHashMap<>();
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // super supplies a working shadowed socket, and only its output stream is swapped
            // below.
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            final ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Each new socket replaces the buffer for its address, so RECEIVED.size() counts the
            // devices connected to.
            RECEIVED.put(device.getAddress(), received);
            // Both write overloads are overridden, so the pipe is never connected and only serves
            // as an OutputStream into the buffer.
            shadowOf(socket).setOutputStream(new PipedOutputStream() {
                @Override
                public void write(byte[] b, int off, int len) {
                    received.write(b, off, len);
                }

                @Override
                public void write(int b) {
                    received.write(b);
                }
            });
            return socket;
        }
    }

    private IgmCoreActivity core;

    @Before
    public void setUp() {
        Printer.RECEIVED.clear();
        // The page is 360 x 720 with its left 180 columns black, giving a known pattern after
        // scaling.
        Picture page = new Picture();
        Canvas canvas = page.beginRecording(360, 720);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 180, 720, black);
        page.endRecording();
        // The page must be set before startCore so the WebView shadow has a picture when print
        // asks for one.
        PageWebView.page = page;
        core = AppTest.startCore();
    }

    @Test
    public void withOnePrinterThePagePrintsAsAnEscPosRasterImage() {
        bond("00:11:22:33:44:55");
        AppTest.invoke(core, "BluetoothPrintPlugin", "print", "{callbackId:'p',type:58}");
        // Printing finishes asynchronously; settle polls for up to 5000 ms until the success
        // callback script appears.
        assertTrue(AppTest.settle(5000, () -> AppTest.jsUrls().contains(
                "javascript:igm.callbackFromNative('p',true,1,['打印成功'],false);")));

        byte[] sent = Printer.RECEIVED.get("00:11:22:33:44:55").toByteArray();
        // init, centre then left
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x61, 0}, Arrays.copyOf(sent, 8));
        // GS v 0: 58 mm gets the page at 380 x 760 dots, 48 bytes a row
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 48, 0, (byte) (760 & 0xFF), (byte) (760 >> 8)},
                Arrays.copyOfRange(sent, 8, 16));
        // the page's left half is black: 190 of the 380 dots of each row
        byte[] row = new byte[48];
        // Scaled to 380 dots, the black half is 190 dots: 23 full bytes cover 184 dots, and 6 more
        // set the top bits of byte 23 (0xFC). The other 24 bytes stay 0.
        Arrays.fill(row, 0, 23, (byte) 0xFF);
        row[23] = (byte) 0xFC;
        // The first raster row starts at offset 16, after 8 bytes of init and alignment and the
        // 8-byte GS v 0 header.
        assertArrayEquals(row, Arrays.copyOfRange(sent, 16, 16 + 48));
        // feed and partial cut at the end
        assertArrayEquals(new byte[]{0x1D, 0x56, 0x42, 0}, Arrays.copyOfRange(sent, sent.length - 4, sent.length));
        // The total is 8 + 8 + 48 * 760 + 6 + 4 = 36506 bytes. Six more bytes sit between the
        // raster and the 4-byte cut.
        assertEquals(8 + 8 + 48 * 760 + 6 + 4, sent.length);
    }

    @Test
    public void withSeveralPrintersTheUserChoosesOneFromThePopup() {
        bond("00:11:22:33:44:55", "66:77:88:99:AA:BB");
        AppTest.invoke(core, "BluetoothPrintPlugin", "print", "{callbackId:'p',type:80}");
        // With more than one bonded device, print shows a popup instead of sending, and the
        // application shadow records it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView printers = (ListView) popup.getContentView().findViewById(R.id.lv_bluetooth);
        assertEquals(2, printers.getCount());

        // bond adds addresses in order through a LinkedHashSet, so list position 1 is the second
        // address.
        printers.performItemClick(null, 1, 1);
        assertTrue(AppTest.settle(5000, () -> AppTest.jsUrls().contains(
                "javascript:igm.callbackFromNative('p',true,1,['打印成功'],false);")));
        // Only the chosen printer had a socket opened.
        assertEquals(1, Printer.RECEIVED.size());
        // Width 360 scales to 500 dots, and 500 / 8 = 62.5, rounded up to 63 bytes a row. Height
        // 720 scales by the same 500/360 to 1000 rows.
        byte[] sent = Printer.RECEIVED.get("66:77:88:99:AA:BB").toByteArray();
        // 80 mm: 500 x 1000 dots, 63 bytes a row
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 63, 0, (byte) (1000 & 0xFF), (byte) (1000 >> 8)},
                Arrays.copyOfRange(sent, 8, 16));
    }

    @Test
    public void withNoBondedPrinterThePageIsTold() {
        bond();
        AppTest.invoke(core, "BluetoothPrintPlugin", "print", "{callbackId:'p'}");
        // No settle is used here: the failure callback, with code 10, is already there when invoke
        // returns.
        assertTrue(AppTest.jsUrls().contains("javascript:igm.callbackFromNative('p',false,10,['未连接蓝牙打印机。'],false);"));
    }

    // This replaces the adapter's whole bonded set, so calling it with no addresses leaves no
    // bonded printer.
    private static void bond(String... addresses) {
        LinkedHashSet<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String address : addresses) {
            devices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }
}
