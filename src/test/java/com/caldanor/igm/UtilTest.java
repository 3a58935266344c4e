/*
 * Independent checks on the cbhycp utility classes, each test arranging its own input. It covers
 * MyUtil's id generators, FileUtil.getByte, UtilImg's drawing helpers, BitmapUtil's resizing and
 * compression, DateUtils' week dates and the MyApplicationExit activity list. The image tests that
 * need real pixel work and real JPEG sizes run with Robolectric's native graphics. The week test
 * changes the process-wide default time zone and restores it in a finally block.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.caldanor.cbhycp.utils.BitmapUtil;
import com.caldanor.cbhycp.utils.DateUtils;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.MyApplicationExit;
import com.caldanor.cbhycp.utils.MyUtil;
import com.caldanor.cbhycp.utils.UtilImg;
import com.caldanor.igm.support.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The UUID generators behind MyUtil's ids; FileUtil's reading; image helpers, week dates, the exit list. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void uuidsAreHexOfTheAskedLength() {
        String a = MyUtil.getUuid();
        assertTrue(a, a.matches("[0-9a-f]{32}"));
        // Two calls give different values, so the result is not fixed.
        assertNotEquals(a, MyUtil.getUuid());
        String shorter = MyUtil.getUuidBylength(20);
        assertTrue(shorter, shorter.matches("[0-9a-f]{20}"));
        // A 40-digit result cannot be cut from one 32-digit UUID, so lengths above 32 are built up
        // whole.
        String longer = MyUtil.getUuidBylength(40);
        assertTrue(longer, longer.matches("[0-9a-f]{40}"));
    }

    @Test
    public void getByteGivesTheBytesOfTheFile() throws Exception {
        byte[] bytes = new byte[1500];
        // The seeded Random gives the same 1500 bytes on every run.
        new Random(3).nextBytes(bytes);
        File file = File.createTempFile("bytes", ".bin");
        Files.write(file.toPath(), bytes);
        assertArrayEquals(bytes, FileUtil.getByte(file.getPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageHelpersLeaveTheCanvasAsFound() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        new UtilImg().cuteImage(canvas, new Paint(), Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), 0, 0, 10, 10, 1, 1);
        // The clip is back to the full 40 by 40 bitmap after cuteImage, so any clip it sets is
        // undone.
        assertEquals(new Rect(0, 0, 40, 40), canvas.getClipBounds());
        new UtilImg().drawText("签名", canvas, new Paint(), 5, 20, Color.BLACK, Color.WHITE);
        // A save count of 1, the canvas's starting level, means every save inside drawText was
        // matched by a restore.
        assertEquals(1, canvas.getSaveCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG sizes
    public void noisyBitmapIsCompressedAsFarAsItGoes() {
        // noise stays above 50 KB as a JPEG even at the lowest quality
        int[] noise = new int[1200 * 1200];
        Random random = new Random(5);
        for (int i = 0; i < noise.length; i++) {
            // Setting the top byte makes every pixel opaque; the random colours are what keep the
            // JPEG large.
            noise[i] = random.nextInt() | 0xff000000;
        }
        Bitmap big = Bitmap.createBitmap(noise, 1200, 1200, Bitmap.Config.ARGB_8888);
        // Only a non-null result is required: the call must still return a bitmap when no quality
        // gets the noise under the size limit.
        assertTrue(BitmapUtil.compressBitmap(big, 25) != null);
    }

    @Test
    public void bitmapIsHalvedAndOnlyPicturesAreCompressed() throws Exception {
        // Halving 120 wide gives 60.
        assertEquals(60, BitmapUtil.ResizeBitmap1(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)).getWidth());

        // With invalid data rejected, the text decodes to no bitmap, and compressImage must report
        // that as false.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // text does not decode, as on a device
        File folder = Files.createTempDirectory("img").toFile();
        Files.write(new File(folder, "note.jpg").toPath(), "not a picture".getBytes());
        assertFalse(BitmapUtil.compressImage("note.jpg", folder.getPath()));
        // The folder still lists only the original name, so no other file is written beside it.
        assertArrayEquals(new String[]{"note.jpg"}, folder.list());
    }

    @Test
    public void weekOfASundayStartsTheMondayBefore() {
        // a zone whose offset puts local noon on the latest Sunday
        LocalDate sunday = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        // offset is the distance from now to that Sunday's noon in UTC. Used as the default zone's
        // raw offset, it makes the local clock read about noon that Sunday. It lies between about
        // -7 days and +12 hours, at most about 604,800,000 ms either way, so it fits in an int.
        long offset = sunday.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Sunday"));
        try {
            // Sunday counts as the last day of its week, so its Monday is six days back, not one
            // day ahead.
            assertEquals(sunday.minusDays(6).toString(), DateUtils.getMondayOFWeek());
            assertEquals(sunday.toString(), DateUtils.getCurrentWeekday());
        } finally {
            // Restored so the zone does not leak into other tests in the same process.
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void destroyedCoreScreenLeavesTheExitList() {
        AppTest.setUpDevice();
        ActivityController<IgmCoreActivity> controller = Robolectric.buildActivity(IgmCoreActivity.class).setup();
        // setup() alone adds the activity, so it joins the list during its start-up callbacks.
        assertTrue(MyApplicationExit.getInstance().getActivityList().contains(controller.get()));
        controller.pause().stop().destroy();
        // Destroying the activity takes it out, so the list does not keep finished screens.
        assertFalse(MyApplicationExit.getInstance().getActivityList().contains(controller.get()));
    }
}
