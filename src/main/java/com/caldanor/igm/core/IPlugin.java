/*
 * Lifecycle contract for plugins: setup hooks, the IgmInterface handed over through
 * privateInitialize, pause, resume and destroy callbacks, and forwarded activity results and new
 * intents.
 */
package com.caldanor.igm.core;

import android.content.Intent;

public interface IPlugin {

    void onCreate();
    /**
     * 初始化方法
     */
    void init();

    /**
     * 插件返回的Interface
     * @param igm Interface
     */
    void privateInitialize(IgmInterface igm);

    /**
     * 暂停时触发
     */
    void onPause();

    /**
     * 开始时触发
     */
    void onResume();

    /**
     * 结束时触发
     */
    void onDestroy();


    void onActivityResult(int requestCode, int resultCode, Intent intent);


    void onNewIntent(Intent intent);
}
