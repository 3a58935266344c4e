/*
 * Holds a per-request timeout in milliseconds. RequestManager applies it to connect, read and
 * write, and a value of zero or below keeps the defaults.
 */
package com.caldanor.igm.plugins.http;

/**
 * 单次请求的HTTP设置
 */
public class HttpConfig {

    /**
     * 超时时间（毫秒），0 表示使用默认值
     */
    private int timeout;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
