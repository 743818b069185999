/*
 * Receives the SDK's own broadcasts with action "dorvafen" and routes them by their "tag" extra:
 * login messages go to DorvaFen.iLogin and, when the JSON carries a uid, show a welcome toast,
 * while pay messages go to DorvaFen.iPay. sendBroadcast is the sending side, which PollingService
 * uses to deliver server replies. DorvaFen.autoLogin also calls showWelcomeMsg directly. The
 * static resource and pkgName are refreshed on each receive and each toast, so the runtime layout
 * lookup always uses the latest context.
 */
package com.dorvafen.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvafen.sdk.DorvaFen;
import com.dorvafen.sdk.util.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgReceiver extends BroadcastReceiver
{
    /**
     * Instance fields built from Config.PACKAGE_NAME when the receiver is constructed, so it must
     * be created after DorvaFen.Init sets the package name. PollingService builds the same pay tag
     * string itself.
     */
    public final String LOGIN = Config.PACKAGE_NAME + "_LOGIN";
    public final String DORVAFEN_PAY = Config.PACKAGE_NAME + "_DORVAFEN_PAY";
    public static final String MSG_ACTION = "dorvafen";

    public static Resources resource;
    public static String pkgName;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        String action = intent.getAction();

        resource = context.getResources();
        pkgName = context.getPackageName();

        // Only the SDK's own action is handled; a broadcast with any other action does nothing.
        if (action.equals(MSG_ACTION))
        {
            String tag = intent.getStringExtra("tag");

            if (tag.equals(LOGIN))
            {
                String json_str = intent.getStringExtra("msg");
                // The callback gets the raw string before parsing, so it still runs when the JSON
                // is malformed and no toast appears.
                DorvaFen.iLogin.onLoginSuccess(json_str);

                try
                {
                    JSONObject json = new JSONObject(json_str);
                    String uid = json.getString("uid");
                    // The toast appears only when the message parses and has a "uid" key;
                    // otherwise the JSONException is just printed.
                    showWelcomeMsg(context,uid);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (tag.equals(DORVAFEN_PAY))
            {
                String msg_str = intent.getStringExtra("msg");
                DorvaFen.iPay.onDorvafenPay(msg_str);
            }

        }
    }

    /**
     * Pairs tag and msg under MSG_ACTION, so onReceive picks the message up and dispatches it by
     * tag.
     */
    public static void sendBroadcast(Context context, String tag, String msg)
    {
        Intent intent = new Intent();

        intent.setAction(MSG_ACTION);// action与接收器相同
        intent.putExtra("tag", tag);
        intent.putExtra("msg", msg);
        Log.d("msg", msg + ",");
        context.sendBroadcast(intent);
    }

    public static void showWelcomeMsg(Context context,String uid){
        resource = context.getResources();
        pkgName = context.getPackageName();

        LayoutInflater inflate= LayoutInflater.from(context);
        // The layout and view are resolved by name at runtime, so the host app must ship a layout
        // named mf_welcome_toast that contains a view with id tx_welcome_uid.
        View v = inflate.inflate(resource.getIdentifier("mf_welcome_toast", "layout", pkgName), null);
        TextView TextTitle = v.findViewById(resource.getIdentifier("tx_welcome_uid", "id", pkgName));
        TextTitle.setText("Welcome "+uid);
        Toast  start_toast = new Toast(context);
        start_toast.setGravity(Gravity.TOP, 0, 10);//--把提示进度的框放到上方
        start_toast.setDuration(Toast.LENGTH_LONG);
        start_toast.setView(v);
        start_toast.show();
    }
}
