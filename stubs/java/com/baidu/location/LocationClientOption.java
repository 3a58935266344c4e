// Stand-in for com.baidu.location.LocationClientOption (Baidu location SDK): the options LocationClient reads.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        /** 高精度：GPS 与网络定位 */
        Hight_Accuracy
    }

    String coorType = "gcj02";
    int scanSpan = 0;
    boolean openGps = false;
    boolean isNeedAddress = false;
    boolean enableSimulateGps = false;

    // 定位方式、GPS 1秒1次、语义化、POI、独立进程、崩溃收集：本实现不提供，设置无效

    public void setLocationMode(LocationMode mode) {
    }

    /** gcj02、bd09ll；其他值返回 wgs84 */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** 0 为单次定位，否则每 scanSpan 毫秒一次 */
    public void setScanSpan(int scanSpan) {
        // The SDK treats spans under 1000 ms as a single fix; here any nonzero span repeats at
        // that interval.
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }

    /** false 时滤掉模拟位置 */
    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }
}
