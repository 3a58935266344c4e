/*
 * Watches connectivity changes and exposes network queries to the plugin host. init registers a
 * broadcast receiver for connectivity actions, and onDestroy unregisters it. On each broadcast the
 * receiver reads the active network from the ConnectivityManager and turns it into a JSON object
 * with type and extraInfo keys. It keeps that object in lastInfo, then raises networkOffline when
 * the type is none and networkOnline otherwise, passing the JSON text. isConnect, getNetworkType
 * and ping do not touch that state and delegate straight to NetworkUtil.
 */
package com.caldanor.igm.plugins.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.utils.NetworkUtil;
import com.caldanor.igm.core.listener.EventEnum;
import com.caldanor.igm.utils.LOG;

import java.util.Locale;

@CMPlugin()
public class NetworkPlugin extends CMPluginImpl {
    private static final String TAG = "NetworkPlugin";
    /**
     * Holds the receiver registered by startListen; stopListen unregisters it and sets it back to
     * null.
     */
    BroadcastReceiver receiver;
    /**
     * Looked up in startListen and read by the receiver on each broadcast to get the active
     * network.
     */
    ConnectivityManager connectivityManager;

    /**
     * Values that can be reported as the type; the 2g, 3g, 4g and wifi strings equal those in the
     * second group, so either constant compares the same.
     */
    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_ETHERNET = "ethernet";
    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_2G = "2g";
    public static final String TYPE_3G = "3g";
    public static final String TYPE_4G = "4g";
    public static final String TYPE_NONE = "none";
    public static final String TYPE_ETHERNET_SHORT = "eth";
    public static final String WIMAX = "wimax";
    public static final String MOBILE = "mobile";
    public static final String CELLULAR = "cellular";


    /**
     * Lower-cased network type and subtype names that getType compares against.
     */
    public static final String GSM = "gsm";
    public static final String TWO_G = "2g";
    public static final String THREE_G = "3g";
    public static final String FOUR_G = "4g";
    public static final String WIFI = "wifi";
    public static final String UMTS = "umts";
    public static final String CDMA = "cdma";
    public static final String ONEXRTT = "1xrtt";
    public static final String LTE = "lte";
    public static final String EHRPD = "ehrpd";
    public static final String HSPA = "hspa";
    public static final String HSDPA = "hsdpa";
    public static final String HSUPA = "hsupa";
    public static final String HSPA_PLUS = "hspa+";
    public static final String UMB = "umb";
    public static final String EDGE = "edge";
    public static final String GPRS = "gprs";

    /**
     * Null until the first broadcast arrives; from then on it holds the last computed connection
     * info.
     */
    private JSONObject lastInfo = null;

    @Override
    public void init() {
        startListen();
    }

    @Override
    public void onDestroy() {
        stopListen();
    }

    @CMPluginMethod()
    public Boolean isConnect() {
        return NetworkUtil.isConnect(getContext());
    }

    @CMPluginMethod()
    public String getNetworkType() {
        return NetworkUtil.getNetworkType(getContext());
    }

    /**
     * A missing or zero timeOut falls back to 3, since getIntValue yields 0 for an absent key; a
     * parameter with only an ip key pings with 3, while timeOut 5 passes 5.
     */
    @CMPluginMethod
    public Boolean ping(JSONObject parm) {
        return NetworkUtil.Ping(parm.getString("ip"), parm.getIntValue("timeOut") == 0 ? 3 : parm.getIntValue("timeOut"));
    }

    /**
     * Called when the receiver is no longer needed.
     */
    public void stopListen() {
        // The field is nulled in finally, so a failed unregister is only logged and a second call
        // does nothing.
        if (this.receiver != null) {
            try {
                this.getContext().unregisterReceiver(this.receiver);
            } catch (Exception e) {
                LOG.e(TAG, "Error unregistering network receiver: " + e.getMessage(), e);
            } finally {
                this.receiver = null;
            }
        }
    }


