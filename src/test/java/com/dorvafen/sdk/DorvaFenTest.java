/*
 * Robolectric tests of the DorvaFen entry points against the BackendServer that TestBackend
 * starts. Each test acts as a host activity would. It then checks the "info" preferences, Config,
 * BridgeCode and MF_App_Info, the activity or service started and its URL, and what the caller's
 * callback got. Page actions are imitated with callJs, and waitFor runs the main looper while the
 * SDK's threads reach the server.
 */
package com.dorvafen.sdk;

import static com.dorvafen.TestBackend.callJs;
import static com.dorvafen.TestBackend.postLogin;
import static com.dorvafen.TestBackend.waitFor;
import static com.dorvafen.TestBackend.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.dorvafen.TestBackend;
import com.dorvafen.backend.PollingService;
import com.dorvafen.sdk.util.Config;
import com.dorvafen.sdk.util.MF_App_Info;
import com.dorvafen.sdk.view.LoginActivity;
import com.dorvafen.sdk.view.PayActivity;
import com.dorvafen.threepart.util.BridgeCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DorvaFenTest
{
    private Activity host;
    private SharedPreferences info;
    /**
     * What the caller's callback received; several tests assert exactly one entry.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception
    {
        TestBackend.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        info = host.getSharedPreferences("info", Context.MODE_PRIVATE);
    }

    @Test
    public void initStoresTheServerUrlsAndStartsPollingService()
    {
        DorvaFen.Init(host, "app1");

        // The same prefix names the broadcast actions used in PollingServiceTest.
        assertEquals("com.sysatia.di", Config.PACKAGE_NAME);
        assertEquals("app1", info.getString("appid", ""));
        assertEquals(Config.autoLoginUrl, info.getString("autoLoginUrl", ""));
        // The URLs point at the server address TestBackend set before Config loaded.
        assertTrue(Config.loginUrl.startsWith(System.getProperty("dorvafen.server")));
        assertEquals(Config.threepart_payover_url, BridgeCode.threepart_payover_url);
        // Init queues a PollingService start, which Robolectric only records.
        assertEquals(PollingService.class.getName(),
                shadowOf(host.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startLoginWithoutAccountOpensLoginPageWhoseLoginReachesTheCaller() throws Exception
    {
        DorvaFen.Init(host, "app1");
        // With no account saved in info, startLogin opens LoginActivity rather than logging in
        // automatically.
        DorvaFen.startLogin(host, results::add);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        // Empty account, password and uid show that nothing was saved; the query ends with
        // PollingService.randomString as ran.
        assertTrue(url, url.startsWith(Config.loginUrl + "?appid=app1&account=&password=&devicetype=0&uid=&deviceId="));
        assertTrue(url, url.endsWith("&ran=" + PollingService.randomString));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(webView(login)).getLastLoadedUrl());

        // the page posts what the user typed and hands the server's answer on
        JSONObject answer = new JSONObject(postLogin("alice", "secret", "app1")).getJSONObject("data");
        // Arguments are the server's reply wrapped with code "0", then the typed account and
        // password; alice gets her uid and token from postLogin.
        callJs(login, "onLoginSuccess", new JSONObject().put("code", "0").put("data", answer).toString(), "alice", "secret");
        waitFor(() -> results.size() > 0);

        JSONObject result = new JSONObject(results.get(0));
        assertEquals(answer.getString("uid"), result.getString("uid"));
        assertEquals(answer.getString("token"), result.getString("token"));
        // A page login saves the account, puts the token in MF_App_Info and records a registration
        // event with the uid.
        assertEquals("alice", info.getString("account", ""));
        assertEquals(answer.getString("token"), MF_App_Info.getInstance().getCallToken());
        assertTrue(AppsFlyerLib.trackedEvents.contains("registration:" + answer.getString("uid")));
        // The login page closes, and a single result shows the callback ran once.
        assertTrue(login.isFinishing());
        assertEquals(1, results.size());
    }

    @Test
    public void startLoginWithSavedAccountLogsInAutomatically() throws Exception
    {
        // bob is registered first, so the automatic post from startLogin meets a known account and
        // password.
        JSONObject answer = new JSONObject(postLogin("bob", "pw", "app1")).getJSONObject("data");
        DorvaFen.Init(host, "app1");
        info.edit().putString("account", "bob").putString("password", "pw").commit();

        DorvaFen.startLogin(host, results::add);
        waitFor(() -> results.size() > 0);

        // No activity is started, since the saved account was posted straight to the server.
        assertNull(shadowOf(host).getNextStartedActivity());
        JSONObject result = new JSONObject(results.get(0));
        assertEquals(answer.getString("uid"), result.getString("uid"));
        // A successful automatic login stores the token in info and the uid and appid in
        // MF_App_Info.
        assertEquals(answer.getString("token"), info.getString("token", ""));
        assertEquals(answer.getString("uid"), MF_App_Info.getInstance().getCallUid());
        assertEquals("app1", MF_App_Info.getInstance().getCallAppid());
        // The welcome toast has a custom view; its tx_welcome_uid text is "Welcome " plus the uid.
        TextView welcome = ShadowToast.getLatestToast().getView().findViewById(
                host.getResources().getIdentifier("tx_welcome_uid", "id", host.getPackageName()));
        assertEquals("Welcome " + answer.getString("uid"), welcome.getText().toString());
    }

    @Test
    public void autoLoginWithWrongPasswordHandsOnTheRefusalWithoutWelcome() throws Exception
    {
        // carol is registered with "right", so the saved "wrong" password draws code 1.
        postLogin("carol", "right", "app1");
        DorvaFen.Init(host, "app1");
        info.edit().putString("account", "carol").putString("password", "wrong").commit();

        DorvaFen.startLogin(host, results::add);
        waitFor(() -> results.size() > 0);

        assertEquals(1, new JSONObject(results.get(0)).getInt("code"));
        // The refusal is handed on, yet no uid is saved and no toast is shown.
        assertEquals("", info.getString("uid", ""));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void logoutForgetsTheAccountAndTellsTheCaller()
    {
        // Saved values are set directly; Logout needs no Init.
        info.edit().putString("account", "dave").putString("password", "pw").putString("uid", "1").commit();

        DorvaFen.Logout(host, () -> results.add("out"));

        // The "x" defaults are not returned, so Logout writes empty strings rather than removing
        // the keys.
        assertEquals("", info.getString("account", "x"));
        assertEquals("", info.getString("uid", "x"));
        assertEquals(1, results.size());
    }

    @Test
    public void startPayOpensPayPageWhoseResultReachesTheCaller() throws Exception
    {
        DorvaFen.Init(host, "app1");
        info.edit().putString("account", "erin").putString("uid", "42").commit();
        // startPay takes account and uid from info, so no login is needed.
        DorvaFen.startPay(host, "sku1", "Gold", "4.99", "ext", results::add);

        // appid, price, sku, uid and account are joined with '|': app1, 4.99, sku1, 42, erin.
        assertEquals("app1|4.99|sku1|42|erin", BridgeCode.uid);
        assertEquals("sku1", BridgeCode.sku);
        assertEquals("Gold", BridgeCode.payMap.get("productName"));
        // The same random string as in the login URL.
        assertEquals(PollingService.randomString, BridgeCode.payMap.get("ran"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith(Config.payUrl + "?"));
        // The order reaches the pay page as query parameters on payUrl.
        assertTrue(url, url.contains("productId=sku1") && url.contains("dealPrice=4.99"));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(webView(pay)).getLastLoadedUrl());

        // The result travels through PayActivity's broadcast to MsgReceiver and then to the
        // callback; waitFor runs the looper until it lands.
        callJs(pay, "onPayResult", "{\"code\":0}");
        waitFor(() -> results.size() > 0);

        assertEquals("{\"code\":0}", results.get(0));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void threepartPayoverOpensPayoverPageWithItsProgressDialog() throws Exception
    {
        DorvaFen.Init(host, "app1");
        // threepartPayover also opens PayActivity, loading the payover URL with devicetype=0 as
        // its only parameter.
        DorvaFen.threepartPayover(host);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        assertEquals(Config.threepart_payover_url + "?devicetype=0", shadowOf(webView(pay)).getLastLoadedUrl());

        callJs(pay, "showProgressDialog");
        // The latest dialog Robolectric saw is the one showProgressDialog opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        callJs(pay, "hideProgressDialog");
        assertFalse(progress.isShowing());
    }

    @Test
    public void parameterAdStatisticHandsTheAdParametersToTheCaller()
    {
        DorvaFen.Init(host, "app1");
        DorvaFen.parameterAdStatistic(host, "fb1", "secret1", results::add);

        // The two strings arrive joined with no separator, and the second becomes the key held by
        // AppsFlyerLib.
        assertEquals("fb1secret1", results.get(0));
        assertEquals("secret1", AppsFlyerLib.appsFlyerKey);
    }
}
