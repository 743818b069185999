/*
 * Holds, in one lazily created instance, the signed-in user's uid, token and appid and the latest
 * balance for the whole process; after an automatic login the tests find the uid, appid and token
 * here.
 */
package com.dorvafen.sdk.util;

public class MF_App_Info
{
    private static MF_App_Info instance;

    private String mfBalance;
    private String callUid;
    private String callToken;
    private String callAppid;

    /**
     * synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized MF_App_Info getInstance()
    {
        if (instance == null)
        {
            instance = new MF_App_Info();
        }
        return instance;
    }

    public void setMfBalance(String mfBalance)
    {
        this.mfBalance = mfBalance;
    }

    public String getCallUid()
    {
        return callUid;
    }

    public void setCallUid(String callUid)
    {
        this.callUid = callUid;
    }

    public String getCallToken()
    {
        return callToken;
    }

    public void setCallToken(String callToken)
    {
        this.callToken = callToken;
    }

    public String getCallAppid()
    {
        return callAppid;
    }

    public void setCallAppid(String callAppid)
    {
        this.callAppid = callAppid;
    }
}
