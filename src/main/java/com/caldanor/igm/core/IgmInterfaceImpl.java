/*
 * Implements IgmInterface over one activity and one webview. Plugins start activities through it
 * and get the results routed back to them. Scripts register callback names for supported events,
 * and onEvent later fires these as PluginResult objects through the webview. Only one plugin waits
 * for an activity result at a time, so a newer request cancels the older one. Each constructor
 * stores its instance in a static field, and getInstance returns the most recently built one.
 */
package com.caldanor.igm.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caldanor.igm.core.engine.IgmWebView;
import com.caldanor.igm.core.listener.EventEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IgmInterfaceImpl implements IgmInterface {
    private static final String TAG = "IgmInterfaceImpl";
    protected Activity activity;
    protected IPlugin activityResultCallback;
    protected int activityResultRequestCode;
    protected IgmWebView webView;
    protected ExecutorService threadPool;
    /**
     * Maps each supported event to its callback names. A key is present only while its list is
     * non-empty, because removal drops emptied lists.
     */
    private Map<String,List<String>> listenedEvents;

    public IgmInterfaceImpl(Activity activity, IgmWebView webView) {
        // With no pool supplied, a cached pool is used; it creates threads on demand and reuses
        // idle ones.
        this(activity,webView, Executors.newCachedThreadPool());
    }

    private static IgmInterfaceImpl igm;
    public static IgmInterfaceImpl getInstance() throws Exception{
        // Throws until a constructor has run at least once.
        if(igm!=null){
            return igm;
        }else{
            throw new Exception("此获取实例化方法，只能用在获取实例，不能当作初始化使用！");
        }
    }

    /**
     * 构造方法
     *
     * @param activity  activity
     * @param webView   webView
     * @param threadPool ExecutorService
     */
    public IgmInterfaceImpl(Activity activity, IgmWebView webView, ExecutorService threadPool) {
        this.activity = activity;
        this.webView = webView;
        this.threadPool = threadPool;
        this.listenedEvents=new HashMap<String,List<String>>();
        igm = this;
    }

    @Override
    public void startActivityForResult(IPlugin plugin, Intent intent, int requestCode) {
        // Registering first cancels any earlier waiting plugin. If the start throws, e.g.
        // ActivityNotFoundException when nothing handles the intent, the new callback is cleared
        // and the exception rethrown.
        setActivityResultCallback(plugin, requestCode);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) { // E.g.: ActivityNotFoundException
            activityResultCallback = null;
            throw e;
        }
    }

    /**
     * 设置等待Activity返回结果的插件
     * @param plugin    插件
     * @param requestCode 请求码
     */
    @Override
    public void setActivityResultCallback(IPlugin plugin, int requestCode) {
        // 已有插件在等待结果时，先以取消状态通知它
        if (activityResultCallback != null) {
            // For example, if plugin A waits on code 5 and plugin B registers code 7, A receives
            // (5, RESULT_CANCELED, null) and only B is kept.
            activityResultCallback.onActivityResult(activityResultRequestCode, Activity.RESULT_CANCELED, null);
        }
        activityResultCallback = plugin;
        activityResultRequestCode = requestCode;
    }

    /**
     * 获得Activity
     * @return Activity
     */
    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public IgmWebView getWebView() {
        return webView;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns true only when a plugin is waiting with the same code. On a mismatch the waiting
        // plugin stays registered, and false tells the caller that no plugin took the result.
        IPlugin callback = activityResultCallback;
        if (callback == null){
            return false;
        }else if (requestCode != activityResultRequestCode){
            //requestCode 不同
            return false;
        }else{
            // Cleared before the callback runs, so a plugin that starts another activity from
            // inside onActivityResult is not cancelled by its own new request.
            activityResultCallback = null;
            callback.onActivityResult(requestCode, resultCode, intent);
            return true;
        }
    }

    /**
     * 增加event监听(某些事件发生时发送消息JS)
     * @param event 事件ID
     * @param functionName 回调函数名称(可以为JS处uuid)
     */
    @Override
    public void addEventListener(String event,String functionName) {
        // Events that EventEnum.isSupport rejects are dropped silently.
        if(!EventEnum.isSupport(event)){
            return;//非有效监听事件
        }
        if(this.listenedEvents.containsKey(event)){
            // A name is stored once per event: adding "f" twice to the same event keeps one entry,
            // so "f" is called once per firing.
            if(this.listenedEvents.get(event).contains(functionName)){
                //已监听事件,避免重复监听
            }else{
                this.listenedEvents.get(event).add(functionName);
            }
        }else{
            List<String> functions=new ArrayList<String>();
            functions.add(functionName);
            this.listenedEvents.put(event, functions);
        }
    }

    /**
     * 接除监听event(某些事件发生时发送消息JS)
     * @param event 事件ID
     * @param functionName 回调函数名称(可以为JS处uuid)
     */
    @Override
    public void removeEventListener(String event, String functionName) {
        if(this.listenedEvents.containsKey(event)){
            List<String> eventListenerFunctionList = this.listenedEvents.get(event);
            // Removes one matching name; an unknown event or name changes nothing.
            eventListenerFunctionList.remove(functionName);
            // The key goes away with its last listener.
            if(eventListenerFunctionList.isEmpty()){
                this.listenedEvents.remove(event);
            }
        }
    }

    @Override
    public void clearEventListener(String event) {
        if(this.listenedEvents.containsKey(event)){
            this.listenedEvents.remove(event);
        }
    }

    /**
     * 当某些事件发生时，触发该方法,需要在发生某些事件时主动调用
     * @param event 事件ID
     * @param message 自定义参数（会同时发送给JS)
     */
    @Override
    public void onEvent(String event, String message) {
        if(!this.listenedEvents.containsKey(event)){
            return;//当前事件未包含
        }
        List<String> functions = this.listenedEvents.get(event);
        if(functions.isEmpty()){
            return;//未被注册监听
        }
        PluginResult r;
        for (String functionName : functions) {
            // Each listener gets its own OK result that carries the message and its function name
            // as the callback id. Keep-callback is set because the same name is fired again on
            // later events.
            r = new PluginResult(PluginResult.Status.OK, message,functionName);
            r.setKeepCallback(true);
            this.webView.sendPluginResult(r);
        }
    }

    /**
     * The three sendPluginResult overloads pass straight through to the webview.
     */
    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        webView.sendPluginResult(pluginResult);
    }

    /**
     * 返回自定以结果给Js
     *
     * @param callbackId 回调函数名称，同于客户端向js传输数据
     * @param message    返回内容信息
     */
    @Override
    public void sendPluginResult(String callbackId, String message) {
        webView.sendPluginResult(callbackId, message);
    }

    @Override
    public void sendPluginResult(String callbackId) {
        webView.sendPluginResult(callbackId);
    }

}
