/*
 * Hosts the app's main web view. onCreate can block screenshots, requests storage permissions,
 * sets up global state, then builds the web view, plugin manager and JavaScript bridge and loads a
 * local file page. Lifecycle events are passed on to the plugin manager. The back key goes to
 * ThirdPartyPlugin first and otherwise becomes a backdown event for the page. onActivityResult
 * routes results by request code to the upload handler, the permission check, the
 * install-permission listener or igm.
 */
package com.caldanor.igm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import com.caldanor.cbhycp.utils.BaseActivity;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.Global;
import com.caldanor.cbhycp.utils.MyApplicationExit;
import com.caldanor.cbhycp.utils.StringUtil;
import com.caldanor.cbhycp.utils.config.ConfigUtils;
import com.caldanor.cbhycp.utils.permission.PermissionsPageManager;
import com.caldanor.cbhycp.view.alertDialog.CustomDialog;
import com.caldanor.igm.core.IPlugin;
import com.caldanor.igm.core.IgmBridgeApi;
import com.caldanor.igm.core.IgmInterface;
import com.caldanor.igm.core.IgmInterfaceImpl;
import com.caldanor.igm.core.PluginManager;
import com.caldanor.igm.core.engine.IgmWebChromeClient;
import com.caldanor.igm.core.engine.IgmWebView;
import com.caldanor.igm.core.listener.EventEnum;
import com.caldanor.igm.plugins.app.AppDownloadManager;
import com.caldanor.igm.plugins.thirdparty.ThirdPartyPlugin;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;

/*
 * IgmCoreActivity实现WEBview里具体的内容
 */
@SuppressLint("NewApi")
public class IgmCoreActivity extends BaseActivity {

	/**
	 * Created in initComponents; the lifecycle methods below use it, so they depend on onCreate
	 * having reached that call.
	 */
	private PluginManager pluginMgr;
	private IgmInterface igm;
	private final static String TAG = "IgmCoreActivity";

	private Context context;
	/**
	 * Set by checkUpdate and read both in its permission callback and later in onActivityResult,
	 * so it must survive the trip to the settings screen and back.
	 */
	private AppDownloadManager.AndroidOInstallPermissionListener mUpdateListener;

	private IgmWebView webView;

	private IgmBridgeApi api;
	/**
	 * Both storage permissions are requested together, and the request is made again each time the
	 * user returns from the permission page.
	 */
	private static final String[] permissionManifest = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplicationExit.getInstance().addActivity(this);
		this.context = this;
		// The layout must be set before initComponents looks up R.id.webview.
		setContentView(R.layout.base_web);

