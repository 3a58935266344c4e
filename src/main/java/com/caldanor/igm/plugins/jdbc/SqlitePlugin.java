/*
 * Lets the web front end run SQL against the app's SQLite database and move that database file
 * over HTTP. The two SQL methods parse positional parameters, run the statement through a new
 * SqliteDBUtils, and report errors as the exception message with ERROR status; they return the
 * text result and, unless sync is true, also send it to the callback id. Upload sends the database
 * file, while download fetches a file into the cache folder and, on success, moves it over the
 * database file. Both transfers keep their pending request in the shared call field so the
 * progress dialog's cancel button can stop it, and their callbacks set it back to null when they
 * finish.
 */
package com.caldanor.igm.plugins.jdbc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.StringUtil;
import com.caldanor.cbhycp.view.alertDialog.HorizontalProgressBarDialog;
import com.caldanor.igm.core.PluginResult;
import com.caldanor.igm.plugins.http.HttpConfig;
import com.caldanor.igm.plugins.http.ProgressCallback;
import com.caldanor.igm.plugins.http.RequestManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

@CMPlugin
public class SqlitePlugin extends CMPluginImpl {
    /**
     * These defaults apply only when the caller's params have no showProgress or showToast key.
     */
    private static final boolean SHOW_PROGRESS = true;//是否显示进度框
    private static final boolean SHOW_TOAST = true;//是否显示提示信息
    // 当前的上传/下载请求
    Call call = null;


    /**
     * Runs a query and returns its rows as a JSON array string, or the exception message when it
     * fails.
     */
    @CMPluginMethod
    public String execSelectSQL(JSONObject params) {
        String callbackId = params.getString("callbackId");
        String sql = params.getString("sql");
        String parameters = params.getString("parameters");
        JSONArray parametersArray = null;
        if(!StringUtils.isEmpty(parameters)){
            try{
                // Text that parses to something other than an array makes this cast throw, so it
                // also takes the comma split below; text that fails to parse, such as x,y, is
                // bound as the two strings x and y.
                parametersArray = (JSONArray)JSON.parse(parameters);
            }catch (Exception e){
                // parameters不是JSON数组时，按逗号分隔转换成JSONArray
                parametersArray = JSON.parseArray(JSON.toJSONString(parameters.split(",")));
            }
        }
        Boolean sync = params.getBoolean("sync");//sync 为 true 表示同步执行，直接返回执行结果，否则异步执行，执行结果通过回调给H5
        SqliteDBUtils sqliteDBUtils = new SqliteDBUtils();
        PluginResult.Status status = null;
        Object result = new ArrayList<>();
        try {
            // An absent or empty list runs the SQL unchanged; otherwise every element is turned
            // into a String, so [1,"b"] binds "1" and "b".
            if (parametersArray == null || parametersArray.size() == 0) {
                result = sqliteDBUtils.queryResultList(sql);
            } else {
                result = sqliteDBUtils.queryResultList(sql, parametersArray.toJavaList(String.class).toArray(new String[0]));
            }
            status = PluginResult.Status.OK;
            // Serialising the rows here keeps the String cast below valid on success; on error,
            // result holds the message instead.
            result = JSONArray.toJSONString(result);
        }catch (Exception e){
            status = PluginResult.Status.ERROR;
            result = e.getMessage();
        }
        // A sync value of null or false counts as asynchronous, so the result goes to callbackId;
        // in both cases it is also returned.
        if(!Boolean.TRUE.equals(sync)) {
            sendPluginResult(new PluginResult(status, (String)result, callbackId));
        }
        return (String)result;
    }

    /**
     * Runs a statement with the same parameter handling as execSelectSQL and returns whatever
     * extSql yields, turned into text by String.valueOf.
     */
    @CMPluginMethod
    public String execUpdateSQL(JSONObject params) {
        String callbackId = params.getString("callbackId");
        String sql = params.getString("sql");
        String parameters = params.getString("parameters");
        JSONArray parametersArray = null;
        if(!StringUtils.isEmpty(parameters)){
            try{
                parametersArray = (JSONArray)JSON.parse(parameters);
            }catch (Exception e){
                // parameters不是JSON数组时，按逗号分隔转换成JSONArray
                parametersArray = JSON.parseArray(JSON.toJSONString(parameters.split(",")));
            }
        }
        Boolean sync = params.getBoolean("sync");//sync 为 true 表示同步执行，直接返回执行结果，否则异步执行，执行结果通过回调给H5
        SqliteDBUtils sqliteDBUtils = new SqliteDBUtils();
        PluginResult.Status status = null;
        String result;
        try {
            if (parametersArray == null || parametersArray.size() == 0) {
                result = String.valueOf(sqliteDBUtils.extSql(sql));
            } else {
                result = String.valueOf(sqliteDBUtils.extSql(sql, parametersArray.toJavaList(String.class).toArray(new String[0])));
            }
            status = PluginResult.Status.OK;
        }catch (Exception e){
            status = PluginResult.Status.ERROR;
            result = e.getMessage();
        }
        if(!Boolean.TRUE.equals(sync)) {
            sendPluginResult(new PluginResult(status, result, callbackId));
        }
        return result;
    }

