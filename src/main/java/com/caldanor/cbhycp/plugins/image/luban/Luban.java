/*
 * Compresses each loaded image in turn on one static single-thread executor shared by every Luban,
 * so images from separate launches are also processed one at a time. The Builder collects
 * file-backed stream providers and settings. launch posts onStart for an image to the main-thread
 * handler before queueing its work, so onStart always reaches the listener before that image's
 * onSuccess or onError. compress reads the bounds, picks a power-of-two sample size, decodes again
 * and writes a new file. Any exception it throws, including one from a null target directory,
 * becomes onError.
 */
package com.caldanor.cbhycp.plugins.image.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片压缩: 小于 ignoreBy (KB) 或被 filter 排除的图片原样返回,
 * 其余按长边采样缩小后重新编码到 targetDir. 压缩在后台线程进行, 回调在主线程.
 */
public class Luban {

    // 采样后长边不超过此像素
    private static final int MAX_SIDE = 1280;
    // 重新编码的质量
    private static final int QUALITY = 75;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Handler mHandler;
    private final List<InputStreamProvider> mStreamProviders;
    private final int mLeastCompressSize;
    private final String mTargetDir;
    private final boolean focusAlpha;
    private final CompressionPredicate mCompressionPredicate;
    private final OnCompressListener mCompressListener;

    private Luban(Builder builder) {
        // Callbacks go to the main looper regardless of which thread calls launch.
        mHandler = new Handler(builder.context.getMainLooper());
        mStreamProviders = builder.mStreamProviders;
        mLeastCompressSize = builder.mLeastCompressSize;
        mTargetDir = builder.mTargetDir;
        focusAlpha = builder.focusAlpha;
        mCompressionPredicate = builder.mCompressionPredicate;
        mCompressListener = builder.mCompressListener;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    private void launch() {
        for (final InputStreamProvider provider : mStreamProviders) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Called without a null check, so setCompressListener must be used before
                    // launch.
                    mCompressListener.onStart();
                }
            });
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final File result = compress(provider);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCompressListener.onSuccess(result);
                            }
                        });
                    } catch (final Exception e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCompressListener.onError(e);
                            }
                        });
                    }
                }
            });
        }
    }

    private File compress(InputStreamProvider provider) throws IOException {
        File source = new File(provider.getPath());
        // The predicate receives the path; returning false skips compression and hands back the
        // source file unchanged.
        if (mCompressionPredicate != null && !mCompressionPredicate.apply(provider.getPath())) {
            return source;
        }
        // The threshold is in KB. With the default 100, files up to 102400 bytes come back as they
        // are. A missing file has length 0 and is also returned unchanged.
        if (source.length() <= mLeastCompressSize * 1024L) {
            return source;
        }

        // 先只读尺寸, 算出采样率
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // decode opens a fresh stream on each call, so the provider must be reopenable. This pass
        // fills only outWidth and outHeight.
        decode(provider, options);
        // Non-positive sizes mean the decoder could not read an image header.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + provider.getPath());
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // The sample size doubles until the long side fits. For a 4000 px side the loop sees 4000,
        // then 2000, then 1000 and stops at sampleSize 4. A 1280 px side keeps 1.
        while (longSide / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        // New options, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(provider, options);
        if (bitmap == null) {
            throw new IOException("decode failed: " + provider.getPath());
        }

        // focusAlpha 时保留透明通道 (PNG), 否则 JPEG
        boolean png = focusAlpha && bitmap.hasAlpha();
        File dir = new File(mTargetDir);
        dir.mkdirs();
        // The name is the current milliseconds plus a random 0-999 suffix, which keeps quick
        // successive outputs apart. The extension follows the chosen format.
        File target = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + (png ? ".png" : ".jpg"));
        FileOutputStream fos = new FileOutputStream(target);
        try {
            // QUALITY affects only JPEG output; PNG is lossless.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, QUALITY, fos);
        } finally {
            // The finally block closes the stream and frees the bitmap even when encoding throws.
            fos.close();
            bitmap.recycle();
        }
        return target;
    }

    private static Bitmap decode(InputStreamProvider provider, BitmapFactory.Options options) throws IOException {
        InputStream is = provider.open();
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
    }

    /**
     * Defaults are a 100 KB threshold, no target directory, no alpha kept, no filter and no
     * listener.
     */
    public static class Builder {
        private final Context context;
        private final List<InputStreamProvider> mStreamProviders = new ArrayList<>();
        private int mLeastCompressSize = 100;
        private String mTargetDir;
        private boolean focusAlpha;
        private CompressionPredicate mCompressionPredicate;
        private OnCompressListener mCompressListener;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * Loading the same path twice queues it twice and yields two results.
         */
        public Builder load(final String path) {
            mStreamProviders.add(new InputStreamProvider() {
                @Override
                public InputStream open() throws IOException {
                    return new FileInputStream(path);
                }

                @Override
                public String getPath() {
                    return path;
                }
            });
            return this;
        }

        /**
         * 不压缩的阈值, 单位 KB
         */
        public Builder ignoreBy(int size) {
            mLeastCompressSize = size;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            mTargetDir = targetDir;
            return this;
        }

        /**
         * 是否保留透明通道
         */
        public Builder setFocusAlpha(boolean focusAlpha) {
            this.focusAlpha = focusAlpha;
            return this;
        }

        public Builder filter(CompressionPredicate compressionPredicate) {
            mCompressionPredicate = compressionPredicate;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            mCompressListener = listener;
            return this;
        }

        public void launch() {
            new Luban(this).launch();
        }
    }
}
