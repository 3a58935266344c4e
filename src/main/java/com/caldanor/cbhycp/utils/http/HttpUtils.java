/*
 * Holds the string codes the HTTP helpers put under the retCode key of JSON replies sent to the
 * page.
 */
package com.caldanor.cbhycp.utils.http;

public class HttpUtils {

    //errorCode
    public static final String FAILED_AUTH = "2"; //认证等其他问题
    public static final String FAILED_SERVER = "8";  //如后台异常等其他原因
    public static final String FAILED_NETWORK = "9";   //网络问题(连接超时，连接断开)
    public static final String SUCCESS = "1";
    //返回数据的name
    public static final String retCode = "retCode";
}
