/*
 * Bridge whose @JavascriptInterface methods scripts in the IgmWebView can call. Command strings go
 * to PluginManager.invoke, and navigation goes to IgmCoreActivity. Other calls go to helpers built
 * once in the constructor: the loading dialog, HTTP transfers, update checks and local images. It
 * also serves H5 files from app storage, decrypting them from assets on first use, and lists the
 * plugin scripts bundled in assets. Android runs these methods on a WebView thread, not the main
 * thread.
 */
package com.caldanor.igm.core;

import android.content.res.AssetManager;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.caldanor.cbhycp.commonJs.Dialog;
import com.caldanor.cbhycp.commonJs.ParamsUtil;
import com.caldanor.cbhycp.commonJs.checkupdate.AppSoftUpdate;
import com.caldanor.cbhycp.utils.LocalImgUtil;
import com.caldanor.cbhycp.utils.MyApplicationExit;
import com.caldanor.cbhycp.utils.http.HttpClientHelper;
import com.caldanor.igm.IgmCoreActivity;
import com.caldanor.igm.core.decrypt.MobileResourceDecrypt;
import com.caldanor.igm.core.engine.IgmWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IgmBridgeApi {

    private IgmWebView webView;
    private IgmCoreActivity activity;
    private PluginManager pluginMgr;
    private ParamsUtil paramsUtil;
    private Dialog dialog;
    private HttpClientHelper httpHelper;
    private LocalImgUtil localImgUtil;
    private MobileResourceDecrypt mrd;

    public IgmBridgeApi(PluginManager pluginMgr) {
        // The plugin manager's IgmInterface must already exist; its activity is cast to
        // IgmCoreActivity, so any other activity type throws ClassCastException here.
        activity = (IgmCoreActivity) pluginMgr.getIgmInterface().getActivity();
        webView = pluginMgr.getIgmInterface().getWebView();
        this.pluginMgr = pluginMgr;
        paramsUtil = new ParamsUtil(activity);
        dialog = new Dialog(activity);
        httpHelper = new HttpClientHelper(activity, webView);
        localImgUtil = new LocalImgUtil();
        mrd = new MobileResourceDecrypt(activity);
    }

    @JavascriptInterface
    public String invoke(String cmd) {
        if (pluginMgr != null) {
            // Without a plugin manager the script receives an empty string.
            return pluginMgr.invoke(cmd);
        }
        return "";
    }

    @JavascriptInterface
    public void goBack() {
        activity.goBack();
    }

    @JavascriptInterface
    public void goHome() {
        // The script's "home" action maps to destroyThirdPartyWebview on the activity.
        activity.destroyThirdPartyWebview();
    }

    class GobackRunnable implements Runnable {

        @Override
        public void run() {
            webView.goBack();
        }

    }


    @JavascriptInterface
    public int init() {
        return 1;
    }

    @JavascriptInterface
    public void appExit() {
        MyApplicationExit.getInstance().exit();
    }

    @JavascriptInterface
    public String getServerUrl() {
        return paramsUtil.getServerUrl();
    }

    @JavascriptInterface
    public boolean setServerUrl(String server) {
        return paramsUtil.setServerUrl(server);
    }

    @JavascriptInterface
    public void showLoadingDialog() {
        dialog.show();
    }

    @JavascriptInterface
    public void hideLoadingDialog() {
        dialog.hide();
    }

    /**
     * 加载H5页面
     */
    @JavascriptInterface
    public String loadHtml(String path) {
        // text stays null when the path is rejected or any IOException occurs, and the script
        // receives that null.
        String text = null;
        try {
            // path is taken relative to the app files directory, e.g. "mobile/index.html" becomes
            // files/mobile/index.html.
            String fullPath = activity.getFilesDir() + File.separator + path;
            String basePath = activity.getFilesDir().getCanonicalPath();
            String targetPath = new File(fullPath).getCanonicalPath();
            // Canonical paths resolve "..", so "../shared_prefs/a.xml" lands outside the base and
            // returns null. The appended separator also rejects the base itself and any sibling
            // directory whose name only starts with the base name.
            if (!targetPath.startsWith(basePath + File.separator)) {
                return null;
            }
            if (!new File(fullPath).exists()) {
                // On the first request a missing page is decrypted from assets into place; later
                // requests read the stored file.
                mrd.copyAndDecryptAssets(path, fullPath);
            }
            FileInputStream fis = new FileInputStream(new File(
                    fullPath));
            // The buffer is sized from available() and filled by one read, then decoded as UTF-8.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            text = new String(buffer, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * 文件下载
     */
    @JavascriptInterface
    public void asyncDownloadFile(String url, String filePath, String wantName, String success) {
        // The helper receives wantName before filePath, the reverse of the order the script passes
        // them.
        httpHelper.asyncDownloadFile(url, wantName, filePath, success);
    }

    /**
     * 文件上传
     */
    @JavascriptInterface
    public void asyncUploadFile(String url,String name, String filePath) {
        httpHelper.asyncUploadFile(url, name,filePath);
    }

    @JavascriptInterface
    public void appCheckUpdate(String curVersion, String newVersion, String path, String size, String md5) {
        // A new AppSoftUpdate is built for each check.
        AppSoftUpdate update = new AppSoftUpdate(activity, webView);
        update.checkUpdate(curVersion, newVersion, path, size, md5);
    }

    @JavascriptInterface
    public String getLocalImgUrl(String code) {
        return localImgUtil.getLocalImgUrlFromUploadFileTable(code);
    }

    @JavascriptInterface
    public void deleteLocalImg(String code) {
        localImgUtil.deleteLocalImg(code);
    }

    @JavascriptInterface
    public String scanPluginJsFile() throws IOException {
        // The result is a JSON array of module paths. For example, asset
        // mobile/js/plugins/map/geo.js becomes "../js/plugins/map/geo": the asset root is swapped
        // for "../js/plugins" and ".js" is dropped.
        String pluginDir = "mobile/js/plugins";
        List<String> plugins = new ArrayList<>();
        folderMethod(pluginDir, plugins, "../js/plugins");
        return JSON.toJSONString(plugins);
    }

    /**
     * Recursive walk in which jsFilePath mirrors path, both growing by one name per level. Only
     * names ending in ".js" are added, in the order AssetManager.list returns them.
     */
    public void folderMethod(String path, List<String> jsList, String jsFilePath) throws IOException {
        activity.getAssets();
        AssetManager manager = activity.getAssets();
        String[] names = manager.list(path);// 查询路径下全部文件
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                String childPath = path + File.separator + name;
                if (isDirectory(childPath)) {// 判断是否是文件夹
                    folderMethod(childPath, jsList, jsFilePath + File.separator + name);// 继续遍历文件夹
                } else {
                    if (name.endsWith(".js")) {
                        jsList.add(jsFilePath + File.separator + name.substring(0, name.length() - 3));
                    }
                }
            }
        }
    }

    private boolean isDirectory(String filePath) {
        // An entry that opens as a stream counts as a file; any entry that fails to open counts as
        // a directory.
        boolean isDirectory = true;
        try {
            InputStream is = activity.getAssets().open(filePath);
            is.close();
            isDirectory = false;
        } catch (IOException e) {
            isDirectory = true;
        }
        return isDirectory;
    }

}
