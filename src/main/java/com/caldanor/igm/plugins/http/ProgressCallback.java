package com.caldanor.igm.plugins.http;

/**
 * 带进度的上传/下载回调，在主线程中调用
 */
public interface ProgressCallback extends ReqCallBack {

    /**
     * 传输进度
     *
     * @param progress     进度百分比（0-100）
     * @param currentBytes 已传输的字节数
     * @param totalBytes   总字节数（未知时为-1）
     * @param speed        平均速度（字节/秒）
     * @param done         是否传输完成
     */
    void onReqProgress(int progress, long currentBytes, long totalBytes, long speed, boolean done);
}
