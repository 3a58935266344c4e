package com.caldanor.igm.plugins.http;

/**
 * 请求结果回调，在主线程中调用
 */
public interface ReqCallBack {

    /**
     * 请求成功
     *
     * @param result 响应内容（下载时为保存后的文件路径）
     */
    void onReqSuccess(String result);

    /**
     * 请求失败（HTTP错误、IO错误或请求被取消）
     */
    void onReqFailed(String errorMsg);
}
