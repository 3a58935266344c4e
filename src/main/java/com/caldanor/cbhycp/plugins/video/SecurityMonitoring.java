/*
 * Opens the real-time video screen for a list of devices, passing the whole request JSON to it as
 * the params extra. The activity class is looked up by name at run time, so if it cannot be found
 * the call only prints the stack trace and no screen opens.
 */
package com.caldanor.cbhycp.plugins.video;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;

@CMPlugin
public class SecurityMonitoring extends CMPluginImpl {

    @CMPluginMethod
    public void show(JSONObject jo) {
        JSONArray deviceList = jo.getJSONArray("deviceList");
        //判断是否有视频，若没有则不打开视频播放界面
        if(deviceList.size() == 0){
            return;
        }
        Intent intent = new Intent();
        try {
            Class<?> videoActivityClass = Class.forName("com.caldanor.igm.webcam.RealVideoActivity");
            intent.setClass(getContext(), videoActivityClass);
            intent.putExtra("params", jo.toString());

            getContext().startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
