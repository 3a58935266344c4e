/*
 * Wraps the platform fingerprint manager. Callers check isSupport and isHasEnrolledFingerprints,
 * register a listener, then call startAuthenticate. Matches, mismatches and terminal errors arrive
 * through one callback object that forwards them to the listener. The cancellation signal and the
 * authenticating flag are static, so every instance sees, and can cancel, the same running
 * authentication. The failure count and listener belong to each instance.
 */
package com.caldanor.cbhycp.plugins.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

/**
 * 指纹核心类, 基于系统 FingerprintManager (Android 6.0 及以上)
 */
public class FingerprintCore {

    private static final String TAG = "FingerprintCore";

    private FingerprintManager mFingerprintManager;
    // 正在进行的认证属于设备, 各实例共用
    private static CancellationSignal mCancellationSignal;
    private IFingerprintResultListener mFpResultListener;
    /**
     * Static like the signal. It is set when authenticate is accepted and cleared on success, on
     * error or in onDestroy, but not on a mismatch.
     */
    private static boolean isAuthenticating = false;
    private int mFailedTimes = 0;//本次认证失败次数

    public interface IFingerprintResultListener {
        void onAuthenticateSuccess();

        void onAuthenticateFailed(int failCount);

        void onAuthenticateError(int errMsgId);

        void onStartAuthenticateResult(boolean isSuccess);
    }

    public FingerprintCore(Context context) {
        // 6.0 以下没有指纹接口, mFingerprintManager 为 null 即不支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }
    }

    public void setFingerprintResultListener(IFingerprintResultListener listener) {
        mFpResultListener = listener;
    }

    /**
     * 硬件是否存在
     */
    public boolean isSupport() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected();
    }

    /**
     * 是否录入了指纹
     */
    public boolean isHasEnrolledFingerprints() {
        return mFingerprintManager != null && mFingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isAuthenticating() {
        return isAuthenticating;
    }

    /**
     * 开始认证, 结果经 AuthenticationCallback 在主线程回到监听器
     */
    public void startAuthenticate() {
        // The count restarts with each session, so the listener receives failCount 1, 2, 3 and so
        // on within one session.
        mFailedTimes = 0;
        mCancellationSignal = new CancellationSignal();
        try {
            // This needs a non-null manager, so it may only be called after isSupport returned
            // true. No crypto object is passed and the flags are 0.
            mFingerprintManager.authenticate(null, mCancellationSignal, 0, mAuthCallback, null);
            isAuthenticating = true;
        } catch (SecurityException e) {
            // 没有指纹权限
            Log.e(TAG, "startAuthenticate", e);
            isAuthenticating = false;
        }
        // The listener learns synchronously whether the sensor started listening; false means the
        // permission check threw.
        if (mFpResultListener != null) {
            mFpResultListener.onStartAuthenticateResult(isAuthenticating);
        }
    }

    /**
     * 取消认证, 系统随后以错误码 5 (FINGERPRINT_ERROR_CANCELED) 回调 onAuthenticateError
     */
    public void onDestroy() {
        // Because the signal is static, this cancels an authentication started by any instance.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        isAuthenticating = false;
    }

    private final FingerprintManager.AuthenticationCallback mAuthCallback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            isAuthenticating = false;
            if (mFpResultListener != null) {
                mFpResultListener.onAuthenticateSuccess();
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // 指纹不匹配, 系统继续等待下一次按压
            mFailedTimes++;
            if (mFpResultListener != null) {
                mFpResultListener.onAuthenticateFailed(mFailedTimes);
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            isAuthenticating = false;
            if (mFpResultListener != null) {
                mFpResultListener.onAuthenticateError(errMsgId);
            }
        }
    };
}
