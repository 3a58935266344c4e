/*
 * Plugin methods that rewrite an image file in place. They offer quality compression through
 * Luban, sampling or target-size compression, and text or image watermarks placed at one of the
 * ImageConstant.Location codes. Each method takes the source path from "image", works on a decoded
 * Bitmap or a compressed copy, and writes the result back to that same path. formatOf picks the
 * output format from the file extension. Only compress reports through commAsyncCallback; the
 * others log or return silently when the source cannot be read.
 */
package com.caldanor.cbhycp.plugins.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.plugins.image.luban.CompressionPredicate;
import com.caldanor.cbhycp.plugins.image.luban.Luban;
import com.caldanor.cbhycp.plugins.image.luban.OnCompressListener;
import com.caldanor.cbhycp.utils.FileUtil;

import java.io.File;
import java.io.IOException;

@CMPlugin
public class ImageService extends CMPluginImpl {


    private final static String TAG = "ImageService";

    /**
     * 图片压缩（质量压缩）
     *
     * @param jsonObject
     */
    @CMPluginMethod
    public void compress(JSONObject jsonObject) {
        // Both are final because the anonymous listener captures them and reads them when
        // compression finishes.
        final String imageSrc = jsonObject.getString("image");
        final String callback = jsonObject.getString("callback");
        // Output goes to the web cache folder first; onSuccess moves it back over the source.
        Luban.with(getContext()).load(imageSrc).ignoreBy(100).setTargetDir(FileUtil.CACHE_WEB_FOLDER).setFocusAlpha(false).filter(new CompressionPredicate() {
            /**
             * 如果此方法中返回的是true,那么这张图片会按照你在前面配置的参数进行压缩.
             * 如果返回false,那么这张图片不会被压缩
             */
            @Override
            public boolean apply(String path) {
                // Empty paths and .gif files, matched case-insensitively, are left uncompressed.
                return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
            }
        }).setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
                // 压缩开始前调用
            }

            @Override
            public void onSuccess(File file) {
                Log.i(TAG, file.getAbsolutePath());
                // If the returned file is the source itself, nothing is moved; otherwise the
                // compressed copy replaces the original, so the callback carries the original
                // path.
                if (!imageSrc.equals(file.getAbsolutePath())) {
                    FileUtil.movefile(file, new File(imageSrc));
                }
                commAsyncCallback(imageSrc, callback);
            }

