// Stand-in for the AppsFlyer ad-tracking SDK, which no package registry serves.
// It keeps what the SDK hands it and sends nothing anywhere.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerLib
{
    public static String appsFlyerKey;
    public static String currencyCode;
    // "event" for sendTracking, "event:value" for sendTrackingWithEvent, in call order
    public static final List<String> trackedEvents = new ArrayList<String>();

    public static void setAppsFlyerKey(String key)
    {
        appsFlyerKey = key;
    }

    public static void setCurrencyCode(String code)
    {
        currencyCode = code;
    }

    public static synchronized void sendTracking(Context context)
    {
        trackedEvents.add("launch");
    }

    public static synchronized void sendTrackingWithEvent(Context context, String event, String value)
    {
        trackedEvents.add(event + ":" + value);
    }
}
