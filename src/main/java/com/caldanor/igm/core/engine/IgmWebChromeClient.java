/*
 * Connects a WebView's browser-chrome events to native UI: geolocation prompts are granted,
 * JavaScript alerts become dialogs that cannot be cancelled, and file-chooser requests are turned
 * into a single-Uri callback handed to an UploadHandler. Before each chooser opens, a camera
 * permission request is issued through RxPermissions, and a denial shows a dialog that can open
 * the permission settings page. The newest UploadHandler is kept in a static field so other code
 * can fetch it with getUploadHandler. The context must be an Activity, because the permission and
 * dialog code cast it to one.
 */
package com.caldanor.igm.core.engine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.caldanor.cbhycp.utils.Global;
import com.caldanor.cbhycp.utils.permission.PermissionsPageManager;
import com.caldanor.cbhycp.view.alertDialog.CustomDialog;
import com.caldanor.cbhycp.view.webView.UploadHandler;
import com.caldanor.igm.R;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IgmWebChromeClient extends WebChromeClient {

	    private Context context;
	    private static final String TAG = "IgmWebChromeClient";
	    /**
	     * Shared by every instance and replaced on each openFileChooser call, so getUploadHandler
	     * returns the handler for the most recent chooser.
	     */
	    private static UploadHandler mUploadHandler;
	    /**
	     * The latch and isGranted are recreated and reset on each permissionCheck, and the
	     * subscriber counts the latch down once per result.
	     */
	    private CountDownLatch countDownLatch = null;
	    private boolean isGranted = false;
	    public IgmWebChromeClient(Context context){
	        this.context=context;
	        
	    }

	    @Override
	    public void onGeolocationPermissionsShowPrompt(String origin,
	                                                   GeolocationPermissions.Callback callback) {
	        // Grants the origin location access (true), but does not keep the grant (false), so
	        // the same prompt reaches this method again next time.
	        callback.invoke(origin, true, false);
	    }

	    public static UploadHandler getUploadHandler(){
	        return mUploadHandler;
	    }

	    /**
	     * Used directly for the single-Uri callback form and also by onShowFileChooser. It starts
	     * the camera request, then builds a new UploadHandler and opens the chooser straight away.
	     */
	    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	        permissionCheck();
	        mUploadHandler=new UploadHandler(context);
	        mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
	    }

	    @Override
	    @SuppressLint("NewApi")
	    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> finalFilePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
	        String[] acceptTypes = fileChooserParams.getAcceptTypes();
	        String acceptTypeStr="";
	        for(int i=0;i<acceptTypes.length;i++){
	            if(acceptTypes[i]!=null&&acceptTypes[i].length()!=0){
	                acceptTypeStr=acceptTypeStr+acceptTypes[i]+";";
	            }
	        }
	        if(acceptTypeStr.length()==0){
	            acceptTypeStr="*/*";
	        }
	        ValueCallback<Uri> callBack= new ValueCallback<Uri>()
	        {
	            @Override
	            public void onReceiveValue(Uri value)
	            {
	                // A null Uri, such as when the user picks nothing, is passed on as a null
	                // array rather than an empty one.
	                Uri[] uris = value == null ? null : new Uri[] { value };
	                finalFilePathCallback.onReceiveValue(uris);
	            }
	        };

	        openFileChooser(callBack,acceptTypeStr,"filesystem");
	        // Returning true tells the WebView that finalFilePathCallback will be invoked by this
	        // client.
	        return true;
	    }

	    @Override
	    public boolean onJsAlert(WebView webView, String url, String message, final JsResult jsResult) {
	        AlertDialog.Builder builder=new AlertDialog.Builder(context)
	                .setTitle(R.string.text_tip)
	                .setMessage(message)
	                .setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        jsResult.confirm();
	                    }
	                });
	        // With cancel disabled, the OK button is the only way to close the dialog, so
	        // jsResult.confirm() is what releases the page's alert() call.
	        builder.setCancelable(false);
	        builder.create();
	        builder.show();
	        return true;
	    }

	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	        return super.onConsoleMessage(consoleMessage);
	    }
	    //权限申请
		private boolean permissionCheck() {
			// Throws ClassCastException if the context is not an Activity.
			RxPermissions rxPermissions = new RxPermissions((Activity) context); // where this is an Activity instance
			countDownLatch = new CountDownLatch(1);
			isGranted = false;
			rxPermissions.requestEach(
					Manifest.permission.CAMERA)
					.subscribe(new Consumer<Permission>() {
						@Override
						public void accept(Permission permission) throws Exception {
							if (permission.granted) {
								// 用户已经同意该权限
								isGranted = true;
								Log.e(TAG, permission.name + " 权限已授予");
							} else if (permission.shouldShowRequestPermissionRationale) {
								// 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
								isGranted = false;
								Log.e(TAG, permission.name + " is denied. More info should be provided.");
								showPermissionDialog("摄像头是功能必须权限，如不授予功能将无法正常运行！");
							} else {
								// 用户拒绝了该权限，并且选中『不再询问』
								isGranted = false;
								Log.e(TAG, permission.name + " is denied.");
								showPermissionDialog("摄像头是功能必须权限，如不授予功能将无法正常运行！");
							}
							// Reached in all three branches, so a waiting thread is released
							// whatever the outcome.
							countDownLatch.countDown();
						}
					});
			try {
				// the result is delivered on the main thread, so only another thread may wait for it
				if (Looper.myLooper() != Looper.getMainLooper())
					countDownLatch.await(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return isGranted;
		}


		private void showPermissionDialog(String msg) {
			final CustomDialog customDialog = new CustomDialog((Activity) context);
			customDialog.setState("0");
			customDialog.setTitle("权限申请提醒");
			customDialog.setMsg(msg);
			customDialog.setPositiveListener("去授予", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//启动关于权限的页面
					Intent intent = PermissionsPageManager.getIntent((Activity) context);
					((Activity)context).startActivityForResult(intent, Global.PERMISSION_PLUGIN_REQUEST_CODE);
					customDialog.dismiss();
				}
			});
			customDialog.setNegateListener("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					customDialog.dismiss();
				}
			});
			customDialog.show();
		}
	}
