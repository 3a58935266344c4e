/*
 * Gives the plugin layer one-shot and continuous device location through the Baidu location SDK.
 * locate first reuses a fix cached in static fields when it is less than a minute old. Otherwise
 * it builds a short-lived LocationClient whose listener replies once and then stops that client.
 * startTrace keeps one LocationClient in an instance field, restarts it if it is already running
 * and can post an ongoing notification; stopTrace and traceStatus act on that same field. Every
 * successful fix, single or traced, overwrites the shared static cache that locate reads.
 */
package com.caldanor.igm.plugins.geolocation;

import android.Manifest;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.plugins.CMPluginPermission;
import com.caldanor.cbhycp.utils.DateUtils;
import com.caldanor.cbhycp.utils.StringUtil;
import com.caldanor.igm.core.PluginManager;
import com.caldanor.igm.core.PluginResult;
import com.caldanor.igm.plugins.permissionsetting.PermissionSettingPlugin;

/**
 * 地理定位
 */
@CMPlugin
public class GeolocationPlugin extends CMPluginImpl {

    private static final String JUMP_KEY = "JUMP_KEY";
    private static final String JUMP_SETTING = "1";
    private static final String NOTJUMP_SETTING = "0";
    //时间戳
    private static long timestamp = 0;
    //纬度坐标
    public static double latitude = 0;
    //经度坐标
    public static double longitude = 0;
    //详细的地址描述
    public static String address = "";
    //半径
    public static float radius = 0F;
    //结果类型
    public static int locType;

    /**
     * Held in fields so that stopTrace, traceStatus and a repeated startTrace can reach the
     * running trace; a single locate keeps its client only in its listener.
     */
    public LocationClient traceLocationClient = null;
    private LocationListener traceListener = null;
    /**
     * Created only when startTrace receives a notification object; stopTrace cancels the
     * notification through it.
     */
    private NotificationUtils notifiUtils = null;

    /**
     * 单次定位
     */
    @CMPluginMethod
    @CMPluginPermission(msg = "定位权限", value = Manifest.permission.ACCESS_FINE_LOCATION)
    public void locate(JSONObject args) {

        // A local rather than a field, so each single fix answers its own caller even when several
        // locate calls overlap.
        final String callbackId = args.getString("callbackId");
        //如果距上次定位不超过一分钟,并且上次定位结果有效,直接返回已有结果
        long duration = System.currentTimeMillis() - timestamp;
        // Integer division makes any gap under 60000 ms count as less than a minute, e.g. 59999 /
        // 60000 = 0. A cached fix with latitude or longitude exactly 0, or without an address
        // (as a trace fix leaves it), is never reused.
        if (duration / (60 * 1000) < 1 && GeolocationPlugin.latitude != 0 && GeolocationPlugin.longitude != 0
                && !StringUtil.isEmpty(GeolocationPlugin.address)) {
            // The cached reply has no time field, unlike a fresh fix built by the listener.
            JSONObject res = new JSONObject();
            res.put("latitude", GeolocationPlugin.latitude);
            res.put("longitude", GeolocationPlugin.longitude);
            res.put("address", GeolocationPlugin.address);
            res.put("radius", GeolocationPlugin.radius);
            res.put("locType", GeolocationPlugin.locType);
            sendPluginResult(new PluginResult(PluginResult.Status.OK, res.toString(), callbackId));
            return;
        }

        //坐标类型,默认gcj02
        String coorType = args.getString("coorType");
        // An empty coorType falls back to gcj02, the coordinate system requested when the caller
        // gives none.
        coorType = StringUtil.isEmpty(coorType) ? "gcj02" : coorType;

        //回调监听接口
        LocationListener listener = new LocationListener(callbackId);
        //定位客户端
        LocationClient locationClient = new LocationClient(getContext());
        // The listener needs the client so that it can unregister itself and stop the client after
        // its one reply.
        listener.client = locationClient;
        //注册事件监听
        locationClient.registerLocationListener(listener);
        //配置客户端
        LocationClientOption option = new LocationClientOption();
        //使用高精度模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置坐标模式
        option.setCoorType(coorType);
        // 只定位一次
        option.setScanSpan(0);
        //开启GPS定位
        option.setOpenGps(true);
        // 返回的定位结果包含地址信息
        option.setIsNeedAddress(true);
        // 设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setLocationNotify(false);
        // 设置是否需要位置语义化结果
        option.setIsNeedLocationDescribe(false);
        //设置是否需要POI结果，可以在BDLocation
        option.setIsNeedLocationPoiList(false);
        // 定位SDK内部是一个SERVICE，并放到了独立进程。
        option.setIgnoreKillProcess(true);
        // 设置是否收集Crash信息，默认收集，即参数为false
        option.SetIgnoreCacheException(false);
        // 设置是否需要过滤GPS仿真结果，默认需要，即参数为false
        option.setEnableSimulateGps(false);
        // 设置客户端
        locationClient.setLocOption(option);

        //启动
        locationClient.start();
    }

