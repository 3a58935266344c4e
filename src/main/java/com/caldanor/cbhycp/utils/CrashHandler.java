/*
 * Replaces the process-wide default uncaught-exception handler so a crash is recorded before the
 * app exits. init must be called with a Context to save the previous handler and install this
 * singleton. On a crash, app and device details are gathered into the shared infos map, a toast is
 * shown on a separate looper thread, and the stack trace is stored as an INSERT statement in the
 * private errorInfo preferences; after a one-second wait the app exits through MyApplicationExit.
 */
package com.caldanor.cbhycp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * 处理运行时发生的异常对象
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";

    private Context mContext;
    /**
     * Filled by collectDeviceInfo and saveCatchInfo2Db and read by getInsertErrorLogSql. Keys such
     * as userid, username, permission, the screen sizes and sdPath are never put here, so they
     * come out as the text null in the SQL.
     */
    private Map<String, String> infos = new HashMap<String, String>();

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    // CrashHandler实例
    private static CrashHandler instance;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        // 获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, so the previous handler is used
        // only then; any real exception takes the else branch and ends in exit.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The one-second pause gives the toast thread a chance to display before the app
                // exits.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : ", e);
            }
            // 退出应用
            MyApplicationExit.getInstance().exit();
        }
    }

    /**
     * 自定义错误处理，收集错误信息
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // 收集设备参数信息
        collectDeviceInfo(mContext);
        // 使用Toast来显示异常信息
        new Thread() {
            @Override
            public void run() {
                // The crashing thread may be the main thread, whose looper no longer runs, so the
                // toast is shown from a fresh thread that prepares and runs its own Looper;
                // Looper.loop keeps that thread alive until exit.
                Looper.prepare();
                Toast.makeText(mContext, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT)
                        .show();
                Looper.loop();
            }
        }.start();

        saveCatchInfo2Db(ex);
        return true;
    }

    /**
     * 收集设备参数信息
     *
     * @param ctx
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            // If the package lookup throws, none of these keys are added, and the SQL then carries
            // the text null for them.
            if (pi != null) {
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";
                infos.put("versionName", versionName);
                infos.put("versionCode", versionCode);
                infos.put("deviceModel", Build.MODEL);
                infos.put("releaseVersion", Build.VERSION.RELEASE);
                infos.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));
                infos.put("networkType", NetworkUtil.getNetworkType(ctx));
                infos.put("time", DateUtils
                        .getCurrentDateTimeStr("yyyy-MM-dd HH:mm:ss"));

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
    }

    /**
     * 把错误信息生成插入语句，保存到SharedPreferences中
     *
     * @param ex
     */
    private void saveCatchInfo2Db(Throwable ex) {
        ex.printStackTrace();
        StringBuffer buf = new StringBuffer();
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        buf.append(writer.toString());
        infos.put("log", buf.toString());
        String sql = getInsertErrorLogSql(infos);
        SharedPreferences prefs = mContext.getSharedPreferences("errorInfo",
                Context.MODE_PRIVATE);
        // Only the latest crash is kept: the errorLog key is overwritten each time, and commit
        // writes it synchronously before the process exits.
        prefs.edit().putString("errorLog", sql).commit();
    }

    // 转义SQL字符串中的单引号
    private static String sqlValue(String value) {
        // Doubling single quotes keeps a value inside its quoted SQL literal, e.g. it's becomes
        // 'it''s'. A null stays null and is later concatenated as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The column list and the value list hold fifteen entries each in the same order, so a new
     * column must be added at the same position in both.
     */
    private String getInsertErrorLogSql(Map<String, String> infos) {
        StringBuffer sb = new StringBuffer();
        sb.append(" INSERT INTO PUB_APPERROR_LOG (")
                .append(" PUB_APPERROR_ID ")
                .append(", PUB_APPERROR_VERSIONNAME ")
                .append(", PUB_APPERROR_VERSIONCODE ")
                .append(", PUB_APPERROR_USERID ")
                .append(", PUB_APPERROR_USERNAME ")
                .append(", PUB_APPERROR_PERMISSION ")
                .append(", PUB_APPERROR_SCREENHEIGHT ")
                .append(", PUB_APPERROR_SCREENWIDTH ")
                .append(", PUB_APPERROR_SDPATH ")
                .append(", PUB_APPERROR_SDKVERSION ")
                .append(", PUB_APPERROR_DEVICEMODEL ")
                .append(", PUB_APPERROR_RELEASEVERSION ")
                .append(", PUB_APPERROR_NETWORKTYPE ")
                .append(", PUB_APPERROR_LOG ").append(", PUB_APPERROR_TIME ")
                .append(" ) VALUES ( ")
                .append(" '" + MyUtil.getUuidBylength(32) + "' ")
                .append(",'" + sqlValue(infos.get("versionName")) + "' ")
                .append(",'" + sqlValue(infos.get("versionCode")) + "' ")
                .append(",'" + sqlValue(infos.get("userid")) + "' ")
                .append(",'" + sqlValue(infos.get("username")) + "' ")
                .append(",'" + sqlValue(infos.get("permission")) + "' ")
                .append(",'" + sqlValue(infos.get("screenHeight")) + "' ")
                .append(",'" + sqlValue(infos.get("screenWidth")) + "' ")
                .append(",'" + sqlValue(infos.get("sdPath")) + "' ")
                .append(",'" + sqlValue(infos.get("sdkVersion")) + "' ")
                .append(",'" + sqlValue(infos.get("deviceModel")) + "' ")
                .append(",'" + sqlValue(infos.get("releaseVersion")) + "' ")
                .append(",'" + sqlValue(infos.get("networkType")) + "' ")
                .append(",'" + sqlValue(infos.get("log")) + "' ")
                .append(",'" + sqlValue(infos.get("time")) + "' ").append(" ) ");
        return sb.toString();
    }
}