    /**
     * Store the latest connection info if it changed.
     *
     * @param info the active network info
     */
    private void updateConnectionInfo(NetworkInfo info) {
        // lastInfo is replaced only when the content differs; since equals(null) is false, the
        // first call always stores the result.
        JSONObject thisInfo = getConnectionInfo(info);
        if (!thisInfo.equals(this.lastInfo)) {
            this.lastInfo = thisInfo;
        }
    }

    /**
     * Get the latest network connection information
     * @return a JSONObject that represents the network info
     */
    private JSONObject getConnectionInfo(NetworkInfo info) {
        // With no active network, type stays none and extraInfo stays empty.
        String type = TYPE_NONE;
        String extraInfo = "";
        if (info != null) {
            // If we are not connected to any network set type to none
            if (!info.isConnected()) {
                type = TYPE_NONE;
            } else {
                type = getType(info);
            }
            // extraInfo is read even when the network is not connected, so a known but unconnected
            // network still reports it.
            extraInfo = info.getExtraInfo();
        }
        LOG.d(TAG, "Connection Type: " + type);
        LOG.d(TAG, "Connection Extra Info: " + extraInfo);
        JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("extraInfo", extraInfo);
        return object;
    }

    /**
     * Map the network info to a connection type name
     *
     * @param info
     * @return the connection type
     */
    private String getType(NetworkInfo info) {
        // Compares the lower-cased type name: WIFI gives wifi, ETHERNET or any name starting with
        // eth (such as eth0) gives ethernet, and MOBILE or CELLULAR goes on to the subtype name.
        if (info != null) {
            String type = info.getTypeName().toLowerCase(Locale.US);

            LOG.d(TAG, "toLower : " + type.toLowerCase(Locale.US) );
            LOG.d(TAG, "wifi : " + WIFI );
            if (type.equals(WIFI)) {
                return TYPE_WIFI;
            } else if (TYPE_ETHERNET.equals(type.toLowerCase(Locale.US)) || type.toLowerCase(Locale.US).startsWith(TYPE_ETHERNET_SHORT)) {
                return TYPE_ETHERNET;
            }else if (type.equals(MOBILE) || type.equals(CELLULAR)) {
                type = info.getSubtypeName().toLowerCase(Locale.US);
                // Subtype buckets: LTE gives 4g, HSPA gives 3g but HSPA+ gives 4g, and any name
                // starting with cdma counts as 3g; an unmatched subtype, or a type name matching
                // no branch, ends at unknown.
                if (type.equals(GSM) || type.equals(GPRS) || type.equals(EDGE) || type.equals(TWO_G)) {
                    return TYPE_2G;
                } else if (type.startsWith(CDMA) || type.equals(UMTS) || type.equals(ONEXRTT) || type.equals(EHRPD) || type.equals(HSUPA) || type.equals(HSDPA) || type.equals(HSPA) || type.equals(THREE_G)) {
                    return TYPE_3G;
                } else if (type.equals(LTE) || type.equals(UMB) || type.equals(HSPA_PLUS) || type.equals(FOUR_G)) {
                    return TYPE_4G;
                }
            }
        } else {
            return TYPE_NONE;
        }
        return TYPE_UNKNOWN;
    }

    public void startListen() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);


        // Runs on each connectivity broadcast; an event is raised every time, whether or not the
        // info changed.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConnectionInfo(connectivityManager.getActiveNetworkInfo());
                // lastInfo is non-null here because updateConnectionInfo stores the first result
                // unconditionally.
                LOG.d(TAG, "startListen: " +lastInfo.toString());
                if (TYPE_NONE.equals(lastInfo.getString("type")))
                    igm.onEvent(EventEnum.networkOffline.getName(), lastInfo.toString());
                else
                    igm.onEvent(EventEnum.networkOnline.getName(), lastInfo.toString());
            }
        };

        // Registers the same instance stored in the field, which is the one stopListen later
        // unregisters.
        getContext().registerReceiver(this.receiver, intentFilter);

    }
}
