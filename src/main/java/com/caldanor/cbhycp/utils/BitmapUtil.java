/*
 * Static helpers for Android bitmaps: compressing an image file in place, tiling several bitmaps
 * into one, writing a bitmap to a JPEG file directly or on a background thread, shrinking and
 * rescaling bitmaps, overlaying a signature or a text watermark, and rendering a view to a bitmap.
 * The methods share no state except the lazily created BitmapUtil instance, which exists so the
 * inner Bitmap2FileThread class can be created from a static method.
 */
package com.caldanor.cbhycp.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Process;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class BitmapUtil {

    /**
     * 压缩图像
     *
     * @param imageFileName
     *            需要压缩的图片
     * @return
     */
    public static boolean compressImage(String imageFileName,
                                        String saveImagePath) {
        File f = new File(saveImagePath, imageFileName);
        if (f.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and half height before re-encoding, so each call also halves
            // the image dimensions.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeFile(saveImagePath
                    + File.separator + imageFileName, options);
            // 不是可解码的图片时不压缩
            if (bitmap == null) {
                return false;
            }
            // Writes to a uniquely named temporary file first, so the original is only deleted
            // after the compressed copy has been written.
            File tempfile = new File(saveImagePath, MyUtil.getUuid() + ".jpeg");
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(tempfile));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                bitmap.recycle();
                System.gc();
                bos.flush();
                bos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return false;
            }
            f.delete();
            // Returns whether the temporary file could be renamed to the original name; the
            // original was deleted just before.
            return tempfile.renameTo(new File(saveImagePath, imageFileName));
        }
        return false;
    }

    /**
     * 图片拼接，用于数据合并
     *
     * @param bitmaps
     * @return
     */
    public static Bitmap spliceBitmapForSquare(List<Bitmap> bitmaps) {
        if (bitmaps == null) {
            return null;
        }
        if (bitmaps.get(0) == null) {
            return null;
        }

        // Lays the bitmaps out on a square grid with side ceil(sqrt(count)), each cell sized like
        // the first bitmap. For 5 bitmaps number is 3, so the canvas is 3x3 cells, bitmap i goes
        // to row i/3 and column i%3, and the unused cells stay white.
        int number = (int) Math.ceil(Math.sqrt(bitmaps.size()));// 获取行数
        int bitmap_W = bitmaps.get(0).getWidth();// 获取位图的宽
        int bitmap_H = bitmaps.get(0).getHeight();// 获取位图的高

        Bitmap bigbitmap = Bitmap.createBitmap(bitmap_W * number, bitmap_H
                * number, Config.ARGB_8888);
        Canvas cv = new Canvas(bigbitmap);
        cv.drawColor(Color.WHITE);
        for (int i = 0; i < bitmaps.size(); i++) {
            int row = (int) Math.floor(i / number);
            int cols = i % number;

            cv.drawBitmap(bitmaps.get(i), cols * bitmap_W, row * bitmap_H, null);
        }
        return bigbitmap;
    }

	/*
     * 图片拼接，用于数据合并
	 */

    public static Bitmap spliceBitmapForRectangle(List<Bitmap> bitmaps) {
        // Places the bitmaps side by side in one row, each in a slot as wide as the first bitmap,
        // on a white canvas that is that width times the count and as high as the first bitmap;
        // wider or taller ones are cut off by the canvas edge or drawn over by the next one.
        int bitmap_W = bitmaps.get(0).getWidth();// 获取位图的宽
        int bitmap_H = bitmaps.get(0).getHeight();// 获取位图的高

        // 创建一个水平的位图
        Bitmap bigbitmap = Bitmap.createBitmap(bitmap_W * bitmaps.size(),
                bitmap_H, Config.ARGB_8888);
        Canvas cv = new Canvas(bigbitmap);
        cv.drawColor(Color.WHITE);
        for (int i = 0; i < bitmaps.size(); i++) {
            cv.drawBitmap(bitmaps.get(i), bitmap_W * i, 0, null);

        }
        return bigbitmap;
    }

    /**
     * Exists because Bitmap2FileThread is an inner, non-static class and needs an enclosing
     * BitmapUtil to be created.
     */
    private static BitmapUtil bitmapUtil = null;

    private static BitmapUtil getBitmapUtil() {
        if (bitmapUtil == null) {
            bitmapUtil = new BitmapUtil();
        }
        return bitmapUtil;
    }

    public class Bitmap2FileThread extends Thread {
        Bitmap bm;
        String path, name;

        public Bitmap2FileThread(Bitmap bm, String path, String imageFileName) {
            this.bm = bm;
            this.path = path;
            this.name = imageFileName;
        }

        public void run() {
            // Background priority lets the JPEG encode and file write compete less with the UI
            // thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            bitmap2File(bm, path, name);
        }
    }

    public static void bitmap2FileByThread(Bitmap bitmap, String path,
                                           String name) {
        // Returns at once; the caller gets no result or completion signal from the write.
        getBitmapUtil().new Bitmap2FileThread(bitmap, path, name).start();
    }

    public static boolean bitmap2File(Bitmap bitmap, String path,
                                      String imageFileName) {
        boolean isSuccess = false;
        File dirMyApp = new File(path);
        if (!dirMyApp.exists()) {
            dirMyApp.mkdirs();
        }

        // The name is appended to path with no separator, so path must end with one, e.g.
        // "/sdcard/app/" + "a.jpg".
        File photoFile = new File(path + imageFileName);

        BufferedOutputStream bos = null;
        ByteArrayOutputStream baos = null;
        FileOutputStream fos = null;

        try {
            baos = new ByteArrayOutputStream();

            // Encodes the whole bitmap into memory first at quality 100, so the target file is
            // only touched when encoding produced bytes.
            bitmap.compress(CompressFormat.JPEG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            if (null != byteArray && byteArray.length > 0) {
                // An existing file is deleted and then recreated by the FileOutputStream below, so
                // old content is replaced rather than appended to.
                if (!photoFile.exists()) {
                    photoFile.createNewFile();
                } else {
                    photoFile.delete();
                }
                fos = new FileOutputStream(photoFile);
                bos = new BufferedOutputStream(fos);
                bos.write(byteArray);
                isSuccess = true;

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != baos) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // bos is closed before fos so its buffered bytes are flushed into the file while fos
            // is still open.
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return isSuccess;
    }

    /**
     * 压缩图片
     *
     * @param source
     *            ：原图
     * @param quality
     *            ：压缩质量
     * @return
     */
    public static Bitmap compressBitmap(Bitmap source, int quality) {
        ByteArrayInputStream isBm;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, quality, os);
        int len = os.toByteArray().length / 1024;
        // Re-encodes at falling quality until the JPEG is at most 50 KB or quality drops below
        // zero. Example: if quality 80 gives 120 KB, the loop tries 80, 70, 60 and so on, and
        // stops after the first pass that yields 50 KB or less.
        while (len > 50 && quality >= 0) {
            os.reset();
            source.compress(Bitmap.CompressFormat.JPEG, quality, os);
            len = os.toByteArray().length / 1024;
            quality -= 10;
        }
        isBm = new ByteArrayInputStream(os.toByteArray());

        // 根据inSampleSize缩放图片
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // This first pass reads only the dimensions of the compressed data, so no pixels are
        // allocated before the sample size is chosen.
        ops.inJustDecodeBounds = true;
        Bitmap bp = BitmapFactory.decodeStream(isBm, null, ops); // 不解码图片，只输出边界
        ops.inJustDecodeBounds = false;

        int w = ops.outWidth;
        int h = ops.outHeight;

        int size = 1;
        float sWidth = 240f;
        float sHeight = 400f;

        // The sample size is the integer ratio of the longer side to 240 for landscape or 400 for
        // portrait. Example: 1000x600 gives 1000/240 = 4, so it decodes at 250x150. A square image
        // matches neither branch and keeps size 1.
        if (w > h && w > sWidth) {
            size = (int) (ops.outWidth / sWidth);
        } else if (w < h && h > sHeight) {
            size = (int) (ops.outHeight / sHeight);
        }

        if (size <= 0) {
            size = 1;
        }

        ops.inSampleSize = size;
        // A new stream is needed because isBm was consumed by the bounds-only decode.
        bp = BitmapFactory.decodeStream(
                new ByteArrayInputStream(os.toByteArray()), null, ops);

        return bp;
    }

    /**
     * 原始图片和签名图片合并生成新的图片
     *
     * @param oldBitmap
     * @param newBitmap
     * @return
     */
    public static Bitmap createNewBitmap(Bitmap oldBitmap, Bitmap newBitmap,
                                         int right, int bottom) {
        if (oldBitmap == null) {
            return null;
        }
        // The output has the size of oldBitmap; newBitmap is drawn so its bottom-right corner sits
        // right pixels from the right edge and bottom pixels from the bottom. Example: an 800x600
        // base with a 200x100 signature and right = bottom = 10 puts it at (590, 490).
        int oldWidth = oldBitmap.getWidth();
        int oldHeight = oldBitmap.getHeight();
        // 创建一个新的和SRC长度宽度一样的位图
        Bitmap newb = Bitmap.createBitmap(oldWidth, oldHeight,
                Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newb);
        // 在 0，0坐标开始画入src
        cv.drawBitmap(oldBitmap, 0, 0, null);
        // 在指定位置开始画入newBitmap
        cv.drawBitmap(newBitmap, oldWidth - newBitmap.getWidth() - right,
                oldHeight - newBitmap.getHeight() - bottom, null);
        // 保存
        cv.save(Canvas.ALL_SAVE_FLAG);
        // 存储完成
        cv.restore();
        return newb;
    }

    /**
     * 通过view获取Bitmap
     *
     * @param view
     * @return
     */
    public static Bitmap getBitmapByView(View view, int width, int height) {
        // EXACTLY specs make the view measure and lay out at the given width and height regardless
        // of its own layout params, and the drawing cache is then built from that layout.
        view.setDrawingCacheEnabled(true);
        // 按指定的宽高测量并布局view
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height,
                View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.buildDrawingCache();// 设置缓存
        return view.getDrawingCache();
    }

    /**
     * 压缩图片
     */
    public static Bitmap compressImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Unlike compressBitmap this is a single pass at fixed quality 50 with no size target or
        // downsampling, so the result keeps the original dimensions.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(baos
                .toByteArray()), null, null);
    }

    // 下面分别是缩小到1/2和放大x2的代码
    public static Bitmap ResizeBitmap1(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f); // 长和宽放大缩小的比例
        // The 0.5 scale matrix with filtering halves each side, e.g. 400x300 becomes 200x150.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,
                true);
        return resizedBitmap;
    }

    public static Bitmap ResizeBitmap2(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // Doubles each side, so memory grows fourfold: 400x300 becomes 800x600.
        matrix.postScale(2f, 2f);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,
                true);
        return resizedBitmap;
    }

    /**
     * 给图片添加文字水印
     *
     * @param bitmap
     * @param text
     * @param x
     * @param y
     * @return
     */
    public static Bitmap watermarkBitmap(Bitmap bitmap, String text, int x,
                                         int y) {
        if (bitmap == null) {
            return null;
        }
        if (text == null || text.length() == 0) {
            // Null or empty text returns the input bitmap itself, not a new one.
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap newbitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Typeface typeface = Typeface.create("宋体", Typeface.BOLD);
        TextPaint paint = new TextPaint();
        paint.setColor(Color.RED);
        paint.setTypeface(typeface);
        paint.setTextSize(30);

        // The text wraps at the bitmap width w, so long text breaks into several lines instead of
        // running off the right edge.
        StaticLayout layout = new StaticLayout(text, paint, w,
                Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        // y is measured up from the bottom: the top of the first line is placed at h - y, e.g. y =
        // 100 on a 600-pixel-high image starts the text at 500, and lines below the bottom edge
        // are cut off.
        canvas.translate(x, h - y);
        layout.draw(canvas);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return newbitmap;
    }
}
