/*
 * Runs the login web page and turns its JavaScript callbacks into a stored session and a login
 * broadcast. onCreate points the base layout at activity_base, registers JsObject under the name
 * Dorvafen and loads the URL from the intent extra url. Most login paths end in
 * triggerVerification, which parses the server JSON, saves code, uid, token, account and password
 * to the info preferences, fills MF_App_Info, broadcasts under Config.PACKAGE_NAME plus _LOGIN and
 * finishes. onRegisterSuccess first posts the new credentials to the stored autoLoginUrl and feeds
 * the response into triggerVerification. onTryPlay broadcasts the raw page JSON after storing only
 * uid and token.
 */
package com.dorvafen.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.appsflyer.AppsFlyerLib;
import com.dorvafen.backend.MsgReceiver;
import com.dorvafen.net.AsynDeal;
import com.dorvafen.net.IAsynDealDo;
import com.dorvafen.net.IAsynDealRun;
import com.dorvafen.net.NetUtils;
import com.dorvafen.sdk.DorvaFen;
import com.dorvafen.sdk.util.Config;
import com.dorvafen.sdk.util.MF_App_Info;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseWebActivity {
	/**
	 * Set after super.onCreate and cleared in onDestroy only when it still points at this
	 * activity, so an older instance's destruction cannot clear a newer one.
	 */
	public static LoginActivity instance;
	public Resources resource;
	public String pkgName;
	private String url;
	/**
	 * Last arguments passed to triggerVerification; NetAccessRequest reads these three fields.
	 */
	public String jsonTriggle;
	public String accountTriggle;
	public String passwordTriggle;
	public Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		resource = getResources();
		pkgName = getPackageName();
		// Has to be assigned before super.onCreate, which passes it to setContentView.
		layout_id = resource.getIdentifier("activity_base", "layout", pkgName);// 传递布局文件activity_base.xml
		super.onCreate(savedInstanceState);
		instance = this;
		context = this;
		// Registered before loadUrl so the loaded page can call the bridge as the global Dorvafen.
		addJavascript(new JsObject(), "Dorvafen");// 添加JS对象
		url = getIntent().getStringExtra("url");
		loadUrl(url);// 加载传递过来的url
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compares identity so that only the live instance clears the static reference.
		if (instance == this) {
			instance = null;
		}
	}

	// 保存登录信息并广播登录结果
	public void triggerVerification(String json, String account, String password) {
		jsonTriggle = json;
		accountTriggle = account;
		passwordTriggle = password;
		try {
			JSONObject jsonStr = new JSONObject(json);

			// Expects the shape {"code":…, "data":{"uid":…, "token":…}}; a missing key throws
			// JSONException before anything is saved or broadcast, leaving the page open.
			String code = jsonStr.getString("code");
			String uid = jsonStr.getJSONObject("data").getString("uid");
			String token = jsonStr.getJSONObject("data").getString("token");

			// 数据统计(appsflyer)
			AppsFlyerLib.sendTrackingWithEvent(context, "registration", uid);
			Log.d("FB登陆统计被调用", "成功!!!");

			// 储存相关信息至info.xml中作记录
			SharedPreferences sp = getSharedPreferences("info",
					Context.MODE_PRIVATE);
			// Each value is written by its own synchronous commit.
			sp.edit().putString("code", code).commit();
			sp.edit().putString("uid", uid).commit();
			sp.edit().putString("token", token).commit();
			sp.edit().putString("account", accountTriggle).commit();
			sp.edit().putString("password", passwordTriggle).commit();
			// The appid was written to the same preferences elsewhere; it reads as an empty string
			// when absent.
			MF_App_Info.getInstance().setCallAppid(sp.getString("appid", ""));
			MF_App_Info.getInstance().setCallUid(uid);
			MF_App_Info.getInstance().setCallToken(token);

			// Flattens the result, for example code 1 with data uid 7 and token t becomes a
			// payload with uid 7, code 1, an empty errorMsg and token t.
			JSONObject jstr = new JSONObject();

			jstr.put("uid", uid);
			jstr.put("code", code);
			jstr.put("errorMsg", "");
			jstr.put("token", token);
			String reJsDataString = jstr.toString();

			// 通过广播发送登录结果(uid，code，token)
			MsgReceiver.sendBroadcast(this, Config.PACKAGE_NAME + "_LOGIN",
					reJsDataString);

			// 退出登录页面
			finish();
			// Applied after finish so the push_left_in and push_left_out animations play as the
			// screen closes.
			overridePendingTransition(
					resource.getIdentifier("push_left_in", "anim", pkgName),
					resource.getIdentifier("push_left_out", "anim", pkgName));

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void login_close(View v) {

		// Closes without broadcasting, so listeners receive no login result on this path.
		finish();

		Log.e("login_close","login_close");
	}

	// 登录认证处理
	class NetAccessRequest implements Runnable {
		@Override
		public void run() {
			JSONObject data;
			try {
				SharedPreferences info = getSharedPreferences("info",
						Context.MODE_PRIVATE);// 得到info配置文件的内容
				data = new JSONObject(jsonTriggle);
				Log.d("jsonTriggle", "received");
				String jsToken = data.getString("token");// 获得Json数据里token的值
				String jsUid = data.getString("uid");// 获得json数据里uid的值
				String appid = info.getString("appid", "");

				MF_App_Info.getInstance().setCallAppid(appid);
				MF_App_Info.getInstance().setCallUid(jsUid);
				MF_App_Info.getInstance().setCallToken(jsToken);

				// Calling toString on a String returns the same text, so the original JSON is
				// broadcast as received.
				String reJsDataString = jsonTriggle.toString();

				// 数据统计(appsflyer)
				AppsFlyerLib.sendTrackingWithEvent(context, "registration",
						jsUid);
				Log.d("jsUid", jsUid+",");
				Log.d("FB登陆统计被调用", "成功!!!");

				// 储存相关信息至info.xml中作记录
				SharedPreferences sp = getSharedPreferences("info",
						Context.MODE_PRIVATE);
				sp.edit().putString("uid", jsUid).commit();
				sp.edit().putString("token", jsToken).commit();
				sp.edit().putString("account", accountTriggle).commit();
				sp.edit().putString("password", passwordTriggle).commit();

				// 通过广播发送登录结果
				MsgReceiver.sendBroadcast(LoginActivity.this, Config.PACKAGE_NAME + "_LOGIN",
						reJsDataString);

				// 退出登录页面
				finish();
				overridePendingTransition(
						resource.getIdentifier("push_left_in", "anim", pkgName),
						resource.getIdentifier("push_left_out", "anim", pkgName));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	private class JsObject extends BaseJsObject {
		@JavascriptInterface
		public void onLoginSuccess(String json, String account, String password) {
			triggerVerification(json, account, password);
		}

		@JavascriptInterface
		public void onTryPlay(String json) {
			Log.e("shiwaner","shiwaner");
			SharedPreferences info = getSharedPreferences("info",
					Context.MODE_PRIVATE);
			try {
				JSONObject data = new JSONObject(json);
				// If uid is stored and token then throws, uid stays written while the return skips
				// the broadcast.
				info.edit().putString("uid", data.getJSONObject("data").getString("uid")).commit();
				info.edit().putString("token", data.getJSONObject("data").getString("token")).commit();

			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			// The page's JSON is broadcast as given, not reshaped the way triggerVerification
			// reshapes it.
			MsgReceiver.sendBroadcast(LoginActivity.this, Config.PACKAGE_NAME + "_LOGIN",
					json);
			Log.e("json try play", "sent");
			finish();
			overridePendingTransition(
					resource.getIdentifier("push_left_in", "anim", pkgName),
					resource.getIdentifier("push_left_out", "anim", pkgName));
		}

		@JavascriptInterface
		public void onFacebookLogin(String json) {
			Log.d("onFacebookLogin json", "received");
			JSONObject data;
			try {
				data = new JSONObject(json);
				String account = data.getString("account");
				String password = data.getString("password");
				// Reserialises the parsed object rather than reusing the original string.
				String jsStringData = data.toString();
				triggerVerification(jsStringData, account, password);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void onRegisterSuccess(String json, String account,String password) {
			Log.d("onRegisterSuccess :", "注册成功");
			SharedPreferences info = getSharedPreferences("info",Context.MODE_PRIVATE);
			// Both values are committed before being read back below, so account1 and password1
			// equal the arguments.
			info.edit().putString("account", account).commit();
			info.edit().putString("password", password).commit();
			
			DorvaFen.context.getSharedPreferences("info",
					Context.MODE_PRIVATE);
			final String account1 = info.getString("account", "");
			final String password1 = info.getString("password", "");
			final String appid = info.getString("appid", "");
			// appid and autoLoginUrl come from preferences written elsewhere and default to empty
			// strings.
			final String autoLoginUrl = info.getString("autoLoginUrl", "");
			
			// 自动登录
			Log.d("注册 json:", json);
			
			// AsynDeal receives a work callback that posts the credentials and returns the
			// response body, plus a completion callback that treats its argument as that body.
			new AsynDeal(LoginActivity.this.context, new IAsynDealRun() {
				
				@Override
				public Object run() {
					// Form fields account, password and appid are posted to autoLoginUrl.
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("account", account1));
					params.add(new BasicNameValuePair("password", password1));
					params.add(new BasicNameValuePair("appid", appid));
					String resultJson = NetUtils.httpPost(autoLoginUrl, params);
					return resultJson;
				}
			}, new IAsynDealDo() {
				
				@Override
				public void dealDo(Object result) {
					// The response must match what triggerVerification parses; otherwise its
					// JSONException handler swallows the failure and the page stays open.
					String resultJson = (String) result;
					triggerVerification(resultJson,account1,password1);									

				}
			}).execute();
			
			
		}

	}

}
