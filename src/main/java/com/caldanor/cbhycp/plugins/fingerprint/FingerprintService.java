/*
 * Exposes fingerprint checks as plugin methods. isSupport answers at once with a RETCODE key,
 * while startAuthenticate replies through commAsyncCallback under the caller's callback name. Both
 * methods build a fresh FingerprintCore and store it in mFingerprintCore, which cancelAuthenticate
 * and onDestroy release and null. Missing hardware, no enrolled fingerprints or an authentication
 * already running are answered immediately. Otherwise the inner listener turns the core's success,
 * failure and error events into JSON replies built by getRetInfo.
 */
package com.caldanor.cbhycp.plugins.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;

@CMPlugin
public class FingerprintService extends CMPluginImpl {

    /**
     * Shared by all plugin methods; replaced on each isSupport or startAuthenticate call and
     * released by cancelAuthenticate or onDestroy.
     */
    private FingerprintCore mFingerprintCore;//指纹核心类

    @Override
    public void onDestroy() {
        if (mFingerprintCore != null) {
            mFingerprintCore.onDestroy();
            mFingerprintCore = null;
        }
    }

    /**
     * Hardware is checked before enrollment, so a device without a sensor reports "2"; "1" comes
     * back only when both checks pass, and "3" when fingerprints are missing.
     */
    @CMPluginMethod
    public String isSupport() {
        mFingerprintCore = new FingerprintCore(getContext());
        if (mFingerprintCore.isSupport()) {
            if (mFingerprintCore.isHasEnrolledFingerprints()) {
                return FingerprintConstant.RETCODE.SUCCESS.getKey();
            } else {
                return FingerprintConstant.RETCODE.DISABLE.getKey();
            }
        } else {
            return FingerprintConstant.RETCODE.UNSUPPORT.getKey();
        }
    }

    @CMPluginMethod
    public void startAuthenticate(JSONObject params) {

        final String callback = params.getString("callback");
        // The callback name is bound to this call's listener, so later events reply to the caller
        // that started this authentication.
        FingerprintResultListener listener = new FingerprintResultListener();
        listener.setCallBack(callback);
        mFingerprintCore = new FingerprintCore(getContext());
        mFingerprintCore.setFingerprintResultListener(listener);
        //硬件是否存在
        if (mFingerprintCore.isSupport()) {
            //指纹是否录入了
            if (mFingerprintCore.isHasEnrolledFingerprints()) {
                //是否正在认证
                if (mFingerprintCore.isAuthenticating()) {
                    commAsyncCallback(getRetInfo(FingerprintConstant.RETCODE.DOING), callback);
                } else {
                    // Only this branch leaves the reply pending; the listener answers once the
                    // core reports a result.
                    Log.e("FingerprintService","startAuthenticate");
                    //开始指纹验证
                    mFingerprintCore.startAuthenticate();
                }
            } else {
                commAsyncCallback(getRetInfo(FingerprintConstant.RETCODE.DISABLE), callback);
            }
        } else {
            commAsyncCallback(getRetInfo(FingerprintConstant.RETCODE.UNSUPPORT), callback);
        }
    }

    @CMPluginMethod
    public void cancelAuthenticate() {
        if (mFingerprintCore != null) {

            // Nulling the field after release means a later onDestroy or cancel call does nothing.
            mFingerprintCore.onDestroy();
            mFingerprintCore = null;
        }
    }

    /**
     * Builds the reply from the code's two fields; for DISABLE it holds retCode "3" and data.msg
     * set to that code's description.
     */
    private String getRetInfo(FingerprintConstant.RETCODE retcode) {
        JSONObject json = new JSONObject();
        JSONObject dataObject = new JSONObject();
        json.put("retCode", retcode.getKey());
        dataObject.put("msg", retcode.getValue());

        json.put("data", dataObject);
        return json.toString();
    }

    /**
     * Non-static inner class, so it can reach the enclosing plugin's commAsyncCallback and
     * getRetInfo.
     */
    class FingerprintResultListener implements FingerprintCore.IFingerprintResultListener {

        private String callback;

        public void setCallBack(String callback) {
            this.callback = callback;
        }

        @Override
        public void onAuthenticateSuccess() {
            Log.e("FingerprintService", "onAuthenticateSuccess");
            commAsyncCallback(getRetInfo(FingerprintConstant.RETCODE.SUCCESS), callback);
        }

        @Override
        public void onAuthenticateFailed(int failCount) {
            // Each failed attempt replies "0"; failCount is only logged, so this listener never
            // sends FAILETOOMUCH "5".
            Log.e("FingerprintService", "onAuthenticateFailed:" + failCount);
            commAsyncCallback(getRetInfo(FingerprintConstant.RETCODE.FAILE), callback);
        }

        @Override
        public void onAuthenticateError(int errMsgId) {
            Log.e("FingerprintService", "onAuthenticateError:" + errMsgId);
            // FINGERPRINT_ERROR_CANCELED ends without any callback. Every other error code reports "9".
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                return;
            }
            commAsyncCallback(getRetInfo(FingerprintConstant.RETCODE.ERROR), callback);
        }

        @Override
        public void onStartAuthenticateResult(boolean isSuccess) {
            // The start result is only logged and produces no reply; the caller hears back only on
            // success, failure or a non-cancel error.
            Log.e("FingerprintService", "onStartAuthenticateResult" + isSuccess);

        }
    }
}
