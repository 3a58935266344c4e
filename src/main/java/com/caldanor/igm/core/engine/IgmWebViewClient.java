/*
 * A WebViewClient that creates missing local files on demand, routes special URL schemes to
 * Android intents, and injects scripts into secondary WebViews. shouldInterceptRequest turns
 * file:/data-style URLs into filesystem paths. When the file does not exist, it calls
 * mrd.copyAndDecryptAssets to produce it, then lets the default loading continue. onPageFinished,
 * only when isMainWebView is false, evaluates cbhycpMobile.js and every .js file found under the
 * assets folder mobile/js/plugins. Each one is read from the same relative path under the app's
 * files directory. The plugin list is built once per client and then reused.
 */
package com.caldanor.igm.core.engine;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldanor.cbhycp.utils.http.HttpClientHelper;
import com.caldanor.igm.core.decrypt.MobileResourceDecrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IgmWebViewClient extends WebViewClient {
    private Context context;
    private MobileResourceDecrypt mrd;
    private boolean isMainWebView = true;
    private List<String> plugins=null;

    public IgmWebViewClient(Context context) {
        this.context = context;
        this.mrd=new MobileResourceDecrypt(context);
    }

    public void setMainWebView(boolean mainWebView) {
        isMainWebView = mainWebView;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String route = null;
        if (url.startsWith("file://data")) {
            route = url.substring("file:/".length());
        } else if (url.startsWith("file:///data")) {
            route = url.substring("file://".length());
        } else if (url.startsWith("file:/data")) {
            route = url.substring("file:".length());
        }
        if (route != null && !new File(route).exists()) {
            // 本地文件不存在时从assets中解密复制
            String assetPath=route.replace(context.getFilesDir().getAbsolutePath(),"");
            mrd.copyAndDecryptAssets(assetPath,route);
        }


        // Returns the default response, so the WebView loads the file itself, now that it has been
        // created if it was missing.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {

        // indexOf > 0 requires the text to occur after the first character. On a match, the page's
        // cookie is saved for HttpClientHelper and a login-success callback is run instead of
        // navigating.
        if ((url.indexOf("menu.cmd") > 0) || url.indexOf("main.jsp") > 0) {
            HttpClientHelper.cookie = CookieManager.getInstance().getCookie(url);
            webView.loadUrl("javascript:commHttpPostAsyncCallback('{\"retCode\":\"1\"}','mainModule.loginSuccess')");
            return true;
        }

        // tel: and sms: open an ACTION_VIEW intent and then reach the final return true, so the
        // WebView does not load them.
        if (url.startsWith("tel:") || url.startsWith("sms:")) {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(it);
        } else if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            Intent i = new Intent(Intent.ACTION_SEND);
            // Only the recipient is copied from the mailto URL into the send intent.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            i.setType("message/rfc822");
            context.startActivity(i);
            return true;
        } else {
            // Every other URL falls back to the default handling.
            return super.shouldOverrideUrlLoading(webView, url);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (isMainWebView) {
            return;
        }
        view.evaluateJavascript(loadContext(context.getFilesDir()+ File.separator +"mobile/js/cbhycpMobile/cbhycpMobile.js"),null);
        // Filled on the first finished page only. The asset-relative paths it collects are then
        // read from the files directory on each later load.
        if(plugins==null) {
            plugins = new ArrayList<>();
            folderMethod("mobile/js/plugins", plugins);
        }
        if(plugins!=null&&plugins.size()!=0){
            for(String plugin:plugins){
                view.evaluateJavascript(loadContext(context.getFilesDir()+ File.separator +plugin),null);
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 text. On an IOException it returns null, and that null is what
     * evaluateJavascript receives.
     */
    public String loadContext(String path) {
        String content = null;
        InputStream is = null;
        try {
            is = new FileInputStream(new File(path));
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            content = new String(buffer, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 获取assets指定目录下的所有js文件。遇到文件夹采取递归调用
     * @param filePath assets中的相对路径
     */
    public void folderMethod(String filePath, List<String> list) {
        String[] pathLists = null;
        try {
            // 获取文件下一层的所有目录和文件的名称(只包括了名称)
            pathLists = context.getAssets().list(filePath);
        } catch (IOException e) {
            return;
        }
        if (null != pathLists) {
            for (String s : pathLists) {
                //由于list(String path)方法获取的是文件或者文件夹名字，因此在递归过程中需将名称转成实际路径名
                String currentPath = filePath + File.separator + s;
                // An entry counts as a folder when it cannot be opened as a stream, and the walk
                // then recurses into it.
                if (isDirectory(currentPath)) {
                    //如果获取的是文件夹，则再次向下继续遍历
                    folderMethod(currentPath,list);
                } else {
                    // Only .js names are kept, stored relative to assets, such as
                    // mobile/js/plugins/sub/a.js.
                    if(s.endsWith(".js")) {
                        //如果是js文件则记录其路径
                        list.add(filePath+File.separator+s);
                    }
                }
            }
        }
    }

    /**
     * 判断当前获取的是文件还是文件夹。无法打开流的视为文件夹
     */
    private boolean isDirectory(String indexPath) {
        try {
            //只有文件才能用流
            InputStream inputStream = context.getAssets().open(indexPath);
            inputStream.close();
        } catch (IOException e) {
            // An asset that fails to open is treated as a folder.
            return true;
        }
        return false;
    }
}
