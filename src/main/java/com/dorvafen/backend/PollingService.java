/*
 * Runs in the background to drain a queue of pending Google purchase records, stored as JSON under
 * "google" in the "backend_data" preferences. Once per second it posts the head record to
 * Config.GOOGLE_BACKEND_URL and broadcasts the server reply as a pay message. It drops the record
 * when the reply code is 0 or -9. Each start also refreshes the static orderId and randomString
 * through background tasks and records the system language. DorvaFen reads these statics when it
 * builds login and pay requests. threadIsRun stops a second polling loop from starting while one
 * is already running.
 */
package com.dorvafen.backend;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.dorvafen.net.NetUtils;
import com.dorvafen.sdk.util.Config;
import com.dorvafen.sdk.util.MF_App_Info;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollingService extends Service
{
    SharedPreferences mPreferences;//原生的shand
    String ret;//第一次提交谷歌信息的返回值
    int subCount = 0;//第一次提交的次数
    String mfAccount = "";//mf账号
    public static String orderId;//第一次提交获取的orderID
    public static String randomString;//随机数
    public static String currentLanguage = "";//系统语言
    public static boolean threadIsRun = false;//是否线程在运行

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Assigned before the polling thread starts, because checkGoogleOrder reads mPreferences
        // on that thread.
        mPreferences = getSharedPreferences("backend_data", MODE_PRIVATE);

        // If a loop from an earlier start is still running, no new one is started; that loop keeps
        // draining the queue.
        if (threadIsRun == false)
        {
            new PollingThread().start();

        }

        // Both tasks finish asynchronously, so code reading orderId or randomString right after
        // this point still sees the earlier values.
        new Thread(new OrderIdThread()).start();
        new Thread(new RandomStringTask()).start();
        currentLanguage();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the locale's language code, for example "en", in the static field that login and pay
     * requests send as "language".
     */
    public String currentLanguage()
    {
        String language;
        Locale curLocale = getResources().getConfiguration().locale;//系统语言
        language = curLocale.getLanguage();
        currentLanguage = language;

        Log.d("language", language);
        return currentLanguage;
    }

    class PollingThread extends Thread
    {
        @Override
        public void run()
        {
            threadIsRun = true;
            // checkGoogleOrder returns 0 after handling a record, -1 on an empty queue or any
            // exception, and -2 when nothing is stored. The loop therefore ends as soon as the
            // queue is empty or a pass fails, and the next onStartCommand restarts it.
            while (checkGoogleOrder() >= 0)
            {
                SystemClock.sleep(1000);
            }
            threadIsRun = false;
        }


        public int checkGoogleOrder()
        {
            try
            {
                // The expected stored shape is {"dataArray":[{...},{...}]}, where each element is
                // one purchase record.
                String str_json = mPreferences.getString("google", "");
                if (str_json.equals(""))
                {
                    return -2;
                }
                else
                {
                    JSONObject obj = new JSONObject(str_json);
                    JSONArray arr = obj.getJSONArray("dataArray");

                    if (arr.length() > 0)
                    {
                        // Only the head record is handled per pass; each of its keys becomes a
                        // form field, with its value read as a string.
                        JSONObject order = arr.getJSONObject(0);

                        Iterator<?> it = order.keys();
                        List<NameValuePair> params = new ArrayList<NameValuePair>();

                        while (it.hasNext())
                        {
                            String key = it.next().toString();
                            String value = order.getString(key);
                            params.add(new BasicNameValuePair(key, value));
                        }

                        while (subCount < 1)
                        {
                            for (int j = 0; j < 1; j++)
                            {
                                ret = NetUtils.httpPost(Config.GOOGLE_BACKEND_URL, params);
                                subCount++;

                            }

                        }
                        Log.e("subConut", subCount + ",");
                        Log.e("FUCK", "server------" + ret);

                        // The balance refresh runs on its own thread, in parallel with the
                        // broadcast of the reply below.
                        new Thread(new paySuccessCall()).start();
                        // This tag equals MsgReceiver.DORVAFEN_PAY, so the receiver hands ret to
                        // DorvaFen.iPay.
                        MsgReceiver.sendBroadcast(PollingService.this, Config.PACKAGE_NAME + "_DORVAFEN_PAY",
                                ret);

                        JSONObject retObj = new JSONObject(ret);

                        // Codes 0 and -9 remove the head record; any other code leaves it in place
                        // to be handled again one second later. Example: with three records and
                        // code 0, the array is rebuilt from elements 1 and 2.
                        if (retObj.getInt("code") == 0 || retObj.getInt("code") == -9)
                        {
                            JSONArray newArray = new JSONArray();

                            for (int i = 1; i < arr.length(); i++)
                            {
                                newArray.put(arr.get(i));
                            }

                            obj.put("dataArray", newArray);
                            // commit writes synchronously, so the next pass reads the shortened
                            // queue.
                            mPreferences.edit().putString("google", obj.toString())
                                    .commit();
                        }

                        return 0;
                    }
                    else
                    {

                        return -1;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("提交订单-1", "提交订单-1");
                // Any failure, including network, parsing or a missing "code", returns -1, which
                // ends the polling loop.
                return -1;
            }
        }
    }

    /**
     * 获取第一次提交谷歌后购买币的余额
     */
    class paySuccessCall extends Thread
    {

        @Override
        public void run()
        {
            // Reads the appId, token and uid that autoLogin stored in MF_App_Info. It queries the
            // balance and saves data.mocoin as the balance, replacing the dealPrice that startPay
            // stored.
            try
            {
                String reUid = MF_App_Info.getInstance().getCallUid();
                String reToken = MF_App_Info.getInstance().getCallToken();
                String reAppid = MF_App_Info.getInstance().getCallAppid();
                Log.e("reUid", reUid + ",");
                Log.e("reAppid", reAppid + ",");

                // The parameters are appended directly to Config.paySuccessCall with no separator
                // added, so the base value supplies it.
                String url =
                        Config.paySuccessCall +
                                "appId=" + reAppid +
                                "&accessToken=" + reToken +
                                "&userId=" + reUid;

                String returnValue = NetUtils.httpGet(url);
                JSONObject returnValueJson = new JSONObject(returnValue);

                String mCoin = returnValueJson.getJSONObject("data").getString("mocoin");
                MF_App_Info.getInstance().setMfBalance(mCoin);
                Log.d("mCoin", mCoin + ",");

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取第一次提交谷歌信息的orderID
     */
    public static class OrderIdThread extends Thread
    {
        @Override
        public void run()
        {
            // Makes a GET to Config.ORDERID and stores its "orderId" in the static field. If
            // parsing fails, the earlier value stays.
            String url = Config.ORDERID;
            String ret = NetUtils.httpGet(url);
            try
            {
                JSONObject json = new JSONObject(ret);
                orderId = json.getString("orderId");

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * 获得随机数
     */
    public static class RandomStringTask implements Runnable
    {
        @Override
        public void run()
        {
            // Runs synchronously when called through run(); its result matters only through the
            // randomString side effect.
            randomNumber(8);
        }
    }

    /**
     * 生成指定长度的随机字符串
     */
    public static String randomNumber(int length)
    {
        // Has 36 symbols; each position takes nextInt(36), so index 0 gives 'a' and index 26 gives
        // '0'. A call with length 8 produces eight such characters.
        String name = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();

        for (int k = 0; k < length; k++)
        {
            int number = random.nextInt(name.length());
            sb.append(name.charAt(number));
        }
        randomString = sb.toString();
        return randomString;
    }

}
