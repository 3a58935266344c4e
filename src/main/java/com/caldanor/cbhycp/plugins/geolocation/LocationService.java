/*
 * Answers locate requests with latitude and longitude from the Baidu location SDK, reusing a fix
 * less than a minute old. The fix, its timestamp and the pending callback name are static, so
 * every instance reads and overwrites the same values. locate either replies from that cache or
 * starts a single-shot LocationClient. The LocationListener then caches a GPS, network or offline
 * fix, replies "1" and stops the client through onDestroy, or replies "9" for any other location
 * type. getRetInfo always serializes the current cached coordinates under the given code.
 */
package com.caldanor.cbhycp.plugins.geolocation;

import android.Manifest;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.plugins.CMPluginPermission;

@CMPlugin
public class LocationService extends CMPluginImpl {

    /**
     * Stays 0 until the first valid fix and is reset only when a new one arrives.
     */
    private static long timestamp = 0;
    public static double latitude = 0;
    public static double longitude = 0;
    public static float radius = 0;
    public static int locType = 0;
    /**
     * Only the latest locate's callback is kept, so a second request before the first fix replaces
     * it and the listener replies to the newer caller.
     */
    private static String callback;

    public LocationClient mLocationClient = null;
    private LocationListener myListener = null;

    @CMPluginMethod
    @CMPluginPermission(msg = "定位权限", value = Manifest.permission.ACCESS_FINE_LOCATION)
    public void locate(JSONObject params) {
        callback = params.getString("callback");
        // Integer division turns elapsed milliseconds into whole minutes: a fix from 59,999 ms ago
        // gives 0 and is reused, while one from 60,000 ms gives 1 and triggers a new request.
        // Non-zero coordinates mark that a fix exists.
        if (((System.currentTimeMillis() - timestamp) / (1000 * 60)) < 1 && latitude != 0 && longitude != 0) {
            commAsyncCallback(getRetInfo("1"), callback);
            return;
        }

        // A client left running by an earlier call (e.g. after an error reply) is released first.
        onDestroy();
        // Each request gets its own listener and client, registered before any options are set.
        myListener = new LocationListener();
        mLocationClient = new LocationClient(getContext());
        mLocationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();

        /**
         *可选，设置定位模式，默认高精度
         * LocationMode.Hight_Accuracy：高精度；
         * LocationMode. Battery_Saving：低功耗；
         * LocationMode. Device_Sensors：仅使用设备；
         */
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        /**
         * 可选，设置返回经纬度坐标类型，默认gcj02
         * gcj02：国测局坐标；
         * bd09ll：百度经纬度坐标；
         * bd09：百度墨卡托坐标；
         * 海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
         */
        option.setCoorType("gcj02");

        /**
         *可选，设置发起定位请求的间隔，int类型，单位ms
         * 如果设置为0，则代表单次定位，即仅定位一次，默认为0
         * 如果设置非0，需设置1000ms以上才有效
         */
        option.setScanSpan(0);

        /**
         * 可选，设置是否需要地址信息
         */
        option.setIsNeedAddress(false);

        /**
         * 可选，设置是否使用gps，默认false
         * 使用高精度和仅用设备两种定位模式的，参数必须设置为true
         */
        option.setOpenGps(true);

        /**
         * 可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
         */
        option.setLocationNotify(false);

        /**
         * 可选，设置是否需要位置语义化结果和周边POI结果
         */
        option.setIsNeedLocationDescribe(false);
        option.setIsNeedLocationPoiList(false);

        /**
         * 可选，定位SDK内部是一个service，并放到了独立进程。
         * 设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
         */
        option.setIgnoreKillProcess(true);

        option.SetIgnoreCacheException(false);

        /**
         * 可选，默认false，设置是否允许模拟GPS结果
         */
        option.setEnableSimulateGps(false);

        // Options are applied before start; scan span 0 asks for a single location, so one
        // callback is expected per start.
        mLocationClient.setLocOption(option);
        // start returns at once, and the result arrives later in
        // LocationListener.onReceiveLocation.
        mLocationClient.start();
    }


    @Override
    public void onDestroy() {
        if (mLocationClient != null) {
            // Only a started client is unregistered and stopped; both references are cleared
            // together, so calling again afterward finds a null client and does nothing.
            if (mLocationClient.isStarted()) {
                /**
                 * 注销已注册的监听
                 */
                mLocationClient.unRegisterLocationListener(myListener);
                myListener = null;
                mLocationClient.stop();
                mLocationClient = null;
            }
        }
    }

    /**
     * Coordinates come from the static cache, not from the request: after a fix at 31.2, 121.5,
     * getRetInfo("1") holds retCode "1" with those two values under data.
     */
    private String getRetInfo(String code) {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        jsonObject.put("retCode", code);
        dataObject.put("latitude", latitude);
        dataObject.put("longitude", longitude);
        jsonObject.put("data", dataObject);
        return jsonObject.toString();
    }


    class LocationListener implements BDLocationListener {


        @Override
        public void onReceiveLocation(BDLocation location) {
            // Exactly these three types count as a usable fix; every other type falls through to
            // the error branch.
            if (location.getLocType() == BDLocation.TypeGpsLocation
                    || location.getLocType() == BDLocation.TypeNetWorkLocation
                    || location.getLocType() == BDLocation.TypeOffLineLocation) {
                // The timestamp is stored with the coordinates so that a locate within the next
                // minute reuses them.
                timestamp = System.currentTimeMillis();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                radius = location.getRadius();
                locType = location.getLocType();
                commAsyncCallback(getRetInfo("1"), callback);
                // The client is stopped right after replying, since only one result is needed per
                // request.
                onDestroy();
            } else {
                // The specific error type only selects the log message; the reply is the same "9"
                // for all of them.
                if (location.getLocType() == BDLocation.TypeServerError) {
                    Log.e("BaiduLocationApiDem", "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                    Log.e("BaiduLocationApiDem", "网络不同导致定位失败，请检查网络是否通畅");
                } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                    Log.e("BaiduLocationApiDem", "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                } else {
                    Log.e("BaiduLocationApiDem", "未知原因，状态码：" + location.getLocType());
                }
                // Every other location type replies "9" with the cached coordinates, which are 0
                // before any fix. The client is left running here until the next locate or destroy.
                commAsyncCallback(getRetInfo("9"), callback);
            }
        }

    }

}
