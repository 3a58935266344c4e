package com.caldanor.igm.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caldanor.igm.core.engine.IgmWebView;

import java.util.concurrent.ExecutorService;

public interface IgmInterface {

    /**
     * 启动Activity
     *
     * @param plugin 插件
     * @param intent Intent
     * @param requestCode CODE
     */
    void startActivityForResult(IPlugin plugin, Intent intent, int requestCode);

    /**
     * 设置Activity返回IPlugin
     *
     * @param plugin IPlugin
     * @param requestCode CODE
     */
    void setActivityResultCallback(IPlugin plugin, int requestCode);

    /**
     * 获得上下文
     *
     * @return context
     */
    Context getContext();

    /**
     * 返回Activity
     *
     * @return activity
     */
    Activity getActivity();

    /**
     * 返回webview
     *
     * @return view
     */
    IgmWebView getWebView();

    /**
     * 返回线程
     *
     * @return ExecutorService
     */
    ExecutorService getThreadPool();


    boolean onActivityResult(int requestCode, int resultCode, Intent intent);

    /**
     * 增加对事件的监听
     *
     * @param event 事件ID
     */
    void addEventListener(String event,String functionName);

    /**
     * 触发事件
     *
     * @param event 事件ID
     */
    void onEvent(String event, String message);


    /**
     * 清除对事件的监听
     *
     * @param event 事件ID
     */
    void removeEventListener(String event, String functionName);


    void clearEventListener(String event);

    /**
     * webview传递返回event状态 一直
     *
     * @param pluginResult 返回状态val
     */
    void sendPluginResult(PluginResult pluginResult);

    /**
     * webview传递自定义返回状态
     *
     * @param callbackId   回调id
     * @param message      message
     */
    void sendPluginResult(String callbackId, String message);

    /**
     * webview传递返回准许状态
     *
     * @param callbackId callbackId
     */
    void sendPluginResult(String callbackId);

}
