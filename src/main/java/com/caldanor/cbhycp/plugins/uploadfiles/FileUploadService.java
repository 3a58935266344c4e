/*
 * Uploads local files named in a plugin call and reports the server reply back to the caller
 * asynchronously. uploadFiles turns each path in filepaths into a File, packs ifinfoNm and params
 * into a JSON string, and hands both to the shared RequestManager together with a MyCallback. The
 * callback shows a progress dialog while bytes are sent, then dismisses it and forwards either the
 * result or the error message to the caller through commAsyncCallback under the supplied callback
 * id.
 */
package com.caldanor.cbhycp.plugins.uploadfiles;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.view.alertDialog.HorizontalProgressBarDialog;
import com.caldanor.igm.plugins.http.ProgressCallback;
import com.caldanor.igm.plugins.http.RequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@CMPlugin
public class FileUploadService extends CMPluginImpl {

    /**
     * 上传文件
     *
     * @param param
     */
    @CMPluginMethod
    public void uploadFiles(JSONObject param) {
        String callbackId = param.getString("callback");
        JSONArray filepaths = param.getJSONArray("filepaths");
        JSONObject params = new JSONObject();
        params.put("ifinfoNm", param.getString("ifinfoNm"));
        params.put("params", param.getString("params"));
        // Paths are wrapped as File objects without checking that the files exist.
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < filepaths.size(); i++) {
            File file = new File(filepaths.getString(i));
            files.add(file);
        }
        MyCallback callback = new MyCallback();
        callback.setCallBackId(callbackId);
        RequestManager.getInstance(getContext())
                .upLoadFile("service/pub/fileUpload", files, params.toJSONString(), null, callback);
    }


    /**
     * 上传请求CallBack，显示上传进度
     *
     */
    class MyCallback implements ProgressCallback {

        /**
         * Created on the first progress report, so it is still null in onReqSuccess and
         * onReqFailed if no progress was ever reported; both check for that before dismissing.
         */
        private HorizontalProgressBarDialog progressBarDialog;

        private String callbackId;

        public void setCallBackId(String callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onReqProgress(int numBytes, long currentBytes, long totalBytes, long speed, boolean done) {
            System.out.println("已经上传文件大小>>>>>>" + currentBytes);
            System.out.println("上传文件总的大小>>>>>>" + totalBytes);
            // 进度在主线程回调，对话框在此创建
            if (progressBarDialog == null) {
                progressBarDialog = new HorizontalProgressBarDialog(getContext());
                progressBarDialog.setMessage("正在上传文件......");
            }
            if (done) {
                progressBarDialog.setMessage("文件上传完成！");
            } else {
                // A non-positive maximum marks a dialog that has not been set up yet: the first
                // non-final report shows it and sets the maximum to totalBytes, and later reports
                // only move the progress.
                if (progressBarDialog.getMax() <= 0) {
                    progressBarDialog.show();
                    progressBarDialog.setMax((int) totalBytes );
                }
                progressBarDialog.setProgress((int) currentBytes );
            }
        }

        @Override
        public void onReqSuccess(String result) {
            Log.e("HTTP onSuccess", result);
            if (progressBarDialog != null) {
                progressBarDialog.dismiss();
            }
            // Without a callback id the reply is only logged and not passed back to the caller.
            if (callbackId != null) {
                commAsyncCallback(result, callbackId);
            }
        }

        @Override
        public void onReqFailed(String errorMsg) {
            Log.e("HTTP onFailure", errorMsg);
            if (progressBarDialog != null) {
                progressBarDialog.dismiss();
            }
            if (callbackId != null) {
                commAsyncCallback(errorMsg, callbackId);
            }
        }

    }
}
