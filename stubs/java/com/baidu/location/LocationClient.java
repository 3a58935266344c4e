// Stand-in for com.baidu.location.LocationClient (Baidu location SDK): fixes come from the device's
// android.location.LocationManager (GPS when the option opens it, and the network provider), converted to the
// option's coordinate type, with the Geocoder's address when asked. A scan span of 0 gives one fix, otherwise one
// every span; with no usable provider the listeners get TypeCriteriaException. Listeners are called on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private static final String TAG = "LocationClient";

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted = false;
    /** 最近一次的设备定位 */
    private Location mLastFix;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        mStarted = true;
        mLastFix = null;
        boolean requested = false;
        String[] providers = mOption.openGps
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, mOption.scanSpan, 0, mProviderListener, Looper.getMainLooper());
                    requested = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, provider + " 不可用：" + e.getMessage());
            }
        }
        if (!requested) {
            // 没有可用的定位来源
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0F));
                }
            });
        }
    }

    public void stop() {
        mStarted = false;
        mLocationManager.removeUpdates(mProviderListener);
        mHandler.removeCallbacks(mTick);
    }

    private final LocationListener mProviderListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!mOption.enableSimulateGps && location.isFromMockProvider()) {
                return;
            }
            boolean first = mLastFix == null;
            mLastFix = location;
            if (!first) {
                return;
            }
            if (mOption.scanSpan == 0) {
                // 单次定位
                mLocationManager.removeUpdates(this);
            } else {
                mHandler.postDelayed(mTick, mOption.scanSpan);
            }
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** 持续定位：每个间隔回调一次最近的定位 */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            deliver(mLastFix);
            mHandler.postDelayed(this, mOption.scanSpan);
        }
    };

    private void deliver(final Location location) {
        // Only GPS or network types are reported for real fixes; unlike the SDK, this stub never
        // gives TypeOffLineLocation, TypeNetWorkException or TypeServerError.
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        double[] latLng = convert(location.getLatitude(), location.getLongitude(), mOption.coorType);
        final BDLocation bdLocation = new BDLocation(type, latLng[0], latLng[1], location.getAccuracy());
        // The address comes from Android's Geocoder rather than the SDK's own service; with no
        // Geocoder, no match or a lookup error, getAddrStr() gives null.
        if (!mOption.isNeedAddress || !Geocoder.isPresent()) {
            notifyListeners(bdLocation);
            return;
        }
        // 地址解析会阻塞，放到后台线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                bdLocation.setAddrStr(address(location));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(bdLocation);
                    }
                });
            }
        }).start();
    }

    private void notifyListeners(BDLocation location) {
        if (!mStarted) {
            return;
        }
        for (BDLocationListener listener : mListeners) {
            listener.onReceiveLocation(location);
        }
    }

    private String address(Location location) {
        try {
            List<Address> list = new Geocoder(mContext, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list == null || list.isEmpty()) {
                return null;
            }
            Address address = list.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                sb.append(address.getAddressLine(i));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "地址解析失败：" + e.getMessage());
            return null;
        }
    }

    // 坐标转换：设备给出 wgs84；gcj02 为国测局坐标（仅中国境内偏移），bd09ll 在 gcj02 上再偏移；其他类型返回 wgs84
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    static double[] convert(double lat, double lng, String coorType) {
        // Only gcj02 and bd09ll are converted; the SDK's bd09 Mercator type, which the SDK does
        // convert, gets the device's WGS84 degrees here.
        if (!"gcj02".equals(coorType) && !"bd09ll".equals(coorType)) {
            return new double[]{lat, lng};
        }
        double[] gcj = (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271)
                ? new double[]{lat, lng} : wgsToGcj(lat, lng);
        if ("gcj02".equals(coorType)) {
            return gcj;
        }
        double x = gcj[1], y = gcj[0], xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    private static double[] wgsToGcj(double lat, double lng) {
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }
}