    /**
     * Uploads the app's SQLite database file to url as a single file, with the optional params
     * object sent as JSON text.
     */
    @CMPluginMethod
    public void upload(JSONObject params) throws FileNotFoundException {
        // 请求URL
        String url = params.getString("url");
        // 回调ID
        String callbackId = params.getString("callbackId");
        // 参数
        JSONObject param = params.getJSONObject("params");

        boolean showProgress = SHOW_PROGRESS;
        if(params.containsKey("showProgress")){
            showProgress = params.getBoolean("showProgress");
        }
        boolean showToast = SHOW_TOAST;
        if(params.containsKey("showToast")){
            showToast = params.getBoolean("showToast");
        }
        // An empty url fails at once with PARAMS_EXCEPTION; no dialog has been made yet, so null
        // is passed and only the toast and callback run.
        if (StringUtil.isEmpty(url)) {
            android.util.Log.e("FileService", "文件url为空！");
            uploadFailureV4("文件url为空！", PluginResult.Status.PARAMS_EXCEPTION,
                    null, showToast, callbackId);
            return;
        }
        // 上传过程中 HTTP设置
        HttpConfig config = null;
        // 超时时间设置
        if (params.containsKey("timeout")) {
            // config stays null unless a timeout key is present, and a value of zero or less gives
            // a config with no timeout set.
            config = new HttpConfig();
            int timeout = params.getInteger("timeout");
            if (timeout > 0) {
                config.setTimeout(timeout);
            }
        }
        UploadFileCallback uploadFileCallback = new UploadFileCallback();
        uploadFileCallback.setCallBackId(callbackId);
        uploadFileCallback.setShowToast(showToast);
        // The dialog is shown before the request starts, and the callback gets its handle so
        // progress updates and the final dismiss reach it.
        if (showProgress) {
            ProgressDialog pdialog = createProgressDialog("正在上传");// 显示ProgressDialog对话框
            uploadFileCallback.setProgressDialog(pdialog);
        }
        List<File> files = new ArrayList<>();
        //获取sqlite数据库文件
        files.add(getContext().getDatabasePath(SqliteDBUtils.DB_NAME));

        // 发起请求
        call = RequestManager.getInstance(getContext()).upLoadFile(url, files, param == null ? null : param.toJSONString(), config, uploadFileCallback);
    }

    /**
     * Fetches url into FileUtil.CACHE_FOLDER; on success the callback moves the file over the
     * database file, so the download replaces the current database.
     */
    @CMPluginMethod
    public void download(JSONObject params) {
        // 请求URL
        String url = params.getString("url");
        // 回调ID
        String callbackId = params.getString("callbackId");
        // 参数
        JSONObject param = params.getJSONObject("params");

        boolean showProgress = SHOW_PROGRESS;
        if(params.containsKey("showProgress")){
            showProgress = params.getBoolean("showProgress");
        }

        boolean showToast = SHOW_TOAST;
        if(params.containsKey("showToast")){
            showToast = params.getBoolean("showToast");
        }
        if (StringUtil.isEmpty(url)) {
            android.util.Log.e("SqlitePlugin", "文件url为空！");
            downloadFailureV4("文件url为空！", PluginResult.Status.PARAMS_EXCEPTION,
                    null, showToast, callbackId);
            return;
        }
        // 下载过程中 HTTP设置
        HttpConfig config = null;
        // 超时时间设置
        if (params.containsKey("timeout")) {
            config = new HttpConfig();
            int timeout = params.getInteger("timeout");
            if (timeout > 0) {
                config.setTimeout(timeout);
            }
        }
        DownloadFileCallback downloadFileCallback = new DownloadFileCallback();
        downloadFileCallback.setCallBackId(callbackId);
        downloadFileCallback.setShowToast(showToast);
        if (showProgress) {
            ProgressDialog pdialog = createProgressDialog("正在下载");
            downloadFileCallback.setProgressDialog(pdialog);
        }
        // 发起请求
        call = RequestManager.getInstance(getContext()).downLoadFile(url, FileUtil.CACHE_FOLDER, param == null ? null : param.toJSONString(), config, downloadFileCallback);
    }


    /**
     * 下载失败后的提示
     */
    private void downloadFailureV4(String errorMsg, PluginResult.Status status, ProgressDialog pdialog, boolean showToast, String callbackId) {
        // pdialog is null when progress was turned off or the url check failed, so the dismiss
        // runs only for a dialog that exists and is still visible.
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }

