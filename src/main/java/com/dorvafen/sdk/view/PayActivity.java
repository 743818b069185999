/*
 * Web page activity that loads the URL from the intent's "url" extra and gives the page a
 * "Dorvafen" script object. Its onPayResult broadcasts the page's JSON under PACKAGE_NAME plus
 * "_DORVAFEN_PAY" and closes the activity. Both the pay page and the payover page open here.
 */
package com.dorvafen.sdk.view;

import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.dorvafen.backend.MsgReceiver;
import com.dorvafen.sdk.util.Config;

public class PayActivity extends BaseWebPayActivity {
	public Resources resource;
	public String pkgName;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		resource = getResources();
		pkgName = getPackageName();
		// Looked up by name; 0 if absent.
		layout_id = resource.getIdentifier("activity_base", "layout", pkgName);// 传递布局文件activity_base.xml
		super.onCreate(savedInstanceState);
		addJavascript(new JsObject(), "Dorvafen");// 添加JS对象
		url = getIntent().getStringExtra("url");
		loadUrl(url);// 加载传递过来的url
	}

	private class JsObject extends BaseJsObject {
		// 通过广播把支付结果交给调用者，并退出支付页面
		@JavascriptInterface
		public void onPayResult(String json) {
			MsgReceiver.sendBroadcast(PayActivity.this, Config.PACKAGE_NAME + "_DORVAFEN_PAY", json);
			finish();
		}
	}
}