    /**
     * 持续定位
     */
    @CMPluginMethod
    @CMPluginPermission(msg = "定位权限", value = Manifest.permission.ACCESS_FINE_LOCATION)
    public void startTrace(JSONObject args) {

        //判断是否需要对应用设置电池优化白名单
        checkBatteryOptimizations();

        //如果已在运行,则停止后再启动
        if (traceLocationClient != null && traceLocationClient.isStarted()) {
            // The old listener is detached before the client stops, so its callbackId gets no
            // further results; a client that exists but is not started is not stopped and is
            // simply replaced below.
            traceLocationClient.unRegisterLocationListener(traceListener);
            traceListener = null;
            traceLocationClient.stop();
            traceLocationClient = null;
        }
        //取出参数
        final String callbackId = args.getString("callbackId");

        //坐标类型
        String coorType = args.getString("coorType");
        coorType = StringUtil.isEmpty(coorType) ? "gcj02" : coorType;

        //获取定位间隔时间
        int span = 60;
        // span is in seconds and defaults to 60 when absent. A value below 1 becomes 1, and the
        // result is multiplied by 1000, so span 30 gives a 30000 ms scan interval and 0 gives 1000
        // ms.
        if (!StringUtil.isEmpty(args.getString("span"))) {
            span = args.getIntValue("span");
            //最小为1
            span = span < 1 ? 1 : span;
        }
        //转换为毫秒
        span = span * 1000;

        //回调监听接口
        traceListener = new LocationListener(callbackId, true);
        //定位客户端
        traceLocationClient = new LocationClient(getContext());
        //注册事件监听
        traceLocationClient.registerLocationListener(traceListener);
        //配置客户端
        LocationClientOption option = new LocationClientOption();
        //使用高精度模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置坐标模式
        option.setCoorType(coorType);
        //设置定位间隔时间
        option.setScanSpan(span);
        // 返回的定位结果不包含地址信息
        option.setIsNeedAddress(false);
        // 开启GPS定位
        option.setOpenGps(true);
        // 设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setLocationNotify(false);
        // 设置是否需要位置语义化结果
        option.setIsNeedLocationDescribe(false);
        //设置是否需要POI结果，可以在BDLocation
        option.setIsNeedLocationPoiList(false);
        // 定位SDK内部是一个SERVICE，并放到了独立进程。
        option.setIgnoreKillProcess(true);
        // 设置是否收集Crash信息，默认收集，即参数为false
        option.SetIgnoreCacheException(false);
        // 设置是否需要过滤GPS仿真结果，默认需要，即参数为false
        option.setEnableSimulateGps(false);
        // 设置客户端
        traceLocationClient.setLocOption(option);

        //获取配置
        JSONObject notifi = args.getJSONObject("notification");
        //配置通知
        if (notifi != null) {
            // Shown only when the caller passes a notification object, using its title and text;
            // it stays until stopTrace cancels it.
            notifiUtils = new NotificationUtils(getContext());
            notifiUtils.notify(notifi.getString("title"), notifi.getString("text"));
        }

        //启动
        traceLocationClient.start();
    }

    /**
     * 停止持续定位
     */
    @CMPluginMethod
    public void stopTrace(JSONObject args) {

        //停止定位
        if (traceLocationClient != null && traceLocationClient.isStarted()) {
            traceLocationClient.unRegisterLocationListener(traceListener);
            traceListener = null;
            traceLocationClient.stop();
            traceLocationClient = null;
        }

        //关闭通知
        if (notifiUtils != null) {
            // Cancels by the fixed notification id, so it removes whatever notification the last
            // startTrace posted.
            notifiUtils.cancel();
        }

        //回调
        final String callbackId = args.getString("callbackId");
        // Replies only when a callbackId is given, so a caller can stop tracing without waiting
        // for an answer.
        if (!StringUtil.isEmpty(callbackId)) {
            JSONObject res = new JSONObject();
            res.put("status", true);
            sendPluginResult(new PluginResult(PluginResult.Status.OK, res.toString(), callbackId));
        }
    }

