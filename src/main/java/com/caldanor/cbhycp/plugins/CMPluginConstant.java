/*
 * Key names for the return-code and result fields of plugin replies.
 */
package com.caldanor.cbhycp.plugins;

public class CMPluginConstant {
    public final static String retCode="retCode";//返回码
    public final static String data="data";//返回结果
}
