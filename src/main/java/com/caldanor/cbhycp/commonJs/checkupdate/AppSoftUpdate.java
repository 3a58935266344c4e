/*
 * Checks with a server whether a newer app version exists and shows the answer in the web view as
 * a JavaScript dialog or toast. checkUpdate sends the request asynchronously.
 * AppVersionCheckCallback parses the reply and hands a script to AppVersionCheckRunnable, which is
 * posted through webView.post rather than run on the callback thread. The dialog's update button
 * carries an opt object naming this class and checkNetWorkType. checkNetWorkType then either
 * downloads at once or shows a second prompt whose button names downloadApk. The context and
 * webView given to the constructor are shared by all these steps.
 */
package com.caldanor.cbhycp.commonJs.checkupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.utils.NetworkUtil;
import com.caldanor.cbhycp.utils.http.HttpClientHelper;
import com.caldanor.cbhycp.utils.http.HttpUtils;
import com.caldanor.igm.core.engine.IgmWebView;
import com.caldanor.igm.plugins.app.AppDownloadManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * APP版本升级检查的类
 */
public class AppSoftUpdate {
    private static final String TAG = "AppSoftUpdate";
    /**
     * Used to build the HTTP client, read the network type and start the download.
     */
    private Context context;
    /**
     * Every dialog and toast script is posted to, and loaded in, this web view.
     */
    private IgmWebView webView;
    public AppSoftUpdate(Context context,IgmWebView webView){
        this.context = context;
        this.webView = webView;
    }

    /**
     * APP版本升级检查，无论获取结果成功与否，都返回1
     */
    public int checkUpdate(String flag,String zznm,String systemType,String appName,String versionCode){
        HttpClientHelper http = new HttpClientHelper(context, null);
        // flag decides whether an up-to-date reply becomes a toast ("1") or shows nothing;
        // systemType decides how the update button acts.
        AppVersionCheckCallback callback=new AppVersionCheckCallback(flag,systemType);
        JSONObject paramJson = new JSONObject();
        paramJson.put("zznm", zznm);
        paramJson.put("appname", appName);
        paramJson.put("versionCode", versionCode);
        paramJson.put("systemtype", systemType);
        // The reply is handled later by the callback, so the value returned here says nothing
        // about the check's outcome.
        http.asyncHttpPost("service/AppVersionService/checkUpdate", paramJson.toString(), callback);
        return 1;
    }

    /**
     * params is JSON text with type and url, as built by the android branch of the callback. Only
     * the "MOBILE" network type leads to the prompt; every other value downloads directly.
     */
    public int checkNetWorkType(String  params){
        JSONObject paramJson = JSON.parseObject(params);
        // 使用移动数据时先提示用户，否则直接下载
        if("MOBILE".equals(NetworkUtil.getNetworkType(context))){
            showNetworkPrompt(paramJson);
        }else {
            downloadApk(paramJson.getString("url"));
        }
        return 1;
    }

    private void showNetworkPrompt(JSONObject paramJson){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", "更新提示");
        jsonObject.put("text", "正在使用数据流量，是否继续下载？");
        JSONObject buttonJson1 = new JSONObject();
        JSONArray arrayJson = new JSONArray();
        // On a forced update the left button exits the app instead of only dismissing the dialog.
        if("1".equals(paramJson.getString("type"))){// 1：强制更新
            buttonJson1.put("text", "退出");
            buttonJson1.put("fun","window.MobileAPI.appExit();");
        }else{
            buttonJson1.put("text", "取消");
        }
        arrayJson.add(buttonJson1);
        JSONObject buttonJson2 = new JSONObject();
        buttonJson2.put("text", "继续更新");
        JSONObject opt=new JSONObject();
        opt.put("class", "com.caldanor.cbhycp.commonJs.checkupdate.AppSoftUpdate");
        opt.put("method", "downloadApk");
        // downloadApk takes the bare url string, unlike checkNetWorkType, which takes the type and
        // url object.
        opt.put("parameters",paramJson.getString("url"));
        buttonJson2.put("opt", opt);
        arrayJson.add(buttonJson2);
        jsonObject.put("buttons", arrayJson);
        // Flag "0" makes the runnable show jsonObject as a dialog through cmCommonAlert.
        AppSoftUpdate.AppVersionCheckRunnable runnable = new AppSoftUpdate.AppVersionCheckRunnable("0", jsonObject.toJSONString());
        webView.post(runnable);
    }

    /**
     * Reached either directly on non-mobile networks or through the continue button of the
     * mobile-data prompt.
     */
    public void downloadApk(String url){
        AppDownloadManager appDownloadManager = new AppDownloadManager(context);
        appDownloadManager.downloadApk(url,null,"更新APP");
    }



