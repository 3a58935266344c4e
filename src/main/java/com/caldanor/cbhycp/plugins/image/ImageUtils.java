package com.caldanor.cbhycp.plugins.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap utils
 * 
 */
public class ImageUtils {
    /**
     * Default margin in 480-wide units, passed through dp2px, so it is always 1/24 of the bitmap
     * width: 45 px on a 1080-wide bitmap.
     */
    private static final int padding_default = 20;

    /**
     * Read local image
     * 
     * @param path
     * @return
     */
    public static Bitmap readImage(String path) {
        // BitmapFactory returns null when the file is missing or cannot be decoded; callers must
        // check.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Read binary stream bitmap
     * 
     * @param inputStream
     * @return
     */
    public static Bitmap readImage(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * Matching ignores case, so "jpg", "JPG" and "jpeg" all give JPEG. Null or any unrecognised
     * name also falls back to JPEG rather than failing.
     */
    public static Bitmap.CompressFormat getCompressFormat(String format) {
        if (format == null)
            return Bitmap.CompressFormat.JPEG;
        if ("JPEG".equals(format.toUpperCase())
                || "JPG".equals(format.toUpperCase()))
            return Bitmap.CompressFormat.JPEG;
        else if ("PNG".equals(format.toUpperCase()))
            return Bitmap.CompressFormat.PNG;
        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * Write bitmap to local, default is jpg format
     * 
     * @param bitmap
     *            src bitmap
     * @param dirPath
     *            destination path
     * @param fileName
     *            file name
     * @return
     */
    public static boolean bitmap2File(Bitmap bitmap, String dirPath,
                                      String fileName) {
        return bitmap2File(bitmap, dirPath, fileName, null);
    }

    /**
     * Write bitmap to local, can point to compressed format
     * 
     * @param bitmap
     *            src
     * @param dirPath
     *            destination path
     * @param fileName
     *            filename
     * @param format
     *            compress format
     * @return
     */
    public static boolean bitmap2File(Bitmap bitmap, String dirPath,
                                      String fileName, Bitmap.CompressFormat format) {
        // The parent directory is created first so the file can be created inside it.
        File destFile = new File(dirPath);
        if (!destFile.exists()) {
            destFile.mkdirs();
        }

        // Plain string concatenation with no separator added, so dirPath must already end with
        // one; "/a/b" plus "x.jpg" gives "/a/bx.jpg".
        File file = new File(dirPath + fileName);

        return bitmap2File(bitmap, file, format);
    }

    /**
     * Write bitmap to specified file
     * 
     * @param bitmap
     * @param destFilePath
     * @param format
     *            compressed bitmap
     * @return
     */
    public static boolean bitmap2File(Bitmap bitmap, String destFilePath,
                                      Bitmap.CompressFormat format) {
        File file = new File(destFilePath);

        return bitmap2File(bitmap, file, format);
    }

    /**
     * Write bitmap to specified file
     * 
     * @param bitmap
     * @param destFile
     * @param format
     *            compressed format, if null, jpeg
     * @return
     */
    public static boolean bitmap2File(Bitmap bitmap, File destFile,
                                      Bitmap.CompressFormat format) {
        // The file is created up front so an unwritable location returns false before any encoding
        // is done.
        if (!destFile.exists()) {
            try {
                if (!destFile.createNewFile())
                    return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        if (format == null)
            format = Bitmap.CompressFormat.JPEG;

        boolean result = false;
        ByteArrayOutputStream baos = null;
        OutputStream outStream = null;
        FileOutputStream fos = null;
        try {
            baos = new ByteArrayOutputStream();
            outStream = baos;

            // The whole image is encoded into memory at quality 100 first, so the destination is
            // only replaced once encoding has produced bytes.
            bitmap.compress(format, 100, baos);

            final byte[] bytes = baos.toByteArray();
            // When encoding yields nothing, false is returned and the file is left as it was
            // created or found.
            if (bytes != null && bytes.length > 0) {
                // outStream is cleared so the finally block closes the buffered file stream, not
                // the in-memory one, if anything below throws.
                outStream = null;
                if (!destFile.exists())
                    destFile.createNewFile();
                else {
                    // The old file is removed, and FileOutputStream recreates it with only the new
                    // bytes.
                    destFile.delete();
                }

                fos = new FileOutputStream(destFile);

                outStream = new BufferedOutputStream(fos);

                outStream.write(bytes);
                // The buffered bytes reach the file when outStream is closed below; a failed
                // close turns result back to false.
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing the buffered stream flushes its contents into fos. It must stay ahead of
            // fos.close(), or the buffered bytes would be lost.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Compress image, keep size
     * 
     * @param bitmap
     * @param quality
     *            compress quality (1 - 100)
     * @return
     */
    public static Bitmap compressImageScale(Bitmap bitmap, int quality,
                                            Bitmap.CompressFormat format) {
        // Encodes and decodes again, so the result has the same pixel size but carries the quality
        // loss of the chosen format.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        ByteArrayInputStream bais = new ByteArrayInputStream(
                baos.toByteArray());
        return BitmapFactory.decodeStream(bais, null, null);
    }

    /**
     * File scaled compress
     *
     * @param srcPath
     * @param sampleSize
     * @param format     destination file format
     * @return
     */
    public static Bitmap compressImageScale(String srcPath, int sampleSize,
                                            Bitmap.CompressFormat format) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Full pixel decode, not a bounds-only probe.
        options.inJustDecodeBounds = false;
        // sampling
        options.inSampleSize = sampleSize;

        // The decoder uses inSampleSize as a power-of-two divisor, rounding down. 4 yields a
        // quarter of the width and height, and values of 1 or less decode at full size.
        return BitmapFactory.decodeFile(srcPath, options);
    }

    /**
     * Compress image size
     * 
     * @param bitmap
     * @param maxSize
     *            compress image max size (KB)
     * @param format
     * @return the image encoded at the first quality that fits maxSize, or at quality 0 when none
     *         fits (a format that ignores quality, such as PNG, stays as large as at 100)
     */
    public static byte[] compressImageSize(Bitmap bitmap, int maxSize,
                                           Bitmap.CompressFormat format) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(format, quality, baos);
        // Size is compared in whole KB by integer division, so 1535 bytes counts as 1 KB and
        // passes maxSize 1.
        while (baos.toByteArray().length / 1024 > maxSize && quality > 0) { // loop if bigger
            // than maxSize
            baos.reset();
            // Quality steps down 100, 90, 80, … and the stream is re-encoded from the original
            // bitmap each time.
            quality = quality - 10;

            bitmap.compress(format, quality, baos);
        }
        return baos.toByteArray();
    }

    /**
     * Create water mark
     * 
     * @param bitmap
     * @param watermark
     * @param x offset
     * @param y offset
     * @return
     */
    private static Bitmap createWaterMaskBitmap(Bitmap bitmap,
                                                Bitmap watermark, int x, int y) {
        // Draws onto a new ARGB_8888 bitmap of the same size, so the source bitmap is never
        // modified. A null source gives null.
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newb);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // x and y are the watermark's top-left corner in pixels. Negative or oversized offsets are
        // clipped by the canvas.
        canvas.drawBitmap(watermark, x, y, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return newb;
    }

    /**
     * add watermark to left top
     * 
     * @param src
     * @param waterMark
     * @return
     */
    public static Bitmap createWaterMaskLeftTop(Bitmap src, Bitmap waterMark) {
        return createWaterMaskLeftTop(src, waterMark, padding_default,
                padding_default);
    }

    /**
     * 在左上角添加水印
     * 
     * @param src
     * @param waterMark
     * @param paddingLeft
     * @param paddingTop
     * @return
     */
    public static Bitmap createWaterMaskLeftTop(Bitmap src, Bitmap waterMark,
                                                int paddingLeft, int paddingTop) {
        // Paddings are in 480-wide units and scale with the source width through dp2px.
        return createWaterMaskBitmap(src, waterMark, dp2px(src, paddingLeft),
                dp2px(src, paddingTop));
    }

    /**
     * 在右下角添加水印
     * 
     * @param src
     * @param waterMark
     * @return
     */
    public static Bitmap createWaterMaskRightBottom(Bitmap src, Bitmap waterMark) {
        return createWaterMaskRightBottom(src, waterMark, padding_default,
                padding_default);
    }

    /**
     * 在右下角添加水印
     * 
     * @param src
     * @param waterMark
     * @param paddingRight
     * @param paddingBottom
     * @return
     */
    public static Bitmap createWaterMaskRightBottom(Bitmap src,
                                                    Bitmap waterMark, int paddingRight, int paddingBottom) {
        // Right/bottom placement subtracts the watermark size and padding from the source size.
        // For a 1080-wide source, a 200-wide mark and padding 20, x = 1080 - 200 - 45 = 835.
        return createWaterMaskBitmap(src, waterMark, src.getWidth()
                        - waterMark.getWidth() - dp2px(src, paddingRight),
                src.getHeight() - waterMark.getHeight()
                        - dp2px(src, paddingBottom));
    }

    /**
     * 在右上角添加水印
     * 
     * @param src
     * @param waterMark
     * @return
     */
    public static Bitmap createWaterMaskRightTop(Bitmap src, Bitmap waterMark) {
        return createWaterMaskRightTop(src, waterMark, padding_default,
                padding_default);
    }

    /**
     * 在右上角添加水印
     * 
     * @param src
     * @param waterMark
     * @param paddingRight
     * @param paddingTop
     * @return
     */
    public static Bitmap createWaterMaskRightTop(Bitmap src, Bitmap waterMark,
                                                 int paddingRight, int paddingTop) {
        return createWaterMaskBitmap(src, waterMark, src.getWidth()
                - waterMark.getWidth() - dp2px(src, paddingRight),
                dp2px(src, paddingTop));
    }

    /**
     * 在左下角添加水印
     * 
     * @param src
     * @param waterMark
     * @return
     */
    public static Bitmap createWaterMaskLeftBottom(Bitmap src, Bitmap waterMark) {
        return createWaterMaskLeftBottom(src, waterMark, padding_default,
                padding_default);
    }

    /**
     * 在左下角添加水印
     * 
     * @param src
     * @param waterMark
     * @param paddingLeft
     * @param paddingBottom
     * @return
     */
    public static Bitmap createWaterMaskLeftBottom(Bitmap src,
                                                   Bitmap waterMark, int paddingLeft, int paddingBottom) {
        return createWaterMaskBitmap(src, waterMark, dp2px(src, paddingLeft),
                src.getHeight() - waterMark.getHeight()
                        - dp2px(src, paddingBottom));
    }

    /**
     * 居中位置添加水印
     * 
     * @param src
     * @param waterMark
     * @return
     */
    public static Bitmap createWaterMaskCenter(Bitmap src, Bitmap waterMark) {
        // Integer division, so an odd size difference puts the extra pixel on the right or bottom.
        return createWaterMaskBitmap(src, waterMark,
                (src.getWidth() - waterMark.getWidth()) / 2,
                (src.getHeight() - waterMark.getHeight()) / 2);
    }

    /**
     * 居左位置添加水印
     * 
     * @param src
     * @param waterMark
     * @return
     */
    public static Bitmap createWaterMaskLeft(Bitmap src, Bitmap waterMark) {
        return createWaterMaskLeft(src, waterMark, padding_default);
    }

    /**
     * 居左位置添加水印
     * 
     * @param src
     * @param waterMark
     * @param paddingLeft
     * @return
     */
    public static Bitmap createWaterMaskLeft(Bitmap src, Bitmap waterMark,
                                             int paddingLeft) {
        return createWaterMaskBitmap(src, waterMark, dp2px(src, paddingLeft),
                (src.getHeight() - waterMark.getHeight()) / 2);
    }

    /**
     * 居右位置添加水印
     * 
     * @param src
     * @param waterMark
     * @return
     */
    public static Bitmap createWaterMaskRight(Bitmap src, Bitmap waterMark) {
        return createWaterMaskRight(src, waterMark, padding_default);
    }

    /**
     * 居右位置添加水印
     * 
     * @param src
     * @param waterMark
     * @param paddingRight
     * @return
     */
    public static Bitmap createWaterMaskRight(Bitmap src, Bitmap waterMark,
                                              int paddingRight) {
        return createWaterMaskBitmap(src, waterMark, src.getWidth()
                        - waterMark.getWidth() - dp2px(src, paddingRight),
                (src.getHeight() - waterMark.getHeight()) / 2);
    }

    /**
     * 居上位置添加水印
     * 
     * @param src
     * @param waterMark
     * @return
     */
    public static Bitmap createWaterMaskTop(Bitmap src, Bitmap waterMark) {
        return createWaterMaskTop(src, waterMark, padding_default);
    }

    /**
     * 居上位置添加水印
     * 
     * @param src
     * @param waterMark
     * @param paddingTop
     * @return
     */
    public static Bitmap createWaterMaskTop(Bitmap src, Bitmap waterMark,
                                            int paddingTop) {
        return createWaterMaskBitmap(src, waterMark,
                (src.getWidth() - waterMark.getWidth()) / 2,
                dp2px(src, paddingTop));
    }

    /**
     * 居下位置添加水印
     * 
     * @param src
     * @param waterMark
     * @return
     */
    public static Bitmap createWaterMaskBottom(Bitmap src, Bitmap waterMark) {
        return createWaterMaskBottom(src, waterMark, padding_default);
    }

    /**
     * 居下位置添加水印
     * 
     * @param src
     * @param waterMark
     * @param paddingBottom
     * @return
     */
    public static Bitmap createWaterMaskBottom(Bitmap src, Bitmap waterMark,
                                               int paddingBottom) {
        return createWaterMaskBitmap(src, waterMark,
                (src.getWidth() - waterMark.getWidth()) / 2,
                src.getHeight() - waterMark.getHeight()
                        - dp2px(src, paddingBottom));

    }

    /**
     * draw text to left top corner
     * 
     * @param src
     * @param text
     * @param textSp
     * @param textColor
     * @return
     */
    public static Bitmap drawTextToLeftTop(Bitmap src, String text, int textSp,
                                           int textColor) {
        StaticLayout layout = getTextStaticLayout(src, text, textSp, textColor);
        return drawTextToBitmap(src, layout, dp2px(src, padding_default),
                dp2px(src, padding_default));
    }

    /**
     * draw text to right bottom corner
     * 
     * @param src
     * @param text
     * @param textSp
     * @param textColor
     * @return
     */
    public static Bitmap drawTextToRightBottom(Bitmap src, String text,
                                               int textSp, int textColor) {
        StaticLayout layout = getTextStaticLayout(src, text, textSp, textColor);
        // layout.getWidth() is the wrap width given to StaticLayout, not the width of the widest
        // drawn line. Right-aligned blocks are positioned by that width.
        return drawTextToBitmap(src,
                layout,
                src.getWidth() - layout.getWidth() - dp2px(src, padding_default),
                src.getHeight() - layout.getHeight()
                        - dp2px(src, padding_default));
    }

    /**
     * draw text to right top corner
     * 
     * @param src
     * @param text
     * @param textSp
     * @param textColor
     * @return
     */
    public static Bitmap drawTextToRightTop(Bitmap src, String text,
                                            int textSp, int textColor) {
        StaticLayout layout = getTextStaticLayout(src, text, textSp, textColor);
        return drawTextToBitmap(src, layout,
                src.getWidth() - layout.getWidth() - dp2px(src, padding_default),
                dp2px(src, padding_default));
    }

    /**
     * draw text to left bottom corner
     * 
     * @param src
     * @param text
     * @param textSp
     * @param textColor
     * @return
     */
    public static Bitmap drawTextToLeftBottom(Bitmap src, String text,
                                              int textSp, int textColor) {
        StaticLayout layout = getTextStaticLayout(src, text, textSp, textColor);
        return drawTextToBitmap(src, layout, dp2px(src, padding_default),
                src.getHeight() - layout.getHeight()
                        - dp2px(src, padding_default));
    }

    /**
     * draw text to center
     * 
     * @param src
     * @param text
     * @param textSp
     * @param textColor
     * @return
     */
    public static Bitmap drawTextToCenter(Bitmap src, String text, int textSp,
                                          int textColor) {
        StaticLayout layout = getTextStaticLayout(src, text, textSp, textColor);
        return drawTextToBitmap(src, layout, (src.getWidth() - layout.getWidth()) / 2,
                (src.getHeight() - layout.getHeight()) / 2);
    }

    /**
     * append text to the left center
     * 
     * @param src
     * @param text
     * @param textSp
     * @param textColor
     * @return
     */
    public static Bitmap drawTextToLeft(Bitmap src, String text, int textSp,
                                        int textColor) {
        StaticLayout layout = getTextStaticLayout(src, text, textSp, textColor);
        return drawTextToBitmap(src, layout, dp2px(src, padding_default),
                (src.getHeight() - layout.getHeight()) / 2);
    }

    /**
     * append text to the right center
     * 
     * @param src
     * @param text
     * @param textSp
     * @param textColor
     * @return
     */
    public static Bitmap drawTextToRight(Bitmap src, String text, int textSp,
                                         int textColor) {
        StaticLayout layout = getTextStaticLayout(src, text, textSp, textColor);
        return drawTextToBitmap(src, layout,
                src.getWidth() - layout.getWidth() - dp2px(src, padding_default),
                (src.getHeight() - layout.getHeight()) / 2);
    }

    /**
     * append text to top center
     * 
     * @param src
     * @param text
     * @param textSp
     * @param textColor
     * @return
     */
    public static Bitmap drawTextToTop(Bitmap src, String text, int textSp,
                                       int textColor) {
        StaticLayout layout = getTextStaticLayout(src, text, textSp, textColor);
        return drawTextToBitmap(src, layout, (src.getWidth() - layout.getWidth()) / 2,
                dp2px(src, padding_default));
    }

    /**
     * append text to bottom center
     * 
     * @param src
     * @param text
     * @param textSp
     * @param textColor
     * @return
     */
    public static Bitmap drawTextToBottom(Bitmap src, String text, int textSp,
                                          int textColor) {
        StaticLayout layout = getTextStaticLayout(src, text, textSp, textColor);
        return drawTextToBitmap(src, layout, (src.getWidth() - layout.getWidth()) / 2,
                src.getHeight() - layout.getHeight() - dp2px(src, padding_default));
    }

    /**
     * Builds the text block used by every drawTextTo* method. Text size goes through dp2px, so it
     * scales with the bitmap: textSp 24 on a 960-wide bitmap gives 48 px.
     */
    @SuppressWarnings("deprecation")
    private static StaticLayout getTextStaticLayout(Bitmap src, String text,
                                                    int textSp, int textColor) {
        // 新建立一个TextPaint， 并设置好
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(dp2px(src, textSp));
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setFilterBitmap(true);
        int textLength;
        // With line breaks, the wrap width is the widest single line, so each line fits without
        // extra wrapping.
        if (text.contains("\n")) {
            String[] texts = text.split("\n");
            textLength = 0;
            int textTempLength = 0;
            for (String s : texts) {
                textTempLength = (int) textPaint.measureText(s);
                if (textTempLength > textLength) {
                    textLength = textTempLength;
                }
            }
        } else {
            textLength = (int) textPaint.measureText(text);
            // A single line is capped at half the bitmap width, so longer text wraps onto more
            // lines instead of spanning the image.
            if (textLength > src.getWidth() / 2) {
                textLength = src.getWidth() / 2;
            }
        }
        // Either way the width never exceeds the bitmap width minus the default margin on both
        // sides. For 1080 px that is 1080 - 90 = 990.
        if (textLength > src.getWidth() - dp2px(src, padding_default) * 2) {
            textLength = src.getWidth() - dp2px(src, padding_default) * 2;
        }

        // Line spacing multiplier 1.0 with 0.5 px added per line. includePad true keeps ascenders
        // and descenders inside the layout height used for placement.
        return new StaticLayout(text, textPaint, textLength,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.5F, true);
    }

    private static Bitmap drawTextToBitmap(Bitmap src, StaticLayout layout,
                                           int x, int y) {
        // Works on a mutable copy, so the source bitmap is left unchanged. A null config falls
        // back to ARGB_8888 so the copy can be made.
        Bitmap.Config bitmapConfig = src.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        src = src.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(src);
        canvas.save();
        // The layout always draws from the canvas origin; translating moves its top-left corner to
        // (x, y).
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return src;
    }

    /**
     * Not screen density: units are relative to a 480-pixel-wide bitmap. 1080 * 20 / 480 = 45, and
     * the fraction is truncated toward zero.
     */
    public static int dp2px(Bitmap src, float dp) {
        return (int) (src.getWidth() * dp / 480.0f);
    }
}
