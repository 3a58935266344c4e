/*
 * Manages a second WebView laid over the main one for outside pages, held in a static field shared
 * by all plugin instances. openUrl creates it on first use and adds it to the activity's frame,
 * and later calls reuse it. goBack runs the page's registered back function, steps back in
 * history, or removes the view, while goHome only hides it. View changes are posted to the UI
 * thread, and onDestroy drops the reference without touching the view.
 */
package com.caldanor.igm.plugins.thirdparty;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.utils.StringUtil;
import com.caldanor.igm.IgmCoreActivity;
import com.caldanor.igm.R;
import com.caldanor.igm.core.engine.IgmWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@CMPlugin
public class ThirdPartyPlugin extends CMPluginImpl {
	/**
	 * Static, so every instance and getThirdWebView see the same view; null means no overlay is
	 * attached.
	 */
	private static IgmWebView thirdWebView;
	public static String goBackFunc;
	public static final String CALLBACK_PREFIX = "ThirdParty_";

	@CMPluginMethod
	public void setGoBackFunc(JSONObject jsonObject) {
		// Stored as a call expression, so "onBack" becomes "onBack()", which GobackRunnable later
		// runs with javascript: in the overlay.
		goBackFunc = jsonObject.getString("gobackfunc") + "()";
	}

	@CMPluginMethod
	public void removeGoBackFunc() {
		goBackFunc = null;
	}

	@CMPluginMethod
	public void openUrl(JSONObject jsonObject) {
		String url = jsonObject.getString("url");
		getActivity().runOnUiThread(new OpenUrlRunnable(url));
	}

	@CMPluginMethod
	public void goHome(JSONObject jsonObject) {
		getActivity().runOnUiThread(new GoHomeRunnable());
	}

	public boolean openThirdPartyUrl(String url) {
		if (thirdWebView == null) {
			// Flushes cookies to storage before the new WebView is created.
			CookieManager.getInstance().flush();
			IgmCoreActivity activity = (IgmCoreActivity) getActivity();
			thirdWebView = new IgmWebView(activity);
			thirdWebView.setMainWebView(false);
			thirdWebView.init();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			thirdWebView.setLayoutParams(lp);
			// Pages in the overlay get the activity's API object under the name MobileAPI.
			thirdWebView.addJavascriptInterface(activity.getApi(), "MobileAPI");
			thirdWebView.loadUrl(url);
			FrameLayout frame = getFrameLayout();
			frame.addView(thirdWebView);
			return true;
		} else {
			// On reuse, the url is loaded, a view hidden by goHome is shown again, its history is
			// cleared, and the method returns false.
			thirdWebView.loadUrl(url);
			thirdWebView.setVisibility(View.VISIBLE);
			thirdWebView.clearHistory();
			return false;
		}
	}

	public boolean goBack() {
		// Returns false when there is no overlay; otherwise it posts the back step and returns
		// true before that step runs.
		if (thirdWebView == null) {
			return false;
		} else {
			getActivity().runOnUiThread(new GobackRunnable());
			return true;
		}
	}

	@Override
	public void onDestroy() {
		// the view belongs to the destroyed activity; a new activity makes its own
		thirdWebView = null;
	}

	public void destroy() {
		if (thirdWebView == null) {
			return;
		} else {
			getActivity().runOnUiThread(new DestroyRunnable());
		}
	}

	private FrameLayout getFrameLayout() {
		return (FrameLayout) getActivity().findViewById(R.id.layout);
	}

	public static IgmWebView getThirdWebView() {
		return thirdWebView;
	}

	/**
	 * Reads the whole file as UTF-8, using available() as its size; returns null when an
	 * IOException occurs.
	 */
	public String loadContext(String path) {
		String encoding = "utf-8";
		File file = new File(path);
		String content = null;
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] filecontent = new byte[in.available()];
			in.read(filecontent);
			in.close();
			content = new String(filecontent, encoding);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	class OpenUrlRunnable implements Runnable {
		String url;

		public OpenUrlRunnable(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			openThirdPartyUrl(url);
		}

	}

	class GobackRunnable implements Runnable {

		@Override
		public void run() {
			// A registered back function takes priority over history, so the overlay is never
			// removed by back while one is set.
			if (!StringUtil.isEmpty(goBackFunc)) {
				thirdWebView.postLoadUrl("javascript:" + goBackFunc);
			} else if (thirdWebView.canGoBack()) {
				thirdWebView.goBack();
			} else {
				// With no history left, back removes the overlay, and the next openUrl builds a
				// new one.
				FrameLayout frame = getFrameLayout();
				frame.removeView(thirdWebView);
				thirdWebView = null;
			}
		}

	}

	class GoHomeRunnable implements Runnable {

		@Override
		public void run() {
			// Hides the view instead of removing it, so the view and its page remain for the next
			// openUrl.
			if (thirdWebView != null) {
				thirdWebView.setVisibility(View.GONE);
			}
		}

	}

	class DestroyRunnable implements Runnable {

		@Override
		public void run() {
			// destroy posts this only when a view exists; it detaches the view and clears the
			// shared reference.
			FrameLayout frame = getFrameLayout();
			frame.removeView(thirdWebView);
			thirdWebView = null;
		}

	}
}