    class AppVersionCheckCallback implements Callback {
        private String flag; //判断是否是Toast方式的提示
        private String systemType;
        public AppVersionCheckCallback(String flag,String systemType){
            this.flag=flag;
            this.systemType=systemType;
        }
        @Override
        public void onFailure(@NotNull Call call, @NotNull IOException e) {
            // Network failures are only logged; the user sees nothing.
            Log.e(TAG, "AppVersionCheckCallback get error: " + e.getMessage());
        }

        @Override
        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
            // Non-successful HTTP replies end here without any message to the page.
            if(!response.isSuccessful()){
                Log.e(TAG, "AppVersionCheckCallback get error: response is not successful");
                return;
            }
            // The body is read once as text and must hold retCode and a data object.
            JSONObject body = JSON.parseObject(response.body().string());
            String retCode = body.getString("retCode");
            JSONObject retData = body.getJSONObject("data");
            if(HttpUtils.SUCCESS.equals(retCode)){//表示成功回调
                // When update is "1", the update dialog is built. Otherwise a toast says the app
                // is current only when flag is "1"; any other flag shows nothing.
                if("1".equals(retData.getString("update"))) {//表示可以更新
                    String type = retData.getString("type");// 1：强制更新
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", "更新提示");
                    jsonObject.put("text", retData.getString("info"));
                    JSONObject buttonJson1 = new JSONObject();
                    JSONArray arrayJson = new JSONArray();
                    if ("1".equals(type)) {
                        buttonJson1.put("text", "退出");
                        buttonJson1.put("fun", "window.MobileAPI.appExit();");
                    } else {
                        buttonJson1.put("text", "取消");
                    }
                    arrayJson.add(buttonJson1);
                    JSONObject buttonJson2 = new JSONObject();
                    buttonJson2.put("text", "更新");
                    // On android the button routes through checkNetWorkType with type and url, so
                    // the network check comes before the download. On ios the page navigates to
                    // the url, which JSON.toJSONString turns into a quoted, escaped literal. Any
                    // other systemType gives the button neither opt nor fun.
                    if("android".equals(systemType)) {
                        JSONObject opt = new JSONObject();
                        opt.put("class", "com.caldanor.cbhycp.commonJs.checkupdate.AppSoftUpdate");
                        opt.put("method", "checkNetWorkType");
                        JSONObject params = new JSONObject();
                        params.put("type", type);
                        params.put("url", retData.getString("url"));
                        opt.put("parameters", params);
                        buttonJson2.put("opt", opt);
                    }else if("ios".equals(systemType)){
                        buttonJson2.put("fun", "window.location.href="+JSON.toJSONString(retData.getString("url")));
                    }
                    arrayJson.add(buttonJson2);
                    jsonObject.put("buttons", arrayJson);
                    AppVersionCheckRunnable runnable = new AppVersionCheckRunnable("0", jsonObject.toJSONString());
                    webView.post(runnable);
                }
                else if("1".equals(flag)){
                    AppVersionCheckRunnable runnable = new AppVersionCheckRunnable("1", "当前已是最新版本");
                    webView.post(runnable);
                }
            }
        }
    }

    class AppVersionCheckRunnable implements Runnable{
        private String flag; //判断是否是Toast方式的提示
        private String ret;
        public AppVersionCheckRunnable(String flag,String ret){
            this.flag=flag;
            this.ret=ret;
        }
        @Override
        public void run() {
            // ret is already JSON text, and toJSONString quotes it again. The page therefore
            // receives a string argument, e.g. cmCommonAlert("{\"title\":...}") rather than an
            // object.
            if("0".equals(flag)){//dialog方式的提示
                String autoLoadUrl = "javascript:cmCommonAlert("+JSON.toJSONString(ret)+")";
                webView.loadUrl(autoLoadUrl);
            }else{//Toast方式的提示
                String autoLoadUrl = "javascript:cmApi.prompt.toast("+JSON.toJSONString(ret)+")";
                webView.loadUrl(autoLoadUrl);
            }
        }
    }

    /**
     * Reads this package's versionCode from PackageManager and returns -1 when the lookup throws.
     */
    private int getAppVersionCode(){
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        int versionCode = -1;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            if(packageInfo != null){
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * 对URL中的文件名称进行编码
     */
    private String encodeUrl(String url){
        int lastSlash = url.lastIndexOf('/') + 1;
        String path = url.substring(0,lastSlash);
        // If encoding throws, the file name stays empty and only the directory part is returned.
        String fileName = "";
        try {
            fileName = URLEncoder.encode(url.substring(lastSlash,url.length()),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return path+fileName;
    }
}
