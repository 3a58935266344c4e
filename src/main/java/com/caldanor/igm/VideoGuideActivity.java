/*
 * Shows a full-screen guide video before handing over to IgmCoreActivity, or hands over at once
 * when the config value app.welcome.type is not "VIDEO". On the video path it may block
 * screenshots and asks for storage permission. A grant posts message 200 to mHandler, which starts
 * a background copy of the configured asset into FileUtil.VIDEO_URL; the copy then posts message
 * 100 to play the file. The end of playback and the skip button both open IgmCoreActivity, and the
 * dialog's exit button closes this screen. A trip to the permission settings page returns through
 * onActivityResult and repeats the check.
 */
package com.caldanor.igm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.VideoView;

import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.Global;
import com.caldanor.cbhycp.utils.StringUtil;
import com.caldanor.cbhycp.utils.config.ConfigUtils;
import com.caldanor.cbhycp.utils.permission.PermissionsPageManager;
import com.caldanor.cbhycp.view.alertDialog.CustomDialog;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 引导动画视频Activity
 *
 */
public class VideoGuideActivity extends Activity{
    private final static String TAG="VideoGuideActivity";
    /**
     * Set in onCreate and used by the listeners and the dialog as the Context and for finish(); it
     * keeps pointing at the last created instance.
     */
    public static VideoGuideActivity inst;
    private VideoView videoView;

    /**
     * Both storage permissions are requested together and answered by one combined result in
     * permissionCheck.
     */
    private static final String[] permissionManifest = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化静态变量
        inst = this;
        // Android requires requestWindowFeature to be called before setContentView, so the window
        // setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_guide);
        //读取配置参数 app.welcome.type
        String type = ConfigUtils.getValue("app.welcome.type");
        //如果不是引导视频
        if(!"VIDEO".equals(type)){
            //启动 webview 框架
            startActivity(new Intent(inst,IgmCoreActivity.class));
            inst.finish();
            return;
        }
        safetyssReinforce();
        permissionCheck();
        //初始化文件工具类
        FileUtil.init();
        videoView=(VideoView)findViewById(R.id.videoView);
        //添加播放完毕的监听事件
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) { //播放视频
                mp.start();
                mp.setLooping(false);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {//跳转至主页面
                Intent intent = new Intent(inst,IgmCoreActivity.class);
                startActivity(intent);
                inst.finish();
            }
        });
        //监听 跳过引导页 按钮
        Button enterApp=(Button)findViewById(R.id.enterApp);
        enterApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //直接启动主页面 IgmCoreActivity
                Intent intent = new Intent(inst,IgmCoreActivity.class);
                startActivity(intent);
                inst.finish();
                return;
            }
        });
    }

    /**
     * Built on the main thread while the activity is constructed, so it is bound to the main
     * looper; the copy thread posts here and the VideoView is only touched on that thread.
     */
    public Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100://播放本地视频
                    // The path must name the same file that creatGuideVideo writes.
                    videoView.setVideoPath(FileUtil.VIDEO_URL + "guide_video.mp4");
                    videoView.start();
                    break;
                case 200://存储权限已授予，创建引导视频
                    // Sent on every granted result; the existence check in creatGuideVideo keeps
                    // repeats from copying again.
                    creatGuideVideo();
                    break;
            }
        }
    };

    /**
     * 创建引导视频
     */
    private void creatGuideVideo(){
        // Asset reads and file writes block, so the copy runs off the main thread; an existing
        // file is reused and is not copied again.
        new Thread(){
            @Override
            public void run() {
                File file = new File(FileUtil.VIDEO_URL,"guide_video.mp4");
                if(!file.exists()){
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = getAssets().open(ConfigUtils.getValue("app.welcome.video.url"));
                        fos = new FileOutputStream(file);
                        int len = -1;
                        byte[] buffer = new byte[1024];
                        // Only len bytes of each chunk are written, e.g. a 2500-byte asset goes
                        // out as 1024, 1024 and 452 bytes.
                        while((len=is.read(buffer))!=-1){
                            fos.write(buffer, 0, len);
                        }
                    } catch(IOException e){
                        e.printStackTrace();
                        // The partial file is deleted so that the existence check does not skip
                        // the copy on the next launch.
                        file.delete();
                    } finally {
                        // Each stream is closed in its own try, so a failure while closing the
                        // output does not leave the input open.
                        if(fos!=null){
                            try {
                                fos.close();
                            } catch(IOException e){
                                e.printStackTrace();
                            }
                        }
                        if(is!=null){
                            try {
                                is.close();
                            } catch(IOException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Posted whether the copy succeeded or not.
                mHandler.sendEmptyMessage(100);
            }
        }.start();
    }
    private void  safetyssReinforce(){
        String isAllow = ConfigUtils.getValue("app.security.screenshot.isAllow");
        //判断是否允许系统截屏，默认允许
        boolean allow = true;
        // Only the text "false", after trimming and lower-casing, turns allow off; e.g. " False "
        // disables screenshots, while "no" or an empty value keep the default.
        if(!StringUtil.isEmpty(isAllow)&&"false".equals(isAllow.toLowerCase().trim())){
            allow = false;
        }
        //若不允许系统截屏，则传递标志参数值
        if(!allow){
            // FLAG_SECURE makes the system block screenshots and keep the window's content out of
            // screen recordings.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
    private void permissionCheck() {
        RxPermissions rxPermissions = new RxPermissions(this);

        // Must be done during an initialization phase like onCreate
        rxPermissions
                .requestEachCombined(permissionManifest)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            // 权限授予，创建引导视频
                            Log.d(TAG, permission.name + " is granted.");
                            mHandler.sendEmptyMessage(200);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // 权限被拒绝，给出提示
                            Log.d(TAG, permission.name + " is denied. More info should be provided.");
                            // Both denial cases show the same dialog, whose positive button leads
                            // to the settings page.
                            showPermissionDialog("存储读写权限是基本权限，如不授予程序将无法运行！");
                        } else {
                            // 权限被拒绝，且勾选了“不再询问”，提示并引导用户开启权限
                            Log.d(TAG, permission.name + " is denied.");
                            showPermissionDialog("存储读写权限是基本权限，如不授予程序将无法运行！");
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从权限设置页返回后重新检查权限
        if (requestCode == Global.PERMISSION_BASE_REQUEST_CODE) {
            permissionCheck();
        }
    }

    /**
     * 提示并引导用户开启权限
     */
    private void showPermissionDialog(String msg) {
        final CustomDialog dialog = new CustomDialog(inst);
        dialog.setState("0");
        dialog.setTitle("权限申请提醒");
        dialog.setMsg(msg);
        dialog.setPositiveListener("去授予", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = PermissionsPageManager.getIntent(inst);
                // Starting the page for a result routes the return through onActivityResult above.
                inst.startActivityForResult(intent, Global.PERMISSION_BASE_REQUEST_CODE);
                dialog.dismiss();
            }
        });
        dialog.setNegateListener("退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }
}
