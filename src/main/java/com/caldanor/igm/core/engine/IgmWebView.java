/*
 * A WebView that configures its own settings and clients in init and sends native results back
 * into page JavaScript. Every sendPluginResult overload ends in postLoadUrl. A callbackId/result
 * pair becomes a commAsyncCallback call, and a PluginResult becomes an igm.callbackFromNative
 * call. postLoadUrl then runs the script as a javascript: URL on the Activity's UI thread. Values
 * placed in the script go through escapeJsString so they stay inside single-quoted JS literals.
 * setMainWebView must be called before init, because init copies the flag into the
 * IgmWebViewClient it creates.
 */
package com.caldanor.igm.core.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.Global;
import com.caldanor.igm.core.PluginResult;

public class IgmWebView extends WebView {

    private Context context;
    /**
     * Defaults to true, and in that case the client skips injecting scripts after each page load.
     */
    private boolean isMainWebView = true;

    public IgmWebView(Context context) {
        super(context);
        this.context = context;
    }

    public IgmWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public IgmWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setMainWebView(boolean mainWebView) {
        isMainWebView = mainWebView;
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void init() {
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Zoom support and the built-in zoom controls both follow the same Global switch.
        webSettings.setSupportZoom(Global.isOpenWebViewZoom());
        webSettings.setBuiltInZoomControls(Global.isOpenWebViewZoom());
        // Renders text at 90% of the normal size.
        webSettings.setTextZoom(90);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        String cacheDirPath = FileUtil.CACHE_WEB_FOLDER;
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // The app cache is stored in the FileUtil.CACHE_WEB_FOLDER directory.
        webSettings.setAppCachePath(cacheDirPath);
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);

        //增加webView对插件的支持
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        this.setBackgroundColor(Color.parseColor("#EEEEEE"));
        IgmWebViewClient igmWebViewClient = new IgmWebViewClient(context);

        igmWebViewClient.setMainWebView(isMainWebView);
        this.setWebViewClient(igmWebViewClient);

        this.setWebChromeClient(new IgmWebChromeClient(context));
        // Consuming long clicks stops the WebView's default long-press handling, such as text
        // selection.
        this.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Third-party cookies are enabled only on API levels above KITKAT.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    public void sendPluginResult(String callbackId, String result) {

        // Both arguments are escaped. For example, callbackId a'b and result x give
        // commAsyncCallback('a\'b','x').
        sendPluginResult("commAsyncCallback('" + escapeJsString(callbackId) + "','" + escapeJsString(result) + "')");
    }

    private static String escapeJsString(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void sendPluginResult(PluginResult result) {
        sendPluginResult(this.encodeAsJsMessage(result));
    }

    public void sendPluginResult(String js) {

        postLoadUrl(js);
    }

    /**
     * 在UI线程上执行webview的loadUrl方法.
     */
    public void postLoadUrl(String js) {
        // With a context that is not an Activity, the script is dropped and only a message is
        // printed.
        if (context instanceof Activity) {
            System.out.println("postLoadUrl：" + js);
            ((Activity) context).runOnUiThread(new UIRunnable(this, js));
        } else {
            System.out.println("context is not Activity");
        }
    }

    /**
     * 内部类 ui线程运行.
     */
    class UIRunnable implements Runnable {
        private String url;
        private WebView wv;

        public UIRunnable(WebView wv, String js) {
            this.wv = wv;
            this.url = js;
        }

        @Override
        public void run() {
            // The prefix is added only when missing, so "foo()" becomes "javascript:foo()" and an
            // already prefixed string is left unchanged.
            if (!url.startsWith("javascript:")) {
                url = "javascript:" + url;
            }
            wv.loadUrl(url);
        }
    }

    /**
     * 将具体插件结果封装成javascript串
     */
    private String encodeAsJsMessage(PluginResult pluginResult) {
        StringBuilder sb = new StringBuilder();

        if (pluginResult == null) {
            sb.append(pluginResult.getCallbackId());
        } else {
            // The call is marked successful when the status equals the ordinal of OK or NO_RESULT.
            // For callback id cb1, message hi, status S and keepCallback false, it builds
            // igm.callbackFromNative('cb1',true,S,['hi'],false);
            int status = pluginResult.getStatus();
            boolean success = ((status == PluginResult.Status.OK.ordinal()) || (status == PluginResult.Status.NO_RESULT
                    .ordinal()));
            sb.append("igm.callbackFromNative('").append(escapeJsString(pluginResult.getCallbackId())).append("',").append(success).append(",").append(status).append(",['").append(escapeJsString(pluginResult.getMessage())).append("'],").append(pluginResult.getKeepCallback()).append(");");
        }
        return sb.toString();
    }

}
