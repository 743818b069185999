/*
 * Serves as the SDK's static entry point. Init saves the appid and server URLs in the "info"
 * preferences, reads the device id, registers MsgReceiver once and starts PollingService.
 * startLogin and startPay then combine those preferences with the statics PollingService fills
 * (language, random string, order id) to build URLs for LoginActivity and PayActivity. The login
 * and pay callbacks are held in the static iLogin and iPay, which MsgReceiver and mHandler invoke
 * when results arrive. autoLogin posts the saved credentials and stores the returned uid and token
 * for later pay calls, and Logout clears the credentials. Init has to run first, because the other
 * calls read what it saves.
 */
package com.dorvafen.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.dorvafen.backend.MsgReceiver;
import com.dorvafen.backend.PollingService;
import com.dorvafen.net.AsynDeal;
import com.dorvafen.net.IAsynDealDo;
import com.dorvafen.net.IAsynDealRun;
import com.dorvafen.net.NetUtils;
import com.dorvafen.sdk.util.Config;
import com.dorvafen.sdk.util.MF_App_Info;
import com.dorvafen.sdk.view.LoginActivity;
import com.dorvafen.sdk.view.PayActivity;
import com.dorvafen.threepart.util.BridgeCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DorvaFen
{

    public static final int LOGIN = 1;

    public static final int DORVAFEN_PAY = 2;

    public static final int THREEPART = 3;
    public static Context context;
    public static TelephonyManager telephonyManager = null;
    public static String deviceId; // 系统生成的设备id
    public static ILogin iLogin;
    public static IDorvaFenPay iPay;
    public static String orderId;
    public static String FB_ID = "";
    public static IAdSts iAdSts;
    public static AppEventsLogger newlogger;
    public static MsgReceiver msgReceiver; // 登录和支付广播的接收器，Init 时注册一次

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that loads
     * this class. Each message's obj must be a String, which goes to the login or pay callback
     * chosen by what.
     */
    public static Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case LOGIN:

                    iLogin.onLoginSuccess((String) msg.obj);
                    break;

                case DORVAFEN_PAY:

                    iPay.onDorvafenPay((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * 用户必须调用此初始化函数
     *
     * @param context（必须参数) activity或者application编写的类名字.this都可以
     * @param appid      （必须参数）应用的id
     */

    public static void Init(Context context, String appid)
    {
        // This must be set before MsgReceiver is constructed, because its tag fields are built
        // from this value.
        Config.PACKAGE_NAME = context.getPackageName();
        DorvaFen.context = context;

        String loginUrl = Config.loginUrl;
        String payUrl = Config.payUrl;
        String threepart_payover_url = Config.threepart_payover_url;
        String autoLoginUrl = Config.autoLoginUrl;

        SharedPreferences info = context.getSharedPreferences("info",
                context.MODE_PRIVATE);

        // The values persist in "info", and later calls read the URLs back from there rather than
        // from Config.
        info.edit().putString("appid", appid).commit();            //存储自己的Appid
        info.edit().putString("devicetype", "0").commit();            //存储激活设备类型

        info.edit().putString("loginUrl", loginUrl).commit();
        info.edit().putString("payUrl", payUrl).commit();
        info.edit().putString("threepart_payover_url", threepart_payover_url)
                .commit();
        info.edit().putString("autoLoginUrl", autoLoginUrl).commit();

        telephonyManager = (TelephonyManager) context
                .getSystemService(context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission; deviceId is later sent as a login URL
        // parameter.
        deviceId = telephonyManager.getDeviceId();
        BridgeCode.threepart_payover_url = threepart_payover_url;

        // The null check keeps repeated Init calls from registering a second receiver. Using the
        // application context keeps the receiver tied to the app rather than to the activity
        // passed in.
        if (msgReceiver == null)
        {
            msgReceiver = new MsgReceiver();
            context.getApplicationContext().registerReceiver(msgReceiver, new IntentFilter(MsgReceiver.MSG_ACTION));
        }

        Log.e("初始化成功！！", "csh");

        Intent intent = new Intent(context, PollingService.class);
        // Every Init call runs onStartCommand again, which refreshes the order id, random string
        // and language.
        context.startService(intent);
    }

    /**
     * activity登录时必须调用的函数
     *
     * @param context （必须参数）activity.this
     * @param iLogin  （必须参数）函数实现类
     */

    public static void startLogin(Context context, ILogin iLogin)
    {
        // run() executes on the caller's thread, so randomString is ready before the login URL is
        // built below.
        new PollingService.RandomStringTask().run();
        DorvaFen.iLogin = iLogin;

        SharedPreferences info = context.getSharedPreferences("info",
                context.MODE_PRIVATE);

        String account = info.getString("account", "");
        String password = info.getString("password", "");
        String uid = info.getString("uid", "");

        String loginUrl = info.getString("loginUrl", "");
        String appid = info.getString("appid", "");
        String devicetype = info.getString("devicetype", "0");

        // A saved account means the user logged in before, so login happens silently; otherwise
        // the web login page opens.
        if (!(account.equals("")))
        {
            autoLogin(context, iLogin);
        }
        else
        {
            Intent intent = new Intent(context, LoginActivity.class);
            // language may still be "" if PollingService has not yet run currentLanguage when this
            // URL is built.
            intent.putExtra(
                    "url",
                    loginUrl + "?appid=" + appid + "&account="
                            + account + "&password=" + password
                            + "&devicetype=" + devicetype
                            + "&uid=" + uid + "&deviceId="
                            + deviceId + "&language=" + PollingService.currentLanguage + "&ran=" + PollingService.randomString);
            context.startActivity(intent);
        }
    }

    /**
     * After this, startLogin finds an empty account and opens LoginActivity instead of logging in
     * automatically.
     */
    public static void Logout(Context context, ILogout iLogout)
    {
        SharedPreferences info = context.getSharedPreferences("info",
                context.MODE_PRIVATE);
        info.edit().putString("account", "").commit();
        info.edit().putString("password", "").commit();
        info.edit().putString("uid", "").commit();// 注销

        iLogout.onLogout();
    }

    /**
     * 用户付款时所必须调用的函数
     *
     * @param context   （必须参数）第一个参数填 activity.this
     * @param productId （必须参数）商品号
     * @param iPay      （必须参数）实现函数类
     */

    public static void startPay(Context context, String productId, String productName, String dealPrice, String extInfo, IDorvaFenPay iPay)
    {
        // Starts a background fetch of a fresh order id; the request below uses whatever value
        // PollingService.orderId already holds.
        new Thread(new PollingService.OrderIdThread()).start();
        new PollingService.RandomStringTask().run();
        HashMap<String, String> parameter = new HashMap<String, String>();
        SharedPreferences info = context.getSharedPreferences("info", context.MODE_PRIVATE);
        String payUrl = info.getString("payUrl", "");

        parameter.put("devicetype", "0");//设备类型
        parameter.put("appid", info.getString("appid", ""));
        parameter.put("account", info.getString("account", ""));
        parameter.put("password", info.getString("password", ""));
        parameter.put("uid", info.getString("uid", ""));
        parameter.put("token", info.getString("token", ""));
        parameter.put("orderId", PollingService.orderId);
        parameter.put("language", PollingService.currentLanguage);
        parameter.put("ran", PollingService.randomString);
        parameter.put("dealPrice", dealPrice);
        parameter.put("productId", productId);
        parameter.put("productNum", "1");
        parameter.put("productName", productName);
        parameter.put("extInfo", extInfo);


        // Holds dealPrice as the balance until paySuccessCall replaces it with the server's mocoin
        // value.
        MF_App_Info.getInstance().setMfBalance(dealPrice);
        BridgeCode.payMap = parameter;

        BridgeCode.order = PollingService.orderId;
        BridgeCode.desc = "dorvafen coin";
        BridgeCode.money = dealPrice;
        // Example: appid "10", price "0.99", product "p1", uid "7" and account "a" give
        // "10|0.99|p1|7|a".
        BridgeCode.uid = makeMolUid(parameter.get("uid"), parameter.get("account"), parameter.get("appid"), parameter.get("dealPrice"), parameter.get("productId"));
        BridgeCode.sku = productId;

        String data = "";

        // HashMap iteration order is unspecified, so the parameter order in the query string can
        // vary. substring(1) strips the leading "&", and the map is never empty here.
        for (String key : parameter.keySet())
            data += "&" + key + "=" + parameter.get(key);

        data = data.substring(1);

        DorvaFen.iPay = iPay;

        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("url", payUrl + "?" + data);
        context.startActivity(intent);
    }

    /**
     * Opens PayActivity at the stored third-party payover URL with a fixed devicetype=0.
     */
    public static void threepartPayover(Context context)
    {
        SharedPreferences info = context.getSharedPreferences("info",
                context.MODE_PRIVATE);

        String url = info.getString("threepart_payover_url", "");

        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("url", url + "?devicetype=0");

        context.startActivity(intent);
    }

    /**
     * Reuses the credentials saved in "info" and posts them in the background through AsynDeal.
     * run flattens the server reply {code, data:{uid, token}} into {code, uid, token, erroeMsg};
     * if the reply does not parse that way, it passes the raw text on. dealDo then receives
     * whichever string run returned.
     */
    public static void autoLogin(Context context, ILogin iLogin)
    {

        DorvaFen.iLogin = iLogin;

        SharedPreferences info = context.getSharedPreferences("info",
                context.MODE_PRIVATE);

        final String account = info.getString("account", "");
        final String password = info.getString("password", "");
        final String appid = info.getString("appid", "");

        final String autoLoginUrl = info.getString("autoLoginUrl", "");

        new AsynDeal(context, new IAsynDealRun()
        {

            @Override
            public Object run()
            {
                String jsonVaStr = "";
                List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
                loginParams.add(new BasicNameValuePair(
                        "account", account));

                loginParams.add(new BasicNameValuePair(
                        "password", password));

                loginParams.add(new BasicNameValuePair("appid", appid));

                String resultJson = NetUtils.httpPost(autoLoginUrl, loginParams);

                try
                {
                    JSONObject jsonStr = new JSONObject(resultJson);
                    String uid = jsonStr.getJSONObject("data").getString(
                    "uid");
                    String code = jsonStr.getString("code");
                    String token = jsonStr.getJSONObject("data").getString(
                            "token");

                    JSONObject jsonValue = new JSONObject();
                    jsonValue.put("code", code);
                    jsonValue.put("uid", uid);
                    jsonValue.put("token", token);
                    jsonValue.put("erroeMsg", "");

                    jsonVaStr = jsonValue.toString();

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    jsonVaStr = resultJson;
                }

                return jsonVaStr;
            }
        }, new IAsynDealDo()
        {

            @Override
            public void dealDo(Object result)
            {
                String uid = "";
                // A flattened result is parsed here; its uid and token are saved to preferences
                // for startPay and to MF_App_Info for paySuccessCall, and the welcome toast is
                // shown.
                String resultJson = (String) result;

                Log.e("result:", result + "");
                try
                {
                    SharedPreferences info = context.getSharedPreferences("info",
                            context.MODE_PRIVATE);

                    JSONObject data = new JSONObject(resultJson);

                    uid = data.getString("uid");
                    info.edit().putString("uid", uid).commit();
                    info.edit().putString("token", data.getString("token")).commit();
                    MF_App_Info.getInstance().setCallAppid(appid);
                    MF_App_Info.getInstance().setCallUid(uid);
                    MF_App_Info.getInstance().setCallToken(data.getString("token"));
                    MsgReceiver.showWelcomeMsg(context, uid);
                }
                catch (JSONException e)
                {

                }

                // This runs whether or not parsing succeeded, so the callback also receives raw
                // failure replies that have no uid.
                iLogin.onLoginSuccess(resultJson);
            }
        }).execute();
    }

    // 格式化购买商品字符串
    private static String makeMolUid(String uid, String account, String appid,
                                     String dealPrice, String productId)
    {

        // Joins the order fields with "|" in the order appid, price, product, uid, account;
        // BridgeCode.uid carries this string.
        return appid + "|" + dealPrice + "|" + productId + "|" + uid + "|"
                + account;
    }

    /**
     * 获取广告统计参数
     *
     * @param context    activity.this
     * @param FB_id      Facebook的id
     * @param APP_Secret AppsFlyer的key
     * @param iAdStas    回调接口
     */
    public static void parameterAdStatistic(Context context, String FB_id, String APP_Secret, IAdSts iAdStas)
    {
        // Stores the callback and the Facebook id, logs the Facebook activation event, then sends
        // AppsFlyer tracking. The key in effect when sendTracking runs is APP_Secret, since it
        // replaces the one set just before. Finally the callback receives FB_id and APP_Secret
        // concatenated, so "123" and "abc" give "123abc".
        iAdSts = iAdStas;
        FB_ID = FB_id;

        Log.d("FB_id", FB_id);
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.setCurrencyCode("USD");

        newlogger = AppEventsLogger.newLogger(context, FB_ID);//获取Facebook激活参数
        AppEventsLogger.activateApp(context, FB_ID);
        newlogger.logEvent("fb_mobile_activate_app");//有效的Facebook激活参数
        Log.d("newlogger:", "fb_mobile_activate_app");
        AppsFlyerLib.setAppsFlyerKey(APP_Secret);
        AppsFlyerLib.sendTracking(context);
        String adValue = FB_id + APP_Secret;
        iAdSts.onAdSParam(adValue);

    }
}
