// Stand-in for com.caldanor.igm.webcam.RealVideoActivity, the video-surveillance module (a host of the cameras'
// live video) that can't be had: a plain activity that lists the devices of extra "params" (the page's JSON with
// its deviceList), each as its fields, without video.
package com.caldanor.igm.webcam;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class RealVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONArray deviceList = JSONObject.parseObject(getIntent().getStringExtra("params")).getJSONArray("deviceList");

        ArrayList<String> devices = new ArrayList<>();
        for (Object device : deviceList) {
            if (device instanceof JSONObject) {
                // 每个设备显示其全部字段
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Object> field : ((JSONObject) device).entrySet()) {
                    sb.append(sb.length() == 0 ? "" : "\n").append(field.getKey()).append("：").append(field.getValue());
                }
                devices.add(sb.toString());
            } else {
                devices.add(String.valueOf(device));
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setText("视频监控（" + devices.size() + "个设备，本机未接入视频模块）");
        root.addView(title);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, devices));
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