		//安全加固
		this.safetyssReinforce();
		//判断是否获得权限
		this.permissionCheck();
		Global.setContext(context);
		FileUtil.init();
		//初始化组件
		this.initComponents();

		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Runs last because pluginMgr only exists after initComponents.
		pluginMgr.onCreate();

	}

	/**
	 * 安全加固  截屏   配置为false时禁止截屏
	 */
	private void safetyssReinforce(){
		// Only the value "false", compared trimmed and in lower case, blocks screenshots: " FALSE
		// " sets FLAG_SECURE, while a missing value or "no" leaves screenshots allowed.
		String isAllow = ConfigUtils.getValue("app.security.screenshot.isAllow");
		boolean allow = true;
		if(!StringUtil.isEmpty(isAllow) && isAllow.toLowerCase().trim().equals("false")){
				allow =false;
		}
		if (!allow) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);//禁止截屏
		}
	}


	/**
	 * 请求权限
	 */
	private void permissionCheck() {
		// requestEachCombined emits one result for all the permissions, so one dialog at most is shown.
		new RxPermissions(this)
				// 请求权限全部结果的三种情况：
				// 已经全部授权
				// 已经全部拒绝
				// 一部分已经授权，一部分没有授权
				.requestEachCombined(permissionManifest).subscribe(new Consumer<Permission>() {
			@Override
			public void accept(Permission permission) throws Exception {
				// With a combined request, granted means every permission was granted; either kind
				// of denial shows the same dialog.
				if (permission.granted) {
					// `permission.name` is granted !
					Log.d(TAG, permission.name + " is granted.");
				} else if (permission.shouldShowRequestPermissionRationale) {
					// Denied permission without ask never again
					Log.d(TAG, permission.name + " is denied. More info should be provided.");
					showPermissionDialog("存储读写权限是基本权限，如不授予程序将无法运行！");
				} else {
					// Denied permission with ask never again
					// Need to go to the settings
					Log.d(TAG, permission.name + " is denied.");
					showPermissionDialog("存储读写权限是基本权限，如不授予程序将无法运行！");
				}
			}
		});
	}

	/**
	 * 处理权限状态弹窗显示
	 *
	 * @param msg 提示内容
	 */
	private void showPermissionDialog(String msg) {
		CustomDialog customDialog = new CustomDialog(context);
		customDialog.setState("0");
		customDialog.setTitle("权限申请提醒");
		customDialog.setMsg(msg);
		customDialog.setPositiveListener("去授予", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page opens with PERMISSION_BASE_REQUEST_CODE, and onActivityResult then runs
				// permissionCheck again, so the dialog comes back until the permissions are
				// granted or the user exits.
				Intent intent = PermissionsPageManager.getIntent((Activity) context);
				((Activity) context).startActivityForResult(intent, Global.PERMISSION_BASE_REQUEST_CODE);
				customDialog.dismiss();
			}
		});

		customDialog.setNegateListener("退出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				finish();
			}
		});
		customDialog.show();
	}

	@SuppressLint("JavascriptInterface")
	private void initComponents() {
		webView = (IgmWebView) findViewById(R.id.webview);
		webView.init();
		igm = new IgmInterfaceImpl(this, webView);
		pluginMgr = new PluginManager(igm);

		api = new IgmBridgeApi(pluginMgr);
		// The bridge is exposed to page scripts as MobileAPI before loadUrl, so the page can use
		// it from its first load.
		webView.addJavascriptInterface(api, "MobileAPI");

		String urlPrefix = "file:";
		// Joins the internal files directory and the configured relative path: with app.local.url
		// "www/index.html" the URL becomes "file:" plus the files directory, a separator and
		// "www/index.html".
		String urlSuffix = getFilesDir() + File.separator + ConfigUtils.getValue("app.local.url");
		String urlAll = urlPrefix + urlSuffix;
		//只供开发时调试
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// A missing key counts as false, and Boolean.valueOf gives true only for "true" in any
			// letter case.
			boolean debug = ConfigUtils.getValue("debug") == null ?
							false : Boolean.valueOf(ConfigUtils.getValue("debug"));
			if (debug) {
				IgmWebView.setWebContentsDebuggingEnabled(true);
			}
		}

		webView.loadUrl(urlAll);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is always consumed here, so the activity is never finished directly;
			// goBack decides what happens.
			goBack();
			return true;
		}
		if (keyCode == 139 || keyCode == 280) { // consumed without action
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void goBack() {
		// ThirdPartyPlugin gets the first chance. The page receives backdown only if that plugin
		// is not registered or its goBack returns false.
		IPlugin plugin = PluginManager.getPluginEntry("ThirdPartyPlugin");
		if (plugin != null) {
			ThirdPartyPlugin tpp = (ThirdPartyPlugin) plugin;
			boolean isCanGoBack = tpp.goBack();
			if (!isCanGoBack) {
				igm.onEvent(EventEnum.backdown.getName(), null);
			}
		} else {
			igm.onEvent(EventEnum.backdown.getName(), null);
		}
	}

	public void destroyThirdPartyWebview() {
		// Does nothing when ThirdPartyPlugin is not registered.
		IPlugin plugin = PluginManager.getPluginEntry("ThirdPartyPlugin");
		if (plugin != null) {
			ThirdPartyPlugin tpp = (ThirdPartyPlugin) plugin;
			tpp.destroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case Global.FILE_CHOOSER_CODE:
				// The result is dropped when the web chrome client has no upload handler.
				if (IgmWebChromeClient.getUploadHandler() != null) {
					IgmWebChromeClient.getUploadHandler().onResult(resultCode, data);
				}
				break;
			case Global.PERMISSION_BASE_REQUEST_CODE:
				this.permissionCheck();
				break;
			case Global.APP_UPDATE_CODE:
				// Code 9 comes back from the settings screen opened by showUpdateDialog, which gives no
				// result code of its own: the permission is checked instead.
				if (getPackageManager().canRequestPackageInstalls()) {
					if (mUpdateListener != null) {
						mUpdateListener.permissionSuccess();
					}
				} else {
					if (mUpdateListener != null) {
						mUpdateListener.permissionFail();
					}
				}
				break;
			default:
				// Request codes not matched above go to igm.
				igm.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * android 8.0 应用升级权限管理
	 */
	public void checkUpdate(AppDownloadManager.AndroidOInstallPermissionListener listener) {
		mUpdateListener = listener;
		// Below Android O, nothing is requested and the listener is never called; it is only
		// stored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			new RxPermissions(this)
					// 请求权限全部结果的三种情况：
					// 已经全部授权
					// 已经全部拒绝
					// 一部分已经授权，一部分没有授权
					.requestEach(Manifest.permission.REQUEST_INSTALL_PACKAGES).subscribe(new Consumer<Permission>() {
				@Override
				public void accept(Permission permission) throws Exception {
					if (permission.granted) {
						if (mUpdateListener != null) {
							mUpdateListener.permissionSuccess();
						}
						// `permission.name` is granted !
						Log.d(TAG, permission.name + " is granted.");
					} else if (permission.shouldShowRequestPermissionRationale) {
						// Denied permission without ask never again
						Log.d(TAG, permission.name + " is denied. More info should be provided.");
						showUpdateDialog();
					} else {
						// Denied permission with ask never again
						// Need to go to the settings
						Log.d(TAG, permission.name + " is denied.");
						showUpdateDialog();
					}
				}
			});
		}
	}

	/**
	 * 处理权限弹窗显示
	 */
	public void showUpdateDialog() {
		final CustomDialog customDialog = new CustomDialog(context);
		customDialog.setState("0");
		customDialog.setTitle("应用升级");
		customDialog.setMsg("为正常升级APP，请允许安装未知来源应用");
		customDialog.setPositiveListener("去授予", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens this app's unknown-sources settings screen; the outcome is read in
				// onActivityResult under APP_UPDATE_CODE.
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"
						+ getPackageName()));
				startActivityForResult(intent, Global.APP_UPDATE_CODE);
				customDialog.dismiss();
			}
		});
		customDialog.setNegateListener("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling reports failure to the listener at once, without opening settings.
				if (mUpdateListener != null) {
					mUpdateListener.permissionFail();
				}
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}

	private FrameLayout getFrameLayout() {
		return (FrameLayout) findViewById(R.id.layout);
	}

	/** Called when the activity is about to start interacting with the user. */
	@Override
	public void onResume() {
		// The activity's own resume runs before the plugins are told.
		super.onResume();
		pluginMgr.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		pluginMgr.onNewIntent(intent);
	}

	/** Called when the system is about to start resuming another activity. */
	@Override
	public void onPause() {
		super.onPause();
		pluginMgr.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The activity leaves the exit registry, plugins are destroyed, and then the web view's
		// child views are removed before the web view itself is destroyed.
		MyApplicationExit.getInstance().removeActivity(this);
		pluginMgr.onDestroy();
		webView.removeAllViews();
		webView.destroy();
	}

	/**
	 * The web view, plugin manager and bridge are all null until initComponents has run in
	 * onCreate.
	 */
	public IgmWebView getWebView() {
		return webView;
	}

	public PluginManager getPluginMgr() {
		return pluginMgr;
	}

	

	public IgmBridgeApi getApi() {
		return api;
	}

}
