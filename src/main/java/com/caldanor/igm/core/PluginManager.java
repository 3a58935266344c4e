/*
 * Finds plugin classes by scanning the app's own dex for names containing the package prefix and
 * marked CMPlugin, creates one instance of each, and stores it under its simple class name. It
 * also notes which lifecycle methods each class exposes, so the host's onCreate, onResume,
 * onNewIntent, onPause and onDestroy calls reach those plugins. invoke takes a JSON request,
 * resolves the method by reflection and runs only methods marked CMPluginMethod, asking for
 * runtime permissions first when CMPluginPermission is present. The map and the lists are static,
 * so each new manager replaces what an earlier one built.
 */
package com.caldanor.igm.core;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.plugins.CMPluginPermission;
import com.caldanor.cbhycp.utils.Global;
import com.caldanor.cbhycp.utils.permission.PermissionsPageManager;
import com.caldanor.cbhycp.view.alertDialog.CustomDialog;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import dalvik.system.DexFile;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginManager {

    /**
     * This is matched with contains rather than as a prefix, so any class name that includes this
     * text anywhere is loaded and checked.
     */
    private static final String PackageName = "com.caldanor";

    private static final String TAG = "PluginManager";
    private IgmInterface igm;
    //所有插件的入口实例
    private static Map<String, IPlugin> entries;


    /**
     * Each list holds simple class names, which are keys into entries, in the order the dex scan
     * found them.
     */
    private static List<String> onCreatePlugins;  //监听onCreate的list
    private static List<String> onResumePlugins;  //监听onResume的list
    private static List<String> onNewIntentPlugins; //监听onNewIntent的list
    private static List<String> onPausePlugins;   //监听onPause的list
    private static List<String> onDestroyPlugins; //监听onDestroy的list

    private String res = null;

    /**
     * The permission callback writes its outcome into isGranted, and permissionCheck resets both
     * fields on every call.
     */
    private CountDownLatch countDownLatch = null;
    private boolean isGranted = false;

    /**
     * Plugins are discovered and initialized right here, so the host's getActivity() must already
     * return a usable Activity.
     */
    public PluginManager(IgmInterface igmInterface) {

        igm = igmInterface;
        entries = new HashMap<>();
        onCreatePlugins = new ArrayList<>();
        onResumePlugins = new ArrayList<>();
        onNewIntentPlugins = new ArrayList<>();
        onPausePlugins = new ArrayList<>();
        onDestroyPlugins = new ArrayList<>();

        initPlugins();
    }

    public IgmInterface getIgmInterface() {
        return igm;
    }

    /**
     * Expects JSON such as {"className":"DemoPlugin","methodName":"start","param":{...}}, where
     * className is a plugin's simple class name. An unknown plugin returns null. A missing or
     * unexposed method, refused permission or any exception returns "". Otherwise the result is
     * String.valueOf of the return value, so a void or failed call yields "null".
     */
    public String invoke(String json) {
        String result = "";
        IPlugin plugin = null;

        try {
            JSONObject jsonObject = JSON.parseObject(json);
            String className = jsonObject.getString("className");
            plugin = entries.get(className);
            if (plugin == null) {
                Log.e("PluginMgr", "调用了插件不存在或未注解的插件：" + className);
                return null; // 插件不存在
            }
            String methodName = jsonObject.getString("methodName");
            JSONObject param = jsonObject.getJSONObject("param");

            if (plugin != null) {

                Method method;
                try {
                    // A method taking a JSONObject wins over a no-argument method of the same
                    // name. If neither exists, the second getMethod throws and the outer catch
                    // leaves the result as "".
                    method = plugin.getClass().getMethod(methodName, JSONObject.class);
                } catch (NoSuchMethodException e) {
                    method = plugin.getClass().getMethod(methodName);
                }

                if (method.isAnnotationPresent(CMPluginMethod.class)) {

                    IOnInvokeMethod inv = new OnInvokeMethod(plugin, method, param);

                    if (method.isAnnotationPresent(CMPluginPermission.class)) {
                        CMPluginPermission p = method.getAnnotation(CMPluginPermission.class);

                        // If the check reports no grant, the method never runs and the result
                        // stays "".
                        if (permissionCheck(inv, p.value(), p.msg()))
                            result = String.valueOf(inv.invokeMethod());
                    } else {
                        result = String.valueOf(inv.invokeMethod());
                    }
                } else {

                    Log.e("PluginMgr", "调用了插件:" + plugin.getClass().getName() + "未开放的方法：" + methodName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;
    }

    /**
     * If the dex at getPackageCodePath() cannot be opened, no plugins are registered. A failure
     * while loading or setting up one class is logged, and only that class is skipped.
     */
    private void initPlugins() {

        // 初始插件
        DexFile dexFile = null;
        try {
            dexFile = new DexFile(igm.getActivity().getPackageCodePath());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Enumeration<String> classNames = dexFile.entries();
        while (classNames.hasMoreElements()) {
            String className = classNames.nextElement();

            if (className.contains(PackageName)) {
                try {
                    Class<?> clazz = Class.forName(className);

                    if (clazz.isAnnotationPresent(CMPlugin.class)) {

                        Log.e("PluginMgr", className);
                        IPlugin instance = (IPlugin) clazz.newInstance();    //实例化 对象
                        // privateInitialize hands over the host interface before init runs. If
                        // either call throws, the plugin is left out of entries and out of every
                        // lifecycle list.
                        instance.privateInitialize(igm);
                        instance.init();

                        //map实例集合
                        entries.put(clazz.getSimpleName(), instance);

                        //监听生命周期
                        initActivityLifeCycleListen(clazz, onCreatePlugins, "onCreate");
                        initActivityLifeCycleListen(clazz, onResumePlugins, "onResume");
                        initActivityLifeCycleListen(clazz, onNewIntentPlugins, "onNewIntent", Intent.class);
                        initActivityLifeCycleListen(clazz, onPausePlugins, "onPause");
                        initActivityLifeCycleListen(clazz, onDestroyPlugins, "onDestroy");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            dexFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //initActivityLifeCycleListen
    private void initActivityLifeCycleListen(Class clazz, List<String> mActivityListenList, String methodName, Class<?>... paramType) {
        // getMethod throws NoSuchMethodException instead of returning null. The name is therefore
        // added only when a public method with this name and these parameter types exists
        // (inherited ones count), and otherwise the exception is printed.
        try {
            if (clazz.getMethod(methodName, paramType) != null) {
                mActivityListenList.add(clazz.getSimpleName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //监听Activity生命周期的onCreate方法
    public void onCreate() {
        // Keys are simple names, so if two plugin classes share one, entries keeps the later
        // instance and that instance is called once per list entry.
        for (String key : onCreatePlugins) {
            IPlugin plugin = entries.get(key);
            plugin.onCreate();
        }

    }

    //监听Activity生命周期的onResume方法
    public void onResume() {
        for (String key : onResumePlugins) {
            IPlugin plugin = entries.get(key);
            plugin.onResume();
        }

    }

    //监听Activity生命周期的onNewIntent方法
    public void onNewIntent(Intent intent) {
        for (String key : onNewIntentPlugins) {
            IPlugin plugin = entries.get(key);
            plugin.onNewIntent(intent);
        }


    }

    //监听Activity生命周期的Onpause方法
    public void onPause() {
        for (String key : onPausePlugins) {
            IPlugin plugin = entries.get(key);
            plugin.onPause();
        }

    }

    //监听Activity生命周期的onDestroy方法
    public void onDestroy() {
        for (String key : onDestroyPlugins) {
            IPlugin plugin = entries.get(key);
            plugin.onDestroy();
        }


    }


    public interface IOnInvokeMethod {
        Object invokeMethod();
    }

    class OnInvokeMethod implements IOnInvokeMethod {

        private Method method;
        private IPlugin plugin;
        private JSONObject param;

        public OnInvokeMethod(IPlugin plugin, Method method, JSONObject param) {
            this.plugin = plugin;
            this.method = method;
            this.param = param;
        }

        @Override
        public Object invokeMethod() {
            Object result = null;

            try {
                // The parameter count decides the call shape: either no arguments, or the
                // request's param as the single argument. Reflection errors and exceptions thrown
                // by the plugin are printed and leave the result null.
                if (method.getParameterTypes().length == 0) {
                    result = method.invoke(plugin);
                } else {
                    result = method.invoke(plugin, param);
                }

            } catch (IllegalAccessException e) {

                e.printStackTrace();
            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            } catch (InvocationTargetException e) {

                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Blocks the calling thread until the first emission or 5000 ms. It returns true only when the
     * combined Permission is granted, which with requestEachCombined means every listed permission
     * was granted. A timeout or interrupt returns whatever isGranted holds, which is false unless
     * the callback already set it.
     */
    private boolean permissionCheck(final IOnInvokeMethod inv, String[] permissions, final String[] msg) {

        RxPermissions rxPermission = new RxPermissions(igm.getActivity());

        countDownLatch = new CountDownLatch(1);

        isGranted = false;
        rxPermission.requestEachCombined(permissions).
                subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            isGranted = true;
                            Log.e(TAG, permission.name + " 权限已授予");
                        } else {
                            // Both denial branches show the same dialog and differ only in the
                            // log. A false rationale flag after a denial means the system will not
                            // prompt again, so only the settings page can grant the permission.
                            if (permission.shouldShowRequestPermissionRationale) {
                                // Denied permission without ask never again
                                isGranted = false;
                                Log.e(TAG, permission.name + " is denied. More info should be provided.");
                                showPermissionDialog(stringjoin("、", msg) + "是功能必须权限，如不授予功能将无法正常运行！");
                            } else {
                                // Denied permission with ask never again
                                // Need to go to the settings
                                isGranted = false;
                                Log.e(TAG, permission.name + " is denied.");
                                showPermissionDialog(stringjoin("、", msg) + "是功能必须权限，如不授予功能将无法正常运行！");
                            }
                        }
                        countDownLatch.countDown();
                    }
                });

        try {
            //5秒超时
            countDownLatch.await(5000, TimeUnit.MILLISECONDS);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isGranted;
    }

    /**
     * The Activity receives the settings result under Global.PERMISSION_PLUGIN_REQUEST_CODE; the
     * refused call is not retried here.
     */
    private void showPermissionDialog(String msg) {

        final CustomDialog dialog = new CustomDialog(igm.getActivity());
        dialog.setState("0");
        dialog.setTitle("权限申请提醒");
        dialog.setMsg(msg);

        dialog.setPositiveListener("去授予", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = PermissionsPageManager.getIntent(igm.getActivity());
                igm.getActivity().startActivityForResult(intent, Global.PERMISSION_PLUGIN_REQUEST_CODE);
                dialog.dismiss();

            }
        });

        dialog.setNegateListener("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    public static IPlugin getPluginEntry(String className) {
        return entries.get(className);
    }

    /**
     * Appends the separator after every element, then drops one character, so it relies on a
     * one-character separator such as "、". For example, {"Camera","Microphone"} gives
     * "Camera、Microphone". Null input returns null.
     */
    private String stringjoin(String separator, String[] strings) {

        if (strings == null)
            return null;

        String result = "";

        for (int i = 0; i < strings.length; i++)
            result = result + strings[i] + separator;

        return result.substring(0, result.length() - 1);
    }
}