            @Override
            public void onError(Throwable e) {
                // 当压缩过程出现问题时调用，失败则放空串
                commAsyncCallback("", callback);
            }
        }).launch();    //启动压缩
    }


    /**
     * 图片压缩（尺寸压缩）
     *
     * @param jsonObject
     */
    @CMPluginMethod
    public void compressByScale(JSONObject jsonObject) {
        String imageSrc = jsonObject.getString("image");
        // getIntValue yields 0 when "scale" is absent; the value goes unchanged to ImageUtils as
        // the sample size.
        int sampleSize = jsonObject.getIntValue("scale");
        File saveFile = new File(imageSrc);
        Bitmap bitmap;
        // A missing file is only logged; this method sends no callback in any case.
        if (!saveFile.exists()) {
            Log.e(TAG, "文件imageSrc:" + imageSrc + "不存在！");
            return;
        } else {
            Bitmap.CompressFormat format = formatOf(imageSrc);
            bitmap = ImageUtils.compressImageScale(imageSrc, sampleSize, format);
            // The scaled bitmap overwrites the source file in the format its extension names.
            ImageUtils.bitmap2File(bitmap, imageSrc, format);
        }
    }

    /**
     * 图片压缩（指定大小）
     *
     * @param jsonObject
     */
    @CMPluginMethod
    public void compressBySize(JSONObject jsonObject) throws IOException {
        String imageSrc = jsonObject.getString("image");
        // The target size is 0 when "size" is absent; it goes to compressImageSize along with the
        // extension's format.
        int size = jsonObject.getIntValue("size");
        Bitmap bitmap = ImageUtils.readImage(imageSrc);
        if (bitmap == null) {
            Log.e(TAG, "文件imageSrc:" + imageSrc + "不存在！");
            return;
        } else {
            Bitmap.CompressFormat format = formatOf(imageSrc);
            byte[] bytes = ImageUtils.compressImageSize(bitmap, size, format);
            // 写入按所需大小找到的质量编码后的数据
            File file = new File(imageSrc);
            file.delete();
            FileUtil.writeFile(file, bytes, 0, bytes.length);
        }
    }

    /**
     * 按文件名最后一个点之后的扩展名取压缩格式
     */
    private static Bitmap.CompressFormat formatOf(String imageSrc) {
        String name = new File(imageSrc).getName();
        // With no dot, lastIndexOf gives -1 and the whole name is used; for "a.b.PNG" only "PNG",
        // after the last dot, reaches getCompressFormat.
        return ImageUtils.getCompressFormat(name.substring(name.lastIndexOf('.') + 1));
    }

    /**
     * 图片水印（文字）
     *
     * @param jsonObject
     */
    @CMPluginMethod
    public void watermarkText(JSONObject jsonObject) {
        String imageSrc = jsonObject.getString("image");//图片路径地址
        String text = jsonObject.getString("text");//水印文字
        String position;
        // An absent or empty position falls back to "RB", so the switch below never sees null.
        if (TextUtils.isEmpty(jsonObject.getString("position"))) {
            position = ImageConstant.Location.RB.getValue();  //水印位置 默认为右下角
        } else {
            position = jsonObject.getString("position");
        }
        int size = 20; //字号
        // size stays 20 only when "size" is absent or empty.
        if (!TextUtils.isEmpty(jsonObject.getString("size"))) {
            size = jsonObject.getIntValue("size");
        }
        String colorValue = jsonObject.getString("color");   //颜色
        if (TextUtils.isEmpty(colorValue)) {
            colorValue = "#FF0000";
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        int color = Color.parseColor(colorValue);
        Log.i(TAG, "imageSrc:" + imageSrc + ",text:" + text + ",position:" + position + ",size:" + size + ",color:" + color);

        Bitmap bitmap = ImageUtils.readImage(imageSrc);
        if (bitmap == null) {
            Log.e(TAG, "文件imageSrc:" + imageSrc + "不存在！");
            return;
        }
        // Cases match ImageConstant.Location values exactly; any other string, such as lowercase
        // "rb", falls to the default bottom-right placement.
        switch (position) {
            case "LT":
                bitmap = ImageUtils.drawTextToLeftTop(bitmap, text, size, color);
                break;
            case "LB":
                bitmap = ImageUtils.drawTextToLeftBottom(bitmap, text, size, color);
                break;
            case "RT":
                bitmap = ImageUtils.drawTextToRightTop(bitmap, text, size, color);
                break;
            case "RB":
                bitmap = ImageUtils.drawTextToRightBottom(bitmap, text, size, color);
                break;
            case "T":
                bitmap = ImageUtils.drawTextToTop(bitmap, text, size, color);
                break;
            case "B":
                bitmap = ImageUtils.drawTextToBottom(bitmap, text, size, color);
                break;
            case "L":
                bitmap = ImageUtils.drawTextToLeft(bitmap, text, size, color);
                break;
            case "R":
                bitmap = ImageUtils.drawTextToRight(bitmap, text, size, color);
                break;
            case "C":
                bitmap = ImageUtils.drawTextToCenter(bitmap, text, size, color);
                break;
            default:
                bitmap = ImageUtils.drawTextToRightBottom(bitmap, text, size, color);
                break;
        }
        ImageUtils.bitmap2File(bitmap, imageSrc, formatOf(imageSrc));
    }

    /**
     * 图片水印（图片）
     *
     * @param jsonObject
     */
    @CMPluginMethod
    public void watermaskImage(JSONObject jsonObject) throws IOException {
        String imageSrc = jsonObject.getString("image");
        String watermarkSrc = jsonObject.getString("maskImage");
        String maskImageType = jsonObject.getString("maskImageType");
        String position;
        // Unlike watermarkText, only a null position gets "RB" here; an empty string reaches the
        // switch and takes the default branch, which is also bottom-right.
        if (jsonObject.getString("position") == null) {
            position = ImageConstant.Location.RB.getValue();
        } else {
            position = jsonObject.getString("position");
        }
        Bitmap image = ImageUtils.readImage(imageSrc);
        if (image == null) {
            return;
        }
        Bitmap watermark;
        // An empty maskImageType or "assets" reads maskImage from the app's assets; any other
        // value treats it as a file path. A missing asset makes AssetManager.open throw an
        // IOException out of this method.
        if (!TextUtils.isEmpty(maskImageType) && !"assets".equals(maskImageType)) {
            watermark = ImageUtils.readImage(watermarkSrc);
        } else {
            watermark = ImageUtils.readImage(getContext().getAssets().open(watermarkSrc)); //通过AssetManager读取assets中的水印图片
        }
        // A missing source or watermark ends the call without writing anything or reporting back.
        if (watermark == null) {
            return;
        }
        Bitmap bitmap;
        switch (position) {
            case "LT":
                bitmap = ImageUtils.createWaterMaskLeftTop(image, watermark);
                break;
            case "LB":
                bitmap = ImageUtils.createWaterMaskLeftBottom(image, watermark);
                break;
            case "RT":
                bitmap = ImageUtils.createWaterMaskRightTop(image, watermark);
                break;
            case "RB":
                bitmap = ImageUtils.createWaterMaskRightBottom(image, watermark);
                break;
            case "T":
                bitmap = ImageUtils.createWaterMaskTop(image, watermark);
                break;
            case "B":
                bitmap = ImageUtils.createWaterMaskBottom(image, watermark);
                break;
            case "L":
                bitmap = ImageUtils.createWaterMaskLeft(image, watermark);
                break;
            case "R":
                bitmap = ImageUtils.createWaterMaskRight(image, watermark);
                break;
            case "C":
                bitmap = ImageUtils.createWaterMaskCenter(image, watermark);
                break;
            default:
                bitmap = ImageUtils.createWaterMaskRightBottom(image, watermark);
                break;
        }
        ImageUtils.bitmap2File(bitmap, imageSrc, formatOf(imageSrc));
    }

}
