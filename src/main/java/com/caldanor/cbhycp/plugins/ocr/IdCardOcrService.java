/*
 * Reads a local image named by the caller, Base64-encodes it and posts it as a form to a remote
 * identity-card OCR endpoint. recognise builds the request and hands it to RequestManager
 * asynchronously, so the answer arrives later on an HttpCallback that holds the caller's callback
 * name. Results go back through commAsyncCallback under that name: the first recognised card as
 * JSON text, an empty string when the image can't be read or no card is found, or the error
 * message when the request fails.
 */
package com.caldanor.cbhycp.plugins.ocr;

import Decoder.BASE64Encoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.igm.plugins.http.ReqCallBack;
import com.caldanor.igm.plugins.http.RequestManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

@CMPlugin
public class IdCardOcrService extends CMPluginImpl {
    private static final String TAG = "IdCardOcrService";

    @CMPluginMethod
    public void recognise(final JSONObject param){
        // path locates the image on local storage; callback is the name the result is delivered
        // under through commAsyncCallback.
        String img_path = param.getString("path");
        String callback = param.getString("callback");

        JSONObject params = new JSONObject();
        params.put("api_key","YOUR_API_KEY");
        params.put("api_secret","YOUR_API_SECRET");
        String image_base64 = encodeBase64File(img_path);
        // A null result means the file could not be read; the caller then gets an empty string and
        // no request is sent.
        if (image_base64 == null) {
            commAsyncCallback("", callback); //失败则放空串
            return;
        }
        params.put("image_base64",image_base64);

        // A new callback object per call keeps each request's callback name separate, even when
        // calls overlap.
        HttpCallback httpCallback = new HttpCallback();
        httpCallback.setCallBack(callback);
        // The params are sent as a JSON string in POST_FORM mode; recognise returns before any
        // reply, which is handled by HttpCallback.
        RequestManager.getInstance(getContext()).requestAsyn(
                "https://api-cn.faceplusplus.com/cardpp/v1/ocridcard",
                "POST_FORM", params.toJSONString(),httpCallback
        );
    }

    /**
     * Inner (non-static) class, so its methods can reach the enclosing plugin's commAsyncCallback;
     * setCallBack must run before the request is issued.
     */
    class HttpCallback implements ReqCallBack{
        private String callback;
        public void setCallBack(String callback){
            this.callback = callback;
        }
        @Override
        public void onReqSuccess(String result) {
            // The reply lists recognised cards under "cards"; an empty array means nothing was
            // recognised and the caller receives an empty string.
            JSONArray jsonArray  = JSON.parseObject(result).getJSONArray("cards");
            if(jsonArray.isEmpty()){
                commAsyncCallback("", callback); //失败则放空串
                return;
            }
            // Only the first card is returned, as its full JSON text; with two cards in the reply,
            // the second is dropped.
            JSONObject jsonObject = (JSONObject)jsonArray.get(0);
            commAsyncCallback(jsonObject.toString(), callback);
        }

        @Override
        public void onReqFailed(String errorMsg) {
            // The failure message goes to the same callback, so the receiver can tell failure from
            // success only by its content.
            commAsyncCallback(errorMsg, callback);
        }
    }

    /**
     * 将path的图片转为base64，并返回
     *
     * @param path      图片本地路径
     * @return
     *      base64编码信息，不带文件头；读取失败时为null
     */
    public static String encodeBase64File(String path) {
        // Reads the whole file into one buffer sized from its length and Base64-encodes it; any
        // exception, such as a missing file, is printed and null is returned.
        File  file = new File(path);
        String base64 = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            in.read(bytes);
            in.close();
            base64 = new BASE64Encoder().encode(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return base64;
    }
}