    /**
     * 查询持续定位的状态
     */
    @CMPluginMethod
    public void traceStatus(JSONObject args) {

        final String callbackId = args.getString("callbackId");

        JSONObject res = new JSONObject();
        PluginResult result;
        // Tracing counts as running when the client exists and the SDK reports it started. Both
        // branches reply OK and differ only in the status flag.
        if (traceLocationClient != null && traceLocationClient.isStarted()) {
            res.put("status", true);
            result = new PluginResult(PluginResult.Status.OK, res.toString(), callbackId);
        } else {
            res.put("status", false);
            result = new PluginResult(PluginResult.Status.OK, res.toString(), callbackId);
        }
        sendPluginResult(result);
    }

    /**
     * 检查应用电池优化
     */
    private void checkBatteryOptimizations() {

        //查询应用电池优化状态
        PermissionSettingPlugin plugin = (PermissionSettingPlugin) PluginManager.getPluginEntry("PermissionSettingPlugin");
        // Looks the plugin up by its registered name and passes null args; the cast assumes that
        // entry is a PermissionSettingPlugin.
        plugin.checkForBatteryOptimizations(null);
    }

    /**
     * Turns each BDLocation into a PluginResult for one callback. keepCallback chooses between a
     * trace listener that stays registered and a single-fix listener that shuts its client down
     * after replying.
     */
    class LocationListener extends BDAbstractLocationListener {

        private String callbackId;
        /**
         * True only for the trace listener that startTrace creates; the one-argument constructor
         * used by locate sets false.
         */
        private boolean keepCallback;
        //单次定位的客户端
        private LocationClient client;

        public LocationListener(String callbackId) {
            this.callbackId = callbackId;
            this.keepCallback = false;
        }

        public LocationListener(String callbackId, boolean keepCallback) {
            this.callbackId = callbackId;
            this.keepCallback = keepCallback;
        }

        @Override
        public void onReceiveLocation(BDLocation location) {

            PluginResult result;

            // GPS, network and offline fixes count as success, and they alone refresh the static
            // cache; every other location type is reported as an error.
            if (location.getLocType() == BDLocation.TypeGpsLocation
                    || location.getLocType() == BDLocation.TypeNetWorkLocation
                    || location.getLocType() == BDLocation.TypeOffLineLocation) {

                //记录时间戳
                timestamp = System.currentTimeMillis();
                //将调用结果存入到类变量中
                GeolocationPlugin.latitude = location.getLatitude();
                GeolocationPlugin.longitude = location.getLongitude();
                // Tracing turns off setIsNeedAddress, so a trace fix leaves no cached address and
                // locate then takes a fresh fix.
                GeolocationPlugin.address = location.getAddrStr();
                GeolocationPlugin.radius = location.getRadius();
                GeolocationPlugin.locType = location.getLocType();
                //构建结果并回调
                JSONObject res = new JSONObject();
                res.put("latitude", GeolocationPlugin.latitude);
                res.put("longitude", GeolocationPlugin.longitude);
                res.put("address", GeolocationPlugin.address);
                res.put("radius", GeolocationPlugin.radius);
                res.put("locType", GeolocationPlugin.locType);
                // The time is read when the result is built, not taken from the SDK fix.
                res.put("time", DateUtils.getCurrentDateTime());
                Log.e("GeolocationPlugin", res.toString());
                //回调
                result = new PluginResult(PluginResult.Status.OK, res.toString(), callbackId);
            } else {

                String detailMsg;
                // Known failure types get a fixed explanation, and any other type falls through to
                // the last branch with its numeric type appended.
                if (location.getLocType() == BDLocation.TypeServerError) {
                    detailMsg = "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因";
                } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                    detailMsg = "网络不同导致定位失败，请检查网络是否通畅";
                    Log.e("BaiduLocationApiDem", "");
                } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                    detailMsg = "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机";
                } else {
                    detailMsg = "未知原因，状态码：" + location.getLocType();
                }
                Log.e("GeolocationPlugin", detailMsg);
                //回调
                result = new PluginResult(PluginResult.Status.ERROR, detailMsg, callbackId);
            }
            //持续定位需设置回调状态
            result.setKeepCallback(keepCallback);
            sendPluginResult(result);
            //单次定位完成，停止客户端并注销监听
            if (!keepCallback) {
                // client is set only by locate, so this branch must run only for a single-fix
                // listener; the trace listener never reaches it because its keepCallback is true.
                client.unRegisterLocationListener(this);
                client.stop();
            }
        }
    }
}
