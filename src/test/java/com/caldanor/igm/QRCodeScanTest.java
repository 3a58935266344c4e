/*
 * Follows a QR scan from the page's call through CaptureActivity and back to the page. setUp
 * registers a back camera and invokes QRCodePlugin.scan, then builds CaptureActivity from the
 * intent the plugin started. It fires surfaceCreated on the preview's holder so the activity opens
 * its camera, and reaches that camera's shadow by reflection. Tests then feed NV21 frames from
 * frame to the preview callback and pass the activity's result back to the core as the system
 * would.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.caldanor.cbhycp.utils.qrcode.CaptureActivity;
import com.caldanor.igm.support.AppTest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

/** QRCodePlugin.scan opens CaptureActivity, which decodes camera preview frames. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {

    private IgmCoreActivity core;
    private Intent scan;
    private ActivityController<CaptureActivity> controller;
    private CaptureActivity capture;
    private ShadowCamera camera;

    /** Page calls scan; the system starts CaptureActivity and its preview surface appears. */
    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera 0 faces back with orientation 90, giving the activity a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        core = AppTest.startCore();
        AppTest.invoke(core, "QRCodePlugin", "scan", "{\"callback\":\"qr1\"}");
        scan = shadowOf(core).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Built from the plugin's own intent, so its extras, including the callback name, reach
        // the activity.
        controller = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        capture = controller.get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied to an array first, so a callback that adds or removes callbacks
        // cannot disturb the loop.
        for (SurfaceHolder.Callback cb : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            cb.surfaceCreated(holder);
        }
        // mCamera is not accessible from here; reflection reaches the camera the activity opened.
        Field f = CaptureActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        camera = shadowOf((Camera) f.get(capture));
        assertTrue(camera.isPreviewing());
    }

    /** An NV21 preview frame (640x480, the camera's preview size) showing text as a QR code, or blank. */
    private static byte[] frame(String text) throws Exception {
        int w = 640, h = 480;
        // NV21 holds w*h luma bytes followed by half as many chroma bytes: 640*480*3/2 = 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // The luma plane is light grey (200) everywhere, and the chroma bytes after it are set to
        // 128, the neutral value.
        Arrays.fill(nv21, (byte) 200);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // Dark modules (20) are drawn into the luma plane, offset so the 300x300 code
                    // is centred: (640-300)/2 = 170 across and (480-300)/2 = 90 down.
                    if (qr.get(x, y)) nv21[(y + 90) * w + x + 170] = 20;
                }
            }
        }
        return nv21;
    }

    @Test
    public void scannedCodeReachesThePageCallback() throws Exception {
        camera.invokePreviewCallback(frame("https://example.test/ticket?id=42"));
        // Decoding may complete later, so the test waits up to 3000 ms for the activity to finish.
        assertTrue(AppTest.settle(3000, () -> capture.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent data = shadowOf(capture).getResultIntent();
        assertEquals("https://example.test/ticket?id=42", data.getStringExtra("result"));
        assertEquals("qr1", data.getStringExtra("callback"));

        // The core receives the result as the system would deliver it, and the page callback gets
        // the text with qr1.
        shadowOf(core).receiveResult(scan, Activity.RESULT_OK, data);
        assertTrue(AppTest.jsUrls().toString(),
                AppTest.jsUrls().toString().contains("'https://example.test/ticket?id=42','qr1'"));
    }

    @Test
    public void leavingWithoutACodeCancelsAndReleasesTheCamera() throws Exception {
        camera.invokePreviewCallback(frame(null));
        // Waits a fixed 500 ms, since the condition is never true, giving decoding time to act. A
        // blank frame must not end the scan.
        AppTest.settle(500, () -> false);
        assertFalse(capture.isFinishing());

        capture.onBackPressed();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        controller.pause();
        // Pausing the activity releases its camera.
        assertTrue(camera.isReleased());
        AppTest.clearJs();
        shadowOf(core).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // A cancelled scan never calls qr1.
        assertFalse(AppTest.jsUrls().toString().contains("qr1"));
    }
}
