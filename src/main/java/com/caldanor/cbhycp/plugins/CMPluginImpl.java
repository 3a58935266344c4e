/*
 * Base for plugins. privateInitialize takes the activity, web view and interface from
 * IgmInterface, and every other lifecycle hook is empty, so subclasses override only what they
 * need. The helper methods forward results to the web view: commHttpPostAsyncCallback builds a
 * callback script with HttpClientHelper and loads it, and the sendPluginResult overloads hand
 * name/result pairs or PluginResult objects to the web view. The getters return null, and most
 * helpers cannot reach the web view, until privateInitialize has run.
 */
package com.caldanor.cbhycp.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.caldanor.cbhycp.utils.StringUtil;
import com.caldanor.cbhycp.utils.http.HttpClientHelper;
import com.caldanor.igm.core.IPlugin;
import com.caldanor.igm.core.IgmInterface;
import com.caldanor.igm.core.PluginResult;
import com.caldanor.igm.core.engine.IgmWebView;

public class CMPluginImpl implements IPlugin {

    protected Activity activity;
    protected IgmWebView webView;
    protected IgmInterface igm;


    @Override
    public void privateInitialize(IgmInterface igm) {
        this.activity = igm.getActivity();
        this.webView = igm.getWebView();
        this.igm = igm;
    }

    @Override
    public void init() {
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    public IgmWebView getWebView(){
        return this.webView;
    }
    /**
     * The activity doubles as the context and is null before privateInitialize.
     */
    public Context getContext(){
        return this.activity;
    }

    public Activity getActivity(){
        return this.activity;
    }

    /**
     * 处理异步回调
     */
    public void commHttpPostAsyncCallback(final String callback, final String data) {
        // Nothing is loaded while the web view is unset or data is empty.
        if (webView != null&&!StringUtil.isEmpty(data)) {
                // The literal two-character sequences backslash-r backslash-n in callback become
                // real newlines before the script is built.
                String autoLoadUrl = HttpClientHelper.callbackScript(callback.replaceAll("\\\\r\\\\n","\n"), data);
                webView.postLoadUrl(autoLoadUrl);
        }
    }

    /**
     * 处理回调
     */
    @Deprecated
    public void commAsyncCallback(String result, String name) {//name 代表的是字段名
       // AudioService calls this with the file path as result and its callback name as name.
       webView.sendPluginResult(result,name);
    }

    public void  sendPluginResult(String name,String result){
        webView.sendPluginResult(name,result);
    }
    public void sendPluginResult(PluginResult pluginResult) {
        if(pluginResult == null){
            return;
        }

        // Statuses other than OK and NO_RESULT are logged as errors; every result is also logged
        // at debug level.
        if(pluginResult.getStatus()!= PluginResult.Status.OK.ordinal() && pluginResult.getStatus()!=PluginResult.Status.NO_RESULT.ordinal()){
            Log.e(" CMPlugin",pluginResult.toString());
        }
        Log.d(" CMPlugin",pluginResult.toString());

        // Results without a callback id are logged but never sent to the web view.
        if(TextUtils.isEmpty(pluginResult.getCallbackId())){
            return;
        }
        webView.sendPluginResult( pluginResult);
    }
}
