/*
 * Checks ImageService's compress, compressBySize and compressByScale by writing generated images
 * to app storage, calling the plugin through AppTest.invoke and inspecting the file left at the
 * same path. Every image comes from photo, whose seeded noise makes a JPEG big enough to need
 * shrinking and the same size on every run. compress answers the page asynchronously, so its tests
 * block on HttpTransferTest.waitJs for the callback before reading the file. The compressBySize
 * and compressByScale checks read the file as soon as invoke returns.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** ImageService.compress through Luban, compressBySize and the format kept. */
@RunWith(RobolectricTestRunner.class)
public class ImageServiceTest {

    private IgmCoreActivity core;

    @Before
    public void setUp() {
        // A fresh core activity per test gives the plugins a started app and a files dir to write
        // into.
        core = AppTest.startCore();
    }

    /** A photo-like (noisy) JPEG of the given size. */
    private File photo(String name, int w, int h) throws Exception {
        // Default case: a JPEG in the activity's own files dir.
        return photo(core.getFilesDir(), name, w, h, Bitmap.CompressFormat.JPEG);
    }

    private File photo(File dir, String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Seed 1 makes every pixel, and so the encoded size, identical across runs, which keeps
        // the size thresholds below stable.
        Random random = new Random(1);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = random.nextInt(256);
                // Random red and blue are noise that JPEG cannot squeeze, keeping the file large
                // (the 2000x1500 photo must exceed 100 KB). Green is (x+y)&255, a diagonal
                // gradient that wraps every 256 pixels.
                row[x] = Color.rgb(v, (x + y) & 255, 255 - v);
            }
            // The one row array is reused: each call copies w pixels into row y before the next
            // row overwrites the array.
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps JPEGs large; the PNG encoder ignores the quality value.
            bitmap.compress(format, 95, out);
        }
        return file;
    }

    @Test
    public void largePhotoIsDownsampledInPlace() throws Exception {
        File file = photo("photo.jpg", 2000, 1500);
        long before = file.length();
        // Precondition: the input must be large enough that any shrinking can be measured.
        assertTrue(before > 100 * 1024);

        AppTest.invoke(core, "ImageService", "compress",
                "{\"image\":\"" + file.getAbsolutePath() + "\",\"callback\":\"img\"}");
        // The callback's JavaScript carries the path and the callback name img, so waiting for it
        // means compression has finished before the file is read.
        HttpTransferTest.waitJs("'" + file.getAbsolutePath() + "','img'");

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Bounds only: the size is read without decoding any pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // A 2000x1500 input comes back at 1000x750, each side halved and the 4:3 shape kept.
        assertEquals(1000, bounds.outWidth);
        assertEquals(750, bounds.outHeight);
        assertTrue(file.length() < before);
        // the compressed copy was moved over the original
        assertEquals(0, new File(FileUtil.CACHE_WEB_FOLDER).list().length);
    }

    @Test
    public void smallImageAndGifComeBackUnchanged() throws Exception {
        File small = photo("small.jpg", 80, 60);
        File gif = new File(core.getFilesDir(), "anim.gif");
        // A 2000x1500 JPEG copied under a .gif name, so leaving it untouched cannot be put down to
        // its size.
        Files.copy(photo("big.jpg", 2000, 1500).toPath(), gif.toPath());
        byte[] smallBytes = Files.readAllBytes(small.toPath());
        byte[] gifBytes = Files.readAllBytes(gif.toPath());

        // Both calls go out before either wait, and each callback is matched by its own path and
        // name.
        AppTest.invoke(core, "ImageService", "compress", "{\"image\":\"" + small.getAbsolutePath() + "\",\"callback\":\"s\"}");
        AppTest.invoke(core, "ImageService", "compress", "{\"image\":\"" + gif.getAbsolutePath() + "\",\"callback\":\"g\"}");
        HttpTransferTest.waitJs("'" + small.getAbsolutePath() + "','s'");
        HttpTransferTest.waitJs("'" + gif.getAbsolutePath() + "','g'");
        // Byte-for-byte equality: the small image is not even re-encoded.
        assertArrayEquals(smallBytes, Files.readAllBytes(small.toPath()));
        assertArrayEquals(gifBytes, Files.readAllBytes(gif.toPath()));
    }

    @Test
    public void compressBySizeFitsTheSizeAndAPngStaysPng() throws Exception {
        File file = photo("size.jpg", 1200, 900);
        // Precondition: the input starts well above the 150 KB target.
        assertTrue(file.length() > 300 * 1024);
        AppTest.invoke(core, "ImageService", "compressBySize", "{\"image\":\"" + file.getAbsolutePath() + "\",\"size\":150}");
        // size is in KB and the check uses integer division. For example, 154,000 bytes gives 150
        // and passes.
        assertTrue(String.valueOf(file.length()), file.length() / 1024 <= 150);

        // a dot in a folder's name
        File dir = new File(core.getFilesDir(), "v1.2");
        dir.mkdirs();
        // The folder's dot comes before scan.png's own dot. After compressByScale with scale 2,
        // the file must still begin with the PNG signature bytes.
        File png = photo(dir, "scan.png", 200, 100, Bitmap.CompressFormat.PNG);
        AppTest.invoke(core, "ImageService", "compressByScale", "{\"image\":\"" + png.getAbsolutePath() + "\",\"scale\":2}");
        byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void compressBySizeOutOfReachWritesTheSmallestEncoding() throws Exception {
        File file = photo("stubborn.jpg", 1200, 900);
        long before = file.length();
        AppTest.invoke(core, "ImageService", "compressBySize", "{\"image\":\"" + file.getAbsolutePath() + "\",\"size\":1}");
        // A 1 KB target is out of reach, yet the file is still rewritten with the smallest
        // encoding tried: non-empty and under half its former size.
        assertTrue(String.valueOf(file.length()), file.length() > 0 && file.length() < before / 2);

        // PNG ignores the quality, so the size is never reached; the call still ends normally
        File png = photo(core.getFilesDir(), "big.png", 300, 200, Bitmap.CompressFormat.PNG);
        // The call returns the string null rather than failing, even though the target is never
        // met.
        assertEquals("null", AppTest.invoke(core, "ImageService", "compressBySize", "{\"image\":\"" + png.getAbsolutePath() + "\",\"size\":1}"));
        // The width is still 300, so size-based compression does not scale the PNG down.
        assertEquals(300, BitmapFactory.decodeFile(png.getAbsolutePath()).getWidth());
    }
}
