/*
 * Persists the server address in the private preferences file "Params" and mirrors it into
 * Global.serverUrl. The global is reloaded from storage each time an instance is created, and is
 * updated by setServerUrl only after a successful save.
 */
package com.caldanor.cbhycp.commonJs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.caldanor.cbhycp.utils.Global;

/**
 * 服务器地址的保存和读取；地址保存在SharedPreferences中，重启后仍然有效，
 * 并同步到Global.serverUrl供HTTP请求拼接路径
 */
public class ParamsUtil {

    private SharedPreferences share;

    public ParamsUtil(Activity activity) {
        share = activity.getSharedPreferences("Params", Context.MODE_PRIVATE);
        Global.serverUrl = share.getString("serverUrl", null);
    }

    public String getServerUrl() {
        return share.getString("serverUrl", null);
    }

    public boolean setServerUrl(String serverUrl) {
        // commit writes synchronously and returns whether it succeeded; on failure
        // Global.serverUrl keeps its old value and false is returned.
        boolean saved = share.edit().putString("serverUrl", serverUrl).commit();
        if (saved) {
            Global.serverUrl = serverUrl;
        }
        return saved;
    }
}
