/*
 * Exposes a simple string key/value store to plugin callers, backed by a private SharedPreferences
 * file named Session. Both plugin methods read the key from the incoming JSON and go through
 * getSp, which opens the preferences on first use and reuses them afterwards.
 */
package com.caldanor.cbhycp.plugins.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;

@CMPlugin
public class LocalStorageService extends CMPluginImpl {

    private SharedPreferences sp;

    private SharedPreferences getSp() {
        if (sp == null) {
            sp = getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
        }
        return sp;
    }

    /**
     * 设置SimpleStorageItem
     *
     * @param jsonObject 包含key、value
     */
    @CMPluginMethod
    public void setStringItem(JSONObject jsonObject) {
        String key = jsonObject.getString("key");
        String value = jsonObject.getString("value");
        // commit writes synchronously, so a getStringItem call made right after this returns sees
        // the new value.
        getSp().edit().putString(key, value).commit();

    }

    /**
     * 获取SimpleStorageItem
     *
     * @param json 包含key
     * @return key对应的值，不存在时为空字符串
     */
    @CMPluginMethod
    public String getStringItem(JSONObject json) {
        String key = json.getString("key");
        return getSp().getString(key, "");
    }
}
