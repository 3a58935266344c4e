/*
 * Prepares process-wide state before any screen runs. It installs the crash handler, runs
 * MobileResourceDecrypt's config clean-up and decryption, and loads the result into ConfigUtils.
 * It calls clearMobileCache on the first start of each app version code, or on every start when
 * debug is on. It then tries to start optional push and share plugins through reflection, so a
 * missing plugin class only logs an error.
 */
package com.caldanor.igm.core;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.caldanor.cbhycp.utils.CrashHandler;
import com.caldanor.cbhycp.utils.config.ConfigUtils;
import com.caldanor.igm.core.decrypt.MobileResourceDecrypt;

import java.lang.reflect.Method;

import solid.ren.skinlibrary.base.SkinBaseApplication;

public class IgmApplication extends SkinBaseApplication {

    private static final String TAG = IgmApplication.class.getName();
    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
        long start = System.currentTimeMillis();
        // The order matters: every later getValue call, including debug and push.type, reads what
        // loadConfig parsed from the decrypted files.
        MobileResourceDecrypt mrd = new MobileResourceDecrypt(this);
        // 先清除configs目录下面的残留文件
        mrd.clearConfigCache();
        // 拷贝且解密configs目录下的文件
        mrd.copyAndDecryptConfig();
        // 解析配置到内存中
        ConfigUtils.loadConfig(this);
        boolean isDebug = false;
        // Boolean.valueOf gives true only for "true" in any letter case; any other value leaves
        // debug off.
        if (null != ConfigUtils.getValue("debug"))
            isDebug = Boolean.valueOf(ConfigUtils
                    .getValue("debug"));
        boolean toDecryptMobile = true;
        if (!isDebug) {
            // 检查当前版本号是否已处理过
            String versionCode = getAppVersionCode();
            // The "Configs" preferences store one flag per version code. The default true makes
            // the first start of a version clear the cache, and storing false makes later starts
            // skip it. commit writes synchronously. If the version lookup failed, every such start
            // shares the key "-1".
            SharedPreferences share = getSharedPreferences("Configs", MODE_PRIVATE);
            toDecryptMobile = share.getBoolean(versionCode, true);
            if (toDecryptMobile) {
                share.edit().putBoolean(versionCode, false).commit();
            }
        }
        if (toDecryptMobile) {
            // 先清除mobile目录下的残留文件
            Log.e(TAG, "开始清理mobile缓存");
            mrd.clearMobileCache();
        }
        // Timing starts before the config work, so the logged figure covers decryption and loading
        // as well as the cache clear.
        long end = System.currentTimeMillis();
        Log.e(TAG, "解密mobile文件耗时：" + (end - start));
        initPush();
        initUmengShare();
    }

    /**
     * 初始化消息推送插件
     */
    private void initPush(){
        String type = ConfigUtils.getValue("push.type");
        // type is lower-cased and tested as a suffix of each literal. A value equal to the second
        // literal in any case starts the reflective setup. The first literal, any suffix of it, or
        // an empty value starts nothing.
        if(!TextUtils.isEmpty(type)&&!"baidu".endsWith(type.toLowerCase())){
            if("umeng".endsWith(type.toLowerCase())){
                initUmengPush();
            }
        }
    }

    /**
     * 友盟推送方法
     */
    private void initUmengPush() {
        try {
            Log.i(TAG,"启动友盟推送");
            // Reflection keeps the plugin optional at build time. The class needs a public no-arg
            // constructor and a public applicationInit(Application). Any failure in lookup,
            // creation or invocation is caught, so startup continues.
            Class<?> c = Class.forName("com.caldanor.igm.plugins.push.umeng.UmengPushPlugin");
            Method method = c.getMethod("applicationInit",Application.class);
            Object o = c.newInstance();
            method.invoke(o,this);
        } catch (Exception e) {
            Log.i(TAG,"友盟推送初始化失败，请检查app/build.gradle文件中dependencies是否引入友盟推送类库");
            e.printStackTrace();
        }
    }

    /**
     * 友盟分享的初始化方法
     */
    private void initUmengShare(){
        try{
            // Same reflective pattern as initUmengPush, applied to the share plugin class.
            Class<?> c = Class.forName("com.caldanor.igm.plugins.share.umeng.UmengSharePlugin");
            Method method = c.getMethod("applicationInit",Application.class);
            Object o = c.newInstance();
            method.invoke(o,this);
        }catch(Exception e){
            Log.i(TAG,"友盟推送初始化失败，请检查app/build.gradle文件中dependencies是否引入友盟推送类库");
            e.printStackTrace();
        }
    }

    /**
     * 获得App应用版本号,与AndroidManifest.xml匹配
     *
     * @return code
     */
    private String getAppVersionCode() {
        // This value is returned when the package info cannot be read.
        String version_code = "-1";
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version_code = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version_code;
    }
}
