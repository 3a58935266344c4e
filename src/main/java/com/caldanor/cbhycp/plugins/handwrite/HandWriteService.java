/*
 * Opens a drawing pad so the user can sign, then reports the outcome to the web side
 * asynchronously. startHandWrite picks a save folder, sizes the dialog from the screen and shows
 * it. When OK or Cancel fires, the listener saves any drawn bitmap there as a JPEG and sends a
 * JSON reply through commAsyncCallback. It sends that reply under the key held in the callback
 * field, and it reads both fields only at that moment.
 */
package com.caldanor.cbhycp.plugins.handwrite;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.utils.BitmapUtil;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.MyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CMPlugin
public class HandWriteService extends CMPluginImpl {

    String filepath;
    String callback = "";

    @CMPluginMethod
    /**
     * 打开手写签名页面
     * @param jsonObject 例如：{"callback":"callbackkey01","layout":{height:100,width100}}
     */
    public String startHandWrite(JSONObject jsonObject) {
        //图片的存储路径
        JSONObject layout = null;
        filepath = jsonObject.getString("filepath");
        try {
            layout = jsonObject.getJSONObject("layout");
        } catch (Exception e) {

        }
        // A missing or empty "filepath" falls back to the default signature folder, which is
        // created if absent.
        if (filepath == null || "".equals(filepath)) {
            filepath = FileUtil.SIGN_PICTURE_FOLDER;
        }
        File dir = new File(filepath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        //回调函数
        callback = jsonObject.getString("callback");
        DisplayMetrics displayMetrics = getContext().getApplicationContext().getResources().getDisplayMetrics();
        WritePadDialog mWritePadDialog = new WritePadDialog(getContext(), new DialogListener() {
            public void refreshActivity(Object object) {
                JSONObject jsonCallback = new JSONObject();
                JSONObject data = new JSONObject();
                try {
                    // retCode is "1" for both a saved image and an empty result; only an
                    // IOException while writing turns it to "0", and then no data object is
                    // attached.
                    jsonCallback.put("retCode", "1");
                    // A null object means the user cancelled or pressed OK without touching the
                    // pad; the reply then carries flag "0" and an empty imgUrl.
                    if (object != null) {
                        Bitmap bitmap = (Bitmap) object;
                        bitmap = BitmapUtil.compressBitmap(bitmap, 25);
                        String fileName = MyUtil.getUuid() + ".jpeg";
                        String filePath = filepath + File.separator + fileName;
                        FileOutputStream out = new FileOutputStream(filePath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                        data.put("flag", "1");
                        data.put("imgUrl", filePath);
                        jsonCallback.put("data", data);
                    } else {
                        data.put("flag", "0");
                        data.put("imgUrl", "");
                        jsonCallback.put("data", data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    jsonCallback.put("retCode", "0");
                }
                commAsyncCallback(jsonCallback.toString(), callback);
            }
        });
        int height;
        int width;

        // The default is half the screen height by nine tenths of its width, in whole tenths: on a
        // 1080x1920 screen, 1920/10*5 = 960 tall and 1080/10*9 = 972 wide.
        if (layout == null) {
            mWritePadDialog.height = (displayMetrics.heightPixels / 10) * 5;
            mWritePadDialog.width = (displayMetrics.widthPixels / 10) * 9;
        } else {
            height = layout.getIntValue("height");
            width = layout.getIntValue("width");
            // Layout values are percentages of the screen, scaled by a truncated one-percent step:
            // height 40 on a 1920-pixel screen gives 40 * 19 = 760. A zero or missing value in
            // either dimension falls back to the default size.
            if (height != 0 && width != 0) {
                int heightPercent = displayMetrics.heightPixels / 100;
                int widthPercent = displayMetrics.widthPixels / 100;
                height = height * heightPercent;
                width = width * widthPercent;
                mWritePadDialog.height = height;
                mWritePadDialog.width = width;
            } else {
                mWritePadDialog.height = (displayMetrics.heightPixels / 10) * 5;
                mWritePadDialog.width = (displayMetrics.widthPixels / 10) * 9;
            }
        }

        // Width and height must be set before show(), because the dialog reads them in onCreate,
        // which runs on the first show.
        mWritePadDialog.show();
        return "";
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the default signature folder is removed; folders passed in through "filepath" are
        // left as they are.
        String filepath = FileUtil.SIGN_PICTURE_FOLDER;
        File dir = new File(filepath);
        if (dir.exists()) {
            FileUtil.deleteDir(dir);
        }
    }
}
