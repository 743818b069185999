/*
 * Shows a payment web page in a WebView, with the inner classes and the JavaScript bridge wired
 * together as below. A subclass assigns layout_id before onCreate, and initView locates the view
 * named web_view and enables JavaScript, popup windows, DOM storage and an application cache. A
 * single WebProgressDialog is opened and closed both by page load progress and by page scripts
 * through BaseJsObject, whose calls reach the dialog as ProgressHandler messages. A window opened
 * by the page is inflated from the mf_pay layout on top of the main WebView until pay_close or
 * onCloseWindow removes it.
 */
package com.dorvafen.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class BaseWebPayActivity extends Activity {
	/**
	 * Created with the default constructor, so it processes messages on the Looper of the thread
	 * that built the activity.
	 */
	private Handler progressHandler = new ProgressHandler();
	private WebView mWebView = null;
	private WebProgressDialog mProgressBar = null;
	/**
	 * setContentView in onCreate inflates this id, so it must be set before super.onCreate runs.
	 */
	public int layout_id;
	private Resources resource;
	private String pkgName;
	Context context;
	/**
	 * Reference to the popup inflated in onCreateWindow; each new popup replaces it, and the close
	 * paths act only on the latest one.
	 */
	View newView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must precede setContentView, otherwise the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		resource = getResources();
		pkgName = getPackageName();
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(layout_id);
		initView();

	}

	public void initView() {
		mProgressBar = WebProgressDialog.createDialog(this);

		// The id is looked up by name; an unmatched name gives id 0, a null view and a failure on
		// the following line.
		mWebView = findViewById(resource.getIdentifier("web_view",
				"id", pkgName));
		mWebView.setInitialScale(100);
		mWebView.setWebChromeClient(new WebChromeClient());// js 操作
		mWebView.setWebViewClient(new WrapWebClient());
		mWebView.getSettings().setBuiltInZoomControls(true);// 设置缩放按钮
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setLightTouchEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);

		// Turns off use of the HTTP cache, independent of the application cache settings that
		// follow.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 缓存
		mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		mWebView.getSettings().setAppCachePath(appCachePath);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

	}

	/**
	 * 
	 * @description 返回上一页
	 */
	public void function_goBack(View v) {
		onBackPressed();
	}

	public class BaseJsObject {

		/**
		 * 显示加载条
		 */
		@JavascriptInterface
		public void showProgressDialog() {
			// Skips queuing a show when the dialog is already up; the actual show runs on the
			// handler's thread.
			if (!mProgressBar.isShowing()) {
				progressHandler.sendEmptyMessage(1);
			}
		}

		/**
		 * 关闭加载条
		 */
		@JavascriptInterface
		public void hideProgressDialog() {
			// Queues message 0, which ProgressHandler turns into dismiss.
			progressHandler.sendEmptyMessage(0);
		}

		@JavascriptInterface
		public void onClose() {
			if (mProgressBar.isShowing()) {
				mProgressBar.dismiss();
			}
			// Ends the hosting activity from inside the bridge object through the outer instance.
			BaseWebPayActivity.this.finish();
			Log.e("baseWebActicity onclose","onclose");
		}

		@JavascriptInterface
		public void toast(String msg) {
			Toast.makeText(BaseWebPayActivity.this, msg, Toast.LENGTH_SHORT)
					.show();
			Log.e("Toast.makeText(BaseWebActivity.this, msg",msg);
		}
	}

	public class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 0 closes the dialog, code 1 opens it, anything else does nothing.
			switch (msg.what) {
			case 0:
				mProgressBar.dismiss();
				break;
			case 1:
				mProgressBar.show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * mWebView exists only after initView, so this is usable from onCreate onward; adding before
	 * loadUrl exposes the object to that page.
	 */
	public void addJavascript(Object js, String name) {
		mWebView.addJavascriptInterface(js, name);
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// The back key is reported as unhandled and super is skipped, so the activity never sees
		// it; function_goBack triggers onBackPressed instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	// 关闭弹出的支付子窗口
	public void pay_close(View v) {
		// Nothing to remove if the page never opened a window.
		if (newView != null) {
			newView.setVisibility(View.GONE);
			mWebView.removeView(newView);
		}
	}

	public class WrapWebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Unblocks network images each time a page completes loading.
			mWebView.getSettings().setBlockNetworkImage(false);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(context, "同步失败，请重试...", Toast.LENGTH_SHORT).show();
		}

	}

	public class WebChromeClient extends android.webkit.WebChromeClient {
		public WebView newWebView = null;

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			// At 100 the dialog closes; at 0 to 99 it opens unless already showing.
			if (newProgress == 100) {
				mProgressBar.dismiss();
			} else {
				if (!mProgressBar.isShowing()) {
					mProgressBar.show();
				}
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			// The popup layout is looked up as mf_pay and must hold a view named web_view.
			newView = View.inflate(BaseWebPayActivity.this,
					resource.getIdentifier("mf_pay", "layout", pkgName), null);
			newWebView = newView.findViewById(resource.getIdentifier(
					"web_view", "id", pkgName));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);

			// Attached inside the opener WebView with full width and height, covering the page.
			view.addView(newView, lp);

			Log.e("login view", "login view");

			WebSettings settings = newWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			newWebView.setWebViewClient(new WebViewClient());
			// This same client handles the popup, so its progress toggles the shared dialog and
			// its own window requests replace newView.
			newWebView.setWebChromeClient(this);

			// The engine waits for the new WebView in the transport; sending the message hands it
			// over, and true reports success.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			if (newView != null) {
				newView.setVisibility(View.GONE);
				// The popup is detached from mWebView, the view it was added to.
				mWebView.removeView(newView);
			}
		}

	}
}