        if (showToast) {
            Toast.makeText(getContext(), "下载失败", Toast.LENGTH_LONG).show();
        }
        failureCallbackV4(errorMsg, status, callbackId);
    }

    /**
     * 失败后，发送给前台
     */
    private void failureCallbackV4(String errorMsg, PluginResult.Status status, String callbackId) {
        // 回调给前台，失败
        if (!StringUtil.isEmpty(callbackId)) {
            // With no callback id nothing is sent, but call is still cleared, so a later cancel
            // press finds no request.
            PluginResult result = new PluginResult(status, errorMsg, callbackId);
            sendPluginResult(result);
        }
        call = null;
    }

    /**
     * 上传失败后的提示
     */
    private void uploadFailureV4(String errorMsg, PluginResult.Status status, ProgressDialog pdialog, boolean showToast, String callbackId) {
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }

        if (showToast) {
            Toast.makeText(getContext(), "上传失败", Toast.LENGTH_LONG).show();
        }
        failureCallbackV4(errorMsg, status, callbackId);
    }

    /**
     * 进度提示框
     */
    private ProgressDialog createProgressDialog(String msg) {
        // A maximum of 100 means the progress values passed from the callbacks are shown on a 0 to
        // 100 scale.
        ProgressDialog pdialog = new ProgressDialog(getContext(), 0);
        // Back dismisses the dialog without cancelling the request; only the button below cancels
        // call.
        pdialog.setCancelable(true);
        pdialog.setMax(100);
        // 水平进度条
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdialog.setTitle(msg);
        pdialog.setMessage("请稍后...");
        pdialog.setProgress(0);
        pdialog.setButton(ProgressDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button reads the shared call field when it is pressed, so it cancels
                // whichever transfer is current at that moment, and does nothing once a finished
                // transfer has cleared the field.
                if (call != null) {
                    call.cancel();
                }
            }

        });
        pdialog.show();
        return pdialog;
    }

    /**
     * Holds the settings for one upload; upload calls the setters before it starts the request, so
     * every later event sees them.
     */
    class UploadFileCallback implements ProgressCallback {
        private String callbackId;
        private boolean showToast;
        private ProgressDialog pdialog;
        private HorizontalProgressBarDialog progressBarDialog = new HorizontalProgressBarDialog(getContext());

        public void setCallBackId(String callbackId) {
            this.callbackId = callbackId;
        }

        public void setShowToast(boolean showToast) {
            this.showToast = showToast;
        }

        public void setProgressDialog(ProgressDialog pdialog) {
            this.pdialog = pdialog;
        }

        public UploadFileCallback() {
            // 进度条
            progressBarDialog.setMessage("正在上传文件......");
        }

        @Override
        public void onReqProgress(int progress, long currentBytes, long totalBytes, long speed, boolean done) {
            // A missing dialog means progress display was turned off, so progress events are
            // ignored.
            if (pdialog == null) {
                return;
            }
            pdialog.setProgress(progress);
        }

        @Override
        public void onReqSuccess(String result) {
            if (showToast) {
                Toast.makeText(getContext(), "上传成功", Toast.LENGTH_LONG).show();
            }

            // 关闭进度条
            if (pdialog != null && pdialog.isShowing()) {
                pdialog.dismiss();
            }
            // 回调给前台
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result, this.callbackId);
            // The server's response text goes to the front end unchanged, with OK status.
            sendPluginResult(pluginResult);
            // 状态置空
            call = null;
        }

        @Override
        public void onReqFailed(String errorMsg) {
            // Failures take the shared path, which closes the dialog, shows the toast if enabled,
            // reports ERROR and clears call.
            uploadFailureV4(errorMsg, PluginResult.Status.ERROR,
                    pdialog, showToast, this.callbackId);
        }
    }

    /**
     * Holds the settings for one download and, on success, puts the fetched file in place of the
     * database before it reports.
     */
    class DownloadFileCallback implements ProgressCallback {

        private String callbackId;
        private boolean showToast;
        private ProgressDialog pdialog;

        public void setCallBackId(String callbackId) {
            this.callbackId = callbackId;
        }

        public void setShowToast(boolean showToast) {
            this.showToast = showToast;
        }

        public void setProgressDialog(ProgressDialog pdialog) {
            this.pdialog = pdialog;
        }

        @Override
        public void onReqProgress(int progress, long currentBytes, long totalBytes, long speed, boolean done) {
            if (pdialog == null) {
                return;
            }
            pdialog.setProgress(progress);
        }

        @Override
        public void onReqSuccess(String filePath) {
            // 获取当前的sqlite数据库文件
            File targetFile = getContext().getDatabasePath(SqliteDBUtils.DB_NAME);
            // 移动文件
            FileUtil.movefile(new File(filePath), targetFile);
            // 关闭进度条
            if (pdialog != null && pdialog.isShowing()) {
                pdialog.dismiss();
            }

            if (showToast) {
                Toast.makeText(getContext(), "下载成功", Toast.LENGTH_LONG).show();
            }

            // 回调给前台
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, targetFile.getPath(), this.callbackId);
            // The front end receives the database file's path, not the temporary download path.
            sendPluginResult(pluginResult);
            // 状态置空
            call = null;
        }

        @Override
        public void onReqFailed(String errorMsg) {
            downloadFailureV4(errorMsg, PluginResult.Status.ERROR, pdialog, showToast, callbackId);
        }

    }

}
