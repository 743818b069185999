package com.dorvafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import backend.BackendServer;
import com.dorvafen.backend.PollingService;
import com.dorvafen.sdk.DorvaFen;

import com.dorvafen.net.NetUtils;
import com.dorvafen.sdk.util.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class TestBackend
{
    // Starts the backend stand-in once for the test JVM and points the SDK at it, before Config is read.
    // Statics that live as long as a real app's process are reset, as Robolectric gives each test a new app.
    public static void start() throws Exception
    {
        if (System.getProperty("dorvafen.server") == null)
        {
            System.setProperty("dorvafen.server", "http://localhost:" + BackendServer.start(0).port());
        }
        DorvaFen.msgReceiver = null;
        PollingService.threadIsRun = false;
    }

    // Posts an account to autoLoginUrl as the login page does (a new account is registered) and returns the answer.
    public static String postLogin(String account, String password, String appid)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("appid", appid));
        return NetUtils.httpPost(Config.autoLoginUrl, params);
    }

    // Runs the main looper until the condition holds, while the SDK's threads talk to the server.
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static WebView webView(Activity activity)
    {
        return activity.findViewById(activity.getResources().getIdentifier("web_view", "id", activity.getPackageName()));
    }

    // Calls a method of the "Dorvafen" JS object as the page's script does.
    public static void callJs(Activity activity, String method, String... args) throws Exception
    {
        Object js = shadowOf(webView(activity)).getJavascriptInterface("Dorvafen");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = js.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(js, (Object[]) args);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
