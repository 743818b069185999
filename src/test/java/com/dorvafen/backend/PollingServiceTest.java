/*
 * Robolectric tests of PollingService and MsgReceiver against the BackendServer that TestBackend
 * starts. The order tests log in and open a pay so the callbacks are in place. They then queue
 * orders as JSON under the "google" key of the "backend_data" preferences, start the service by
 * hand, and run the main looper until a pay result arrives and threadIsRun is false again. The
 * receiver test sends broadcasts directly.
 */
package com.dorvafen.backend;

import static com.dorvafen.TestBackend.postLogin;
import static com.dorvafen.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorvafen.TestBackend;
import com.dorvafen.sdk.DorvaFen;
import com.dorvafen.sdk.util.MF_App_Info;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest
{
    private Activity host;
    /**
     * The order queue the service reads: a JSON object whose dataArray lists orders.
     */
    private SharedPreferences queue;
    private final List<String> logins = new ArrayList<String>();
    private final List<String> pays = new ArrayList<String>();

    @Before
    public void setUp() throws Exception
    {
        TestBackend.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        queue = host.getSharedPreferences("backend_data", Context.MODE_PRIVATE);
    }

    // Logs the account in automatically and opens a pay, as a host app does before an order is queued.
    private String loginAndPay(String account) throws Exception
    {
        // Registers the account first, so the automatic login that startLogin makes with the same
        // saved password succeeds.
        String uid = new JSONObject(postLogin(account, "pw", "app1")).getJSONObject("data").getString("uid");
        DorvaFen.Init(host, "app1");
        host.getSharedPreferences("info", Context.MODE_PRIVATE).edit()
                .putString("account", account).putString("password", "pw").commit();
        DorvaFen.startLogin(host, logins::add);
        waitFor(() -> logins.size() > 0);
        // Sets pays::add as the pay callback; the service's order results arrive there.
        DorvaFen.startPay(host, "sku1", "Gold", "1", "ext", pays::add);
        return uid;
    }

    private void startService()
    {
        // Takes the PollingService start that Init queued and runs create and onStartCommand by
        // hand, since Robolectric does not run started services.
        Robolectric.buildService(PollingService.class, shadowOf(host.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    // The balance that MF_App_Info keeps; nothing in the SDK reads it back.
    private static String balance()
    {
        try
        {
            // mfBalance has no getter, so it is read by reflection.
            Field field = MF_App_Info.class.getDeclaredField("mfBalance");
            field.setAccessible(true);
            return (String) field.get(MF_App_Info.getInstance());
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void queuedOrderIsPostedReportedAndDropped() throws Exception
    {
        String uid = loginAndPay("gina");
        // gina is registered only in this test, so her balance starts at zero and this price of 5
        // makes it exactly "5".
        queue.edit().putString("google", "{\"dataArray\":[{\"orderId\":\"g1\",\"uid\":\"" + uid + "\",\"dealPrice\":\"5\"}]}").commit();

        startService();
        waitFor(() -> pays.size() > 0 && !PollingService.threadIsRun);
        waitFor(() -> "5".equals(balance()));

        assertEquals(0, new JSONObject(pays.get(0)).getInt("code"));
        // The credited order is gone from dataArray.
        assertEquals(0, new JSONObject(queue.getString("google", "")).getJSONArray("dataArray").length());
    }

    @Test
    public void refusedOrderStaysQueued() throws Exception
    {
        loginAndPay("hank");
        // Lacking uid and dealPrice, this order is refused by the server with code 1.
        queue.edit().putString("google", "{\"dataArray\":[{\"orderId\":\"h1\"}]}").commit();

        startService();
        waitFor(() -> pays.size() > 0);
        // Copied as soon as the result arrives, before the queue is blanked for the wait below.
        String left = queue.getString("google", "");
        queue.edit().putString("google", "").commit();
        waitFor(() -> !PollingService.threadIsRun);

        assertEquals(1, new JSONObject(pays.get(0)).getInt("code"));
        assertEquals(1, new JSONObject(left).getJSONArray("dataArray").length());
    }

    @Test
    public void receiverHandsEachBroadcastToItsCallbackOnce() throws Exception
    {
        DorvaFen.Init(host, "app1");
        // Init runs twice; the counts below show each broadcast still reaches its callback once.
        DorvaFen.Init(host, "app1");
        DorvaFen.iLogin = logins::add;
        DorvaFen.iPay = pays::add;

        // Actions are PACKAGE_NAME plus _LOGIN or _DORVAFEN_PAY; "other" matches neither and
        // reaches no callback.
        MsgReceiver.sendBroadcast(host, "com.sysatia.di_LOGIN", "{\"uid\":\"7\"}");
        MsgReceiver.sendBroadcast(host, "com.sysatia.di_DORVAFEN_PAY", "{\"code\":0}");
        MsgReceiver.sendBroadcast(host, "other", "x");
        waitFor(() -> pays.size() > 0);

        assertEquals(1, logins.size());
        assertEquals("{\"uid\":\"7\"}", logins.get(0));
        assertEquals(1, pays.size());
        assertTrue(pays.contains("{\"code\":0}"));
    }
}
