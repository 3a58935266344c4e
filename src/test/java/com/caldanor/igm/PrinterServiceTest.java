/*
 * Checks the exact bytes PrinterService sends to a Bluetooth printer. setUp bonds one fake device,
 * connects a BluetoothChatService to it and waits for the state the tests need. received then
 * drains what Robolectric captured on that device's RFCOMM socket. One test compares a series of
 * print calls with the expected ESC/POS stream. The other stops the chat service first and expects
 * a toast and no bytes.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import com.caldanor.cbhycp.plugins.bluetooth.printer.BluetoothChatService;
import com.caldanor.cbhycp.plugins.bluetooth.printer.PrinterService;
import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

/** PrinterService writes ESC/POS over a BluetoothChatService connected to a bonded printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {

    private IgmCoreActivity core;
    private BluetoothDevice printer;
    private BluetoothChatService chat;

    @Before
    public void setUp() {
        core = AppTest.startCore();
        BluetoothAdapter adapter = core.getSystemService(BluetoothManager.class).getAdapter();
        // A single bonded device at a fixed address, read back on the next line as printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        printer = adapter.getBondedDevices().iterator().next();
        chat = new BluetoothChatService();
        chat.connect(printer);
        // The connection is not assumed: getState is polled for up to 3000 ms until it reads 3,
        // and setUp fails otherwise.
        assertTrue(AppTest.settle(3000, () -> chat.getState() == 3));
    }

    /** What the printer has received so far on its RFCOMM socket. */
    private byte[] received() throws Exception {
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (sink.available() > 0) out.write(sink.read());
        return out.toByteArray();
    }

    @Test
    public void printsAlignedTextLineFeedAndBarcode() throws Exception {
        PrinterService ps = new PrinterService(core);
        ps.printAlignType(chat, PrinterService.ALIGN.ALIGN_CENTER);
        ps.printLineSpacing(chat, 30);
        // The text is sent GBK-encoded, which the expected stream mirrors.
        ps.printString(chat, 1, 0, 1, "合计", "GBK");
        ps.printLineFeed(chat, 1);
        ps.print1DBarcode(chat, PrinterService.TYPE.UPC_A, "01234567890", PrinterService.LOCATION.BELOW, 2, 80);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x1B, 0x61, 0x01, 0x1B, 0x33, 30});
        expected.write(new byte[]{0x1B, 0x45, 0x01, 0x1B, 0x2D, 0x00, 0x1D, 0x21, 0x11});
        expected.write("合计".getBytes("GBK"));
        expected.write(new byte[]{'\r', '\n'});
        expected.write(new byte[]{0x1D, 0x48, 0x02, 0x1D, 0x77, 0x02, 0x1D, 0x68, 80, 0x1D, 0x6B, 65, 11});
        expected.write("01234567890".getBytes("US-ASCII"));
        // The expected stream is built in the same order as the five calls, so a reordered,
        // missing or extra byte fails the comparison.
        assertArrayEquals(expected.toByteArray(), received());
    }

    @Test
    public void afterStopNothingIsSentAndTheUserIsWarned() throws Exception {
        chat.stop();
        // After stop the state reads 0.
        assertEquals(0, chat.getState());
        new PrinterService(core).printAlignType(chat, PrinterService.ALIGN.ALIGN_LEFT);
        // Instead of sending, the service warns the user with a toast.
        assertEquals("没有和设备进行连接", ShadowToast.getTextOfLatestToast());
        assertEquals(0, received().length);
    }
}
