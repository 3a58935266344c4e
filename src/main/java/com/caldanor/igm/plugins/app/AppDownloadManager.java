/*
 * Downloads an APK through the system DownloadManager, shows its progress in a dialog the user
 * cannot dismiss, and opens the package installer once the download completes. downloadApk
 * enqueues the request and registers a completion BroadcastReceiver and a ContentObserver on the
 * downloads provider. Each provider change runs queryState, which posts byte counts through
 * mHandler to the dialog. On completion, DownloadReceiver picks an install Uri by API level and
 * calls installPackge, which unregisters both listeners and dismisses the dialog. cancelDwonload
 * does the same teardown and also removes the download, and failures go back to AppPlugin through
 * cancelUpdateCallback.
 */
package com.caldanor.igm.plugins.app;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.caldanor.cbhycp.utils.Global;
import com.caldanor.cbhycp.utils.PublicTools;
import com.caldanor.cbhycp.view.alertDialog.DownloadProgressDialog;
import com.caldanor.igm.IgmCoreActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AppDownloadManager {

    public static final String TAG = "AppDownloadManager";
    /**
     * Id returned by enqueue; queryState, the completion receiver and cancelDwonload all key on
     * it, so a second downloadApk call on the same instance overwrites the download being tracked.
     */
    private long mDownloadId;
    /**
     * Root of the downloads provider; the observer is registered on it with descendants included,
     * so a change to any download triggers a progress query.
     */
    private final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    private DownloadManager mDownloadManager;
    private Context mContext;
    private DownloadReceiver mDownloadReceiver;
    private DownloadChangeObserver mObserver;
    /**
     * File name of the APK inside the public Downloads directory, taken from the raw URL; the
     * Android N and later install branches rebuild the file path from it.
     */
    private String mDownloadName;
    private DownloadProgressDialog progressDialog;
    private boolean isForceUpdate = false;
    /**
     * Set only for force updates; while it is null cancelUpdateCallback does nothing, so failures
     * of a normal update reach no plugin callback.
     */
    private AppPlugin appPlugin;

    /**
     * Nothing is registered here, so installPackge and cancelDwonload, which unregister the
     * receiver and the observer, expect downloadApk to have run first.
     */
    public AppDownloadManager(Context mContext) {
        this.mContext = mContext;
        this.mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        //监听系统下载完成事件的广播接收器，在开始下载时注册。
        mDownloadReceiver = new DownloadReceiver();
    }

    /**
     * Keeps the plugin only when isForceUpdate is true, so only a forced update gets failure and
     * cancel messages back; then delegates to the three-argument overload.
     */
    public void downloadApk(String apkUrl, boolean isForceUpdate, AppPlugin appPlugin, String title, String desc) {
        if(!isForceUpdate) {
            this.isForceUpdate = false;
        } else {
            this.isForceUpdate = true;
            this.appPlugin = appPlugin;
        }
        downloadApk(apkUrl, title, desc);
    }

    public void downloadApk(String apkUrl, String title, String desc) {
        // Registering before enqueueing means the receiver is already listening when the
        // completion broadcast for this download can arrive.
        mContext.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Only the last path segment is percent-encoded, see encodeUrl; the request URI uses the
        // encoded form, while the local file name below comes from the raw URL.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(encodeUrl(apkUrl)));
        request.setDescription(desc);
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        String apkPath = apkUrl.split("\\?")[0];
        mDownloadName = apkPath.substring(apkPath.lastIndexOf("/") + 1);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mDownloadName);
        // Removes an older copy with this name from the SD card's Downloads folder before the
        // download starts; the N and later install branches open the file by this name.
        File file = new File(PublicTools.getSDPath() + File.separator + Environment.DIRECTORY_DOWNLOADS, mDownloadName);
        if(file.exists()) {
            file.delete();
        }
        request.setMimeType("application/vnd.android.package-archive");
        request.setTitle(title);

        mDownloadId = mDownloadManager.enqueue(request);   //把任务加入到系统下载管理中。

        displayProgressDialog();

        // The observer is built on mHandler, so its onChange and the progress messages it posts
        // both run on the thread whose Looper mHandler was created with.
        mObserver = new DownloadChangeObserver(mHandler);
        mContext.getContentResolver().registerContentObserver(CONTENT_URI, true, mObserver);
    }

    private String encodeUrl(String url){//不编码的话，含有中文或者特殊字符时，下载无法打开文件
        int query = url.indexOf('?') < 0 ? url.length() : url.indexOf('?');
        // lastIndexOf searches backwards from the query start, so a slash inside the query is
        // ignored; with no slash pos is 0 and the whole name is encoded.
        int pos = url.lastIndexOf('/', query) + 1;
        String prefix = url.substring(0, pos);
        String suffix = "";
        // If encoding throws, suffix stays empty and only the prefix is returned.
        try {
            suffix = URLEncoder.encode(url.substring(pos, query), "utf-8") + url.substring(query);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return prefix + suffix;
    }

    /**
     * Reads bytes downloaded and total size of the tracked download and forwards them to mHandler;
     * it runs on every change the observer sees.
     */
    private void queryState() {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(mDownloadId);
        Cursor cursor = mDownloadManager.query(query);

        if (cursor == null) {
            return;
        }

        // With no row for the id, the download was removed or never existed; each call that hits
        // this case shows a failure toast again.
        if (!cursor.moveToFirst()) {//下载项
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
            if(!cursor.isClosed()) {
                cursor.close();
            }
            return;
        }

        int downloadSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

        Message message = Message.obtain();
        // The provider reports no positive size until the length is known, so progress is posted
        // only after that; e.g. 512000 of 2048000 bytes fills a quarter of the bar.
        if(totalBytes > 0) {
            message.what = 1001;
            message.arg1 = downloadSoFar;
            message.arg2 = totalBytes;
            mHandler.sendMessage(message);
        }

        if(!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Message 1001 carries bytes so far in arg1 and total bytes in arg2; other codes are ignored.
     * The no-argument Handler constructor binds it to the Looper of the thread that builds this
     * manager.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1001) {
                if (progressDialog != null) {
                    progressDialog.setProgress(msg.arg1);
                    progressDialog.setMax(msg.arg2);
                }
            }
        }
    };

    /**
     * Creates the dialog once per manager and reuses it; since it is not cancelable, the negative
     * button is its only exit, and that button cancels the whole download.
     */
    private void displayProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new DownloadProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("下载提示");
            progressDialog.setMessage("当前下载进度:");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    // cancelDwonload runs while the dialog is still showing, and that is what lets
                    // it send the cancel callback.
                    cancelDwonload();
                    dialog.dismiss();
                }
            });
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Handles the system-wide ACTION_DOWNLOAD_COMPLETE broadcast and picks, by API level, how to
     * hand the finished APK to the installer.
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (mDownloadId != id) {//由于系统下载监听回调是全局的，所以需要过滤下不是此uri开启的下载事件
                // A mismatched id still reports a cancellation to the plugin, and it leaves the
                // receiver, observer and dialog in place.
                cancelUpdateCallback("取消安装");
                return;
            }
            try{
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Intent anInstall = new Intent();
                Log.i(TAG, "操作系统为：" + Build.VERSION.SDK_INT);
                // Below M the download manager gives a content Uri for the finished download
                // directly; null means the download did not succeed.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Uri uri = downloadManager.getUriForDownloadedFile(id);
                    if (uri == null) {
                        Toast.makeText(context, "安装包下载失败！，无法更新应用", Toast.LENGTH_LONG).show();
                        cancelUpdateCallback("安装包下载失败！，无法更新应用");
                        return;
                    }
                    installPackge(context, anInstall, uri);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    File file = queryDownloadedApk(context, id);
                    if (file == null) {
                        Toast.makeText(context, "安装包下载失败！无法更新应用", Toast.LENGTH_LONG).show();
                        cancelUpdateCallback("安装包下载失败！，无法更新应用");
                        return;
                    }

                    Uri uri = Uri.fromFile(file);
                    installPackge(context, anInstall, uri);

                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mDownloadName);
                        Uri apkUri = FileProvider.getUriForFile(context, Global.getPackageName() + ".fileProvider", file);
                        anInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        anInstall.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        installPackge(context, anInstall, apkUri);
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mDownloadName);
                    Uri apkUri = FileProvider.getUriForFile(context, Global.getPackageName() + ".fileProvider", file);
                    anInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    anInstall.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // From O on, the app also needs permission to request installs; without it the
                    // install waits for IgmCoreActivity.checkUpdate to call permissionSuccess or
                    // permissionFail.
                    if (context.getPackageManager().canRequestPackageInstalls()) {
                        installPackge(context, anInstall, apkUri);
                    } else {
                        // The listener captures anInstall and apkUri, so installPackge can run
                        // later once permission is granted; the cast below needs the receiving
                        // Context to be an IgmCoreActivity, otherwise the catch reports the
                        // failure.
                        AndroidOInstallPermissionListener listener = new AndroidOInstallPermissionListener() {
                            @Override
                            public void permissionSuccess() {
                                installPackge(context, anInstall, apkUri);
                            }

                            @Override
                            public void permissionFail() {
                                Toast.makeText(context, "授权失败，无法更新应用", Toast.LENGTH_LONG).show();
                                cancelUpdateCallback("安装包下载失败！，无法更新应用");
                            }
                        };
                        //请求安装未知应用来源的权限
                        ((IgmCoreActivity) context).checkUpdate(listener);

                    }
                }
            } catch (Exception e) {
                // Any exception, including one from FileProvider or from starting the installer,
                // ends here and is reported as a failed jump to the installer, and the listeners
                // stay registered.
                Log.e(TAG, "跳转安装页面失败，可能是因为安装包无法解析！");
                e.printStackTrace();
                cancelUpdateCallback("跳转安装页面失败，可能是因为安装包无法解析！");
            }

        }
    }

    /**
     * Forwards the message only when a plugin was kept for a force update; otherwise a failure
     * shows at most a toast.
     */
    private void cancelUpdateCallback(String message) {
        if(appPlugin != null) {
            appPlugin.cancelUpdateCallback(message);
        }

    }

    /**
     * Outcome of asking for the install-unknown-apps permission on O and later; DownloadReceiver
     * implements it inline.
     */
    public interface AndroidOInstallPermissionListener {
        //授权成功
        void permissionSuccess();

        //授权失败
        void permissionFail();
    }

    // anInstall:Intent  uri:对应下载好的安装包的 Uri 对象
    private void installPackge(Context context, Intent anInstall, Uri uri) {
        // NEW_TASK is needed because the Context may not be an Activity, such as the Context a
        // receiver is given.
        anInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        anInstall.setAction(Intent.ACTION_VIEW);
        Log.i(TAG, "app下载完成了，开始安装。。。" + uri);
        anInstall.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(anInstall);
        //安装已开始，注销监听并关闭进度框（保留已下载的安装包）
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        mContext.unregisterReceiver(mDownloadReceiver);
        progressDialog.dismiss();
    }


    /**
     * Removes the download from the system manager, which also deletes its file, then unregisters
     * both listeners; the cancel callback and the dismiss happen only while the dialog is still
     * showing.
     */
    public void cancelDwonload() {
        mDownloadManager.remove(mDownloadId);
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        mContext.unregisterReceiver(mDownloadReceiver);

        if(progressDialog != null && progressDialog.isShowing()) {
            cancelUpdateCallback("取消下载");
            progressDialog.dismiss();
        }
    }

    /**
     * Passes every change under the downloads Uri on to queryState, on the thread of mHandler.
     */
    class DownloadChangeObserver extends ContentObserver {
        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            queryState();
        }
    }


    /**
     * Returns the local file only when the download's status is successful; it returns null when
     * the id is -1, the cursor is null, no successful row matches or the local Uri is empty. Only
     * the -1 and null-cursor cases report to the plugin here, and the caller reports a null
     * result.
     */
    private File queryDownloadedApk(Context context,long downloadApkId) {
        File targetApkFile = null;
        DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadApkId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadApkId);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = dManager.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(uriString)) {
                        targetApkFile = new File(Uri.parse(uriString).getPath());
                    }
                }
                cur.close();
            } else {
                // 未找到下载的apk
                Log.e(TAG, "queryDownloadedApk:Cursor 为空，没有找到下载apk！");
                cancelUpdateCallback("queryDownloadedApk:Cursor 为空，没有找到下载apk！");
            }
        } else {
            // 下载失败
            Log.e(TAG, "queryDownloadedApk:downloadId = -1，apk下载失败！");
            cancelUpdateCallback("queryDownloadedApk:downloadId = -1，apk下载失败！");
        }
        return targetApkFile;
    }
}
